/*
 * Maps a failed rename, delete or save of a mask sheet to a message for the user, with a fixed
 * per-operation text as fallback.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet;

import java.util.Objects;

public enum MaskSheetChange {
    RENAME("Nie udało się zmienić nazwy nakładki."),
    DELETE("Nie udało się usunąć nakładki."),
    SAVE("Nie udało się zapisać nakładki.");

    private final String fallback;

    MaskSheetChange(String fallback) {
        this.fallback = fallback;
    }

    public String refusalFor(RuntimeException failure) {
        Objects.requireNonNull(failure, "failure");
        // Only an IllegalArgumentException, or a subclass, with a non-blank message passes its own
        // text through; for example, an IllegalStateException("x") yields the fallback.
        boolean refusal = failure instanceof IllegalArgumentException && hasSomethingToSay(failure);
        return refusal ? failure.getMessage() : fallback;
    }

    private static boolean hasSomethingToSay(RuntimeException failure) {
        return failure.getMessage() != null && !failure.getMessage().isBlank();
    }
}
