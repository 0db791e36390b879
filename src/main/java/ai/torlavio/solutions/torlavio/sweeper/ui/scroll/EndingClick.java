package ai.torlavio.solutions.torlavio.sweeper.ui.scroll;

import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Swallows the mouse events that end an autoscroll: drags until the given button is released,
 * that release, and any click after it. One instance per autoscroll.
 */
final class EndingClick {

    private final MouseButton button;
    private boolean released;

    EndingClick(MouseButton button) {
        this.button = button;
    }

    /**
     * Consumes drags and the release of the given button; once released, consumes clicks.
     *
     * @return true while the ending release has not yet been handled; false after it and on a
     *     press.
     */
    boolean take(MouseEvent event) {
        EventType<?> type = event.getEventType();
        // After the release only the click is eaten; anything else passes through.
        if (released) {
            if (type == MouseEvent.MOUSE_CLICKED) {
                event.consume();
            }
            return false;
        }
        if (type == MouseEvent.MOUSE_PRESSED) {
            // A press means a new gesture, not the end of this scroll, so it is not consumed.
            return false;
        }
        // Drags before the release are eaten too.
        if (type == MouseEvent.MOUSE_RELEASED && event.getButton() == button) {
            released = true;
            event.consume();
        } else if (type == MouseEvent.MOUSE_DRAGGED) {
            event.consume();
        }
        return true;
    }
}
