package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

/**
 * Asks about unsaved work before another document is opened.
 */
@RequiredArgsConstructor
public final class UnsavedChangesGuard {

    /**
     * Asks whether to save or discard the unsaved work.
     */
    @FunctionalInterface
    public interface Card {

        void ask(boolean historyKept, Runnable save, Runnable discard);

    }

    /**
     * Whether the guard asks at all.
     */
    private final BooleanSupplier guarding;

    private final BooleanSupplier unsaved;

    /**
     * Decides which text the question gets.
     */
    private final BooleanSupplier historyOn;

    private final Consumer<Runnable> saveWork;

    private final Card card;

    /**
     * Runs the opening, asking first when guarding and there is unsaved work. Only the first
     * answer counts, and the opening runs at most once.
     *
     * @param open runs the opening
     */
    public void beforeOpening(Runnable open) {
        // With no guarding or no unsaved work, the opening runs at once and the card is never
        // shown.
        if (!guarding.getAsBoolean() || !unsaved.getAsBoolean()) {
            open.run();
            return;
        }
        // The card may call both answers, or one of them more than once; only the first answer is
        // acted on.
        Once decided = new Once();
        // Kept apart from decided, because the save may call openOnce more than once.
        Once opened = new Once();
        Runnable openOnce = () -> {
            if (opened.take()) {
                open.run();
            }
        };
        card.ask(historyOn.getAsBoolean(), () -> {
            if (decided.take()) {
                // The opening is handed to the save to run
                saveWork.accept(openOnce);
            }
        }, () -> {
            if (decided.take()) {
                openOnce.run();
            }
        });
    }

    /**
     * Opens a file that does not open here right away; guards the opening of one that does.
     *
     * @param opensHere whether the file opens in this editor
     * @param open      runs the opening
     */
    public void beforeOpening(File file, Predicate<File> opensHere, Consumer<File> open) {
        // Files opened elsewhere leave the current work in place, so no question is asked.
        if (!opensHere.test(file)) {
            open.accept(file);
            return;
        }
        beforeOpening(() -> open.accept(file));
    }

    private static final class Once {

        private boolean taken;

        boolean take() {
            boolean first = !taken;
            taken = true;
            return first;
        }

    }

}
