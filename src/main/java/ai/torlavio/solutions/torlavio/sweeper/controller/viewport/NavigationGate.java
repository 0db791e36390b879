package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import java.util.EnumSet;
import java.util.Set;

import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;

/**
 * Decides whether the scroll pane of the document view navigates.
 * <p>
 * While navigation is not allowed, filters consume scroll events and scroll keys, and the scroll
 * bars are disabled.
 */
final class NavigationGate {

    private static final Set<KeyCode> SCROLL_KEYS = EnumSet.of(KeyCode.UP, KeyCode.DOWN,
            KeyCode.LEFT, KeyCode.RIGHT, KeyCode.PAGE_UP, KeyCode.PAGE_DOWN,
            KeyCode.HOME, KeyCode.END, KeyCode.SPACE);

    private final ScrollPane scrollPane;
    private boolean allowed = true;

    NavigationGate(final ScrollPane scrollPane) {
        this.scrollPane = scrollPane;

        // Filters run before the pane's own handlers, so consuming here stops the wheel from
        // scrolling.
        scrollPane.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (!allowed)
                event.consume();
        });
        scrollPane.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Only navigation keys are blocked; other keys still reach the view while navigation
            // is off.
            if (!allowed && SCROLL_KEYS.contains(event.getCode()))
                event.consume();
        });

        // A new skin brings its own scroll bars, which must follow the gate as well.
        scrollPane.skinProperty().addListener((observed, was, is) -> applyToScrollBars());
    }

    /**
     * Allows or blocks navigation by wheel, keys and scroll bars.
     */
    void setAllowed(final boolean allowed) {
        this.allowed = allowed;
        applyToScrollBars();
    }

    /**
     * {@code true} when document navigation is allowed at the moment.
     */
    boolean allowed() {
        return allowed;
    }

    private void applyToScrollBars() {
        // Scroll bars exist as children only once a skin is installed, hence the reapplication on
        // every skin change.
        for (final var child : scrollPane.getChildrenUnmodifiable())
            if (child instanceof ScrollBar)
                child.setDisable(!allowed);
    }
}
