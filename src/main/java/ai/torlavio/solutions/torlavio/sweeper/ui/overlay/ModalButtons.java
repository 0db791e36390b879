package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/// The buttons of the modal dialogs and the row they are laid out in, so every card builds them the same way.
public final class ModalButtons {
    private static final String CANCEL = "Anuluj";

    /**
     * The action on the left, growing to fill the row, with the secondary button after it.
     */
    public static HBox actionRow(Button primary, Button secondary) {
        // The secondary button is appended after the growing primary, so it keeps its natural
        // width at the right end.
        HBox primaryRow = actionRow(primary);
        primaryRow.getChildren().add(secondary);
        return primaryRow;
    }

    /// The action on the left, growing to the row's width — what [#actionRow(Button, Button)] builds a two-button row around.
    public static HBox actionRow(Button primary) {
        // Without lifting the max width, Hgrow could not stretch the button past its preferred
        // size.
        primary.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(primary, Priority.ALWAYS);
        return new HBox(10, primary);
    }

    public static Button primary(String label, Runnable action) {
        return button(label, "btn-primary", action);
    }

    public static Button danger(String label, Runnable action) {
        return button(label, "btn-danger", action);
    }

    public static Button secondary(String label, Runnable action) {
        return button(label, "btn-secondary", action);
    }

    public static Button cancel(Runnable action) {
        return secondary(CANCEL, action);
    }

    private static Button button(String label, String variant, Runnable action) {
        Button button = new Button(label);
        button.getStyleClass().addAll("modal-btn", variant);
        // Each button runs its action on every press; nothing here guards against a second press.
        button.setOnAction(_ -> action.run());
        return button;
    }

    private ModalButtons() {
    }
}
