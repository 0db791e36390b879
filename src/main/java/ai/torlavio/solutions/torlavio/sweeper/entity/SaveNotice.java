package ai.torlavio.solutions.torlavio.sweeper.entity;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * One remark on what a save did to the file, with a count.
 */
public record SaveNotice(
        Kind kind,
        /** what the remark counts; at least one */
        int count
) {

    /** The kinds of remark. */
    public enum Kind {
        CHANGES_ACCEPTED,
        HIDDEN_COPIES_MASKED,
        COMMENTS_KEPT,
        COMMENTS_REMOVED,
        LEFTOVERS_KEPT,
        LEFTOVER_KEPT_IN_PLACES,
        NOTES_REMOVED,
        PRINTER_SETTINGS_REMOVED,
        SIGNATURE_REMOVED
    }

    public SaveNotice {
        Objects.requireNonNull(kind, "kind");

        // A notice counts something, so zero or negative counts are refused.
        if (count < 1) {
            throw new IllegalArgumentException("A save notice counts at least one, not " + count);
        }
    }

    /**
     * A notice from its stored kind name and count; empty when the kind is
     * unknown to this version or the count is below one.
     */
    public static Optional<SaveNotice> read(String kind, int count) {
        // Returns empty rather than throwing, so stored data with an unknown kind or a count below
        // one is skipped, not fatal.
        return Arrays.stream(Kind.values())
                .filter(known -> known.name().equals(kind))
                .findFirst()
                .filter(known -> count >= 1)
                .map(known -> new SaveNotice(known, count));
    }
}
