package ai.torlavio.solutions.torlavio.sweeper.app.history;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.SystemMessageWindow;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;

/**
 * Renders history-maintenance progress in the editor's status bar. Work in progress shows a busy
 * message; a finished result shows a check icon; a failure clears the status and opens a message
 * window.
 * <p>
 * Also exposes {@link #busyProperty()}.
 */
@RequiredArgsConstructor
public final class EditorHistoryFeedback implements HistoryFeedback {

    /** Font Awesome "check circle" (regular) icon. */
    private static final String DONE_ICON = "far-check-circle";

    /**
     * User-facing text is Polish, like every other message in this package.
     */
    private static final String ERROR_TITLE = "Błąd";
    private static final String ERROR_HEADING = "Błąd usuwania z historii";

    private final EditorController editor;
    /** Owner of the failure window when no window has focus. */
    private final Window editorWindow;

    private final ReadOnlyBooleanWrapper busy = new ReadOnlyBooleanWrapper();

    /**
     * On from {@link #working} until the next {@link #done}, {@link #idle} or {@link #failed}.
     */
    public ReadOnlyBooleanProperty busyProperty() {
        return busy.getReadOnlyProperty();
    }

    @Override
    public void working(String text) {
        // Callers report from the background queue, so every change to busy and the status bar is
        // moved onto the FX thread, in call order.
        Platform.runLater(() -> {
            busy.set(true);
            editor.showBusyMessage(text);
        });
    }

    @Override
    public void done(String message) {
        Platform.runLater(() -> {
            busy.set(false);
            editor.showMessage(message, DONE_ICON);
        });
    }

    @Override
    public void idle() {
        Platform.runLater(() -> {
            busy.set(false);
            editor.showMessage("");
        });
    }

    @Override
    public void failed(String message) {
        Platform.runLater(() -> {
            busy.set(false);
            editor.showMessage("");
            // The owner is chosen inside runLater, on the FX thread, when the window opens rather
            // than when the failure was reported.
            SystemMessageWindow.ownedBy(focusedWindow(), ERROR_TITLE, ERROR_HEADING, message);
        });
    }

    /**
     * The window the warning should float over. Taken at the moment it shows, so a focused dialog
     * is the one it lands above; otherwise the editor window.
     */
    private Window focusedWindow() {
        // Window.getWindows is read on the FX thread here; with no focused window, for instance
        // when the app is in the background, the editor window owns the message.
        return Window.getWindows().stream()
                .filter(Window::isFocused)
                .findFirst()
                .orElse(editorWindow);
    }
}
