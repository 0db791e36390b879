package ai.torlavio.solutions.torlavio.sweeper.controller;

import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.scene.control.TableRow;
import javafx.util.Duration;

/**
 * Distinguishes single and double clicks on one table row. A double-click would otherwise also
 * run the single-click action on its first press. So each click that looks single is held for a
 * short window; a second click inside the window cancels the pending single-click and runs
 * {@code onDoubleClick} instead.
 */
public final class RowClickHandler<T> {

    /** How long a single click waits for a second one. */
    private static final Duration DOUBLE_CLICK_WINDOW = Duration.millis(220);

    /**
     * One transition per row, so a new click restarts the pending single click instead of stacking
     * another.
     */
    private final PauseTransition wait = new PauseTransition(DOUBLE_CLICK_WINDOW);

    private RowClickHandler(final TableRow<T> row, final Consumer<T> onSingleClick,
                            final Consumer<T> onDoubleClick) {
        row.setOnMouseClicked(event -> {
            // Clicks on empty filler rows carry no item and are ignored.
            if (row.isEmpty()) {
                return;
            }
            T item = row.getItem();
            if (event.getClickCount() == 2) {
                // Stopping the wait cancels the single-click action the first press scheduled.
                wait.stop();
                onDoubleClick.accept(item);
            } else if (event.getClickCount() == 1) {
                // The item is captured at click time, so the delayed action gets the row's item as
                // it was when clicked, even if the row is reused meanwhile.
                wait.setOnFinished(e -> onSingleClick.accept(item));
                // Clicks with a count above 2 match neither branch and do nothing.
                wait.playFromStart();
            }
        });
    }

    public static <T> void install(final TableRow<T> row, final Consumer<T> onSingleClick,
                                   final Consumer<T> onDoubleClick) {
        // The instance is not kept; it lives on through the handler closure set on the row.
        new RowClickHandler<>(row, onSingleClick, onDoubleClick);
    }
}
