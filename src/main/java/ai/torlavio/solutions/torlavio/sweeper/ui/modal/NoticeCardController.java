package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A message card: a title, a body and a close that only closes.
 */
public final class NoticeCardController {

    private static final String FXML = "/fxml/modal/notice_card.fxml";

    @FXML
    private Label title, body;
    @FXML
    private VBox extras;
    @FXML
    private Button closeButton, acknowledgeButton;


    /**
     * @param onClose runs when either the close or the acknowledge button is pressed
     */
    public static Parent load(final String title, final String body, final Runnable onClose) {
        // An empty extras list hides the extras area, so the card shows just the title and the
        // body.
        return load(title, body, List.of(), onClose);
    }


    /** The same card with the acknowledge button labelled {@code acknowledgeLabel}. */
    public static Parent load(
            final String title, final String body, final String acknowledgeLabel, final Runnable onClose) {
        final ModalFxml.Loaded<NoticeCardController> loaded = filled(title, body, List.of(), onClose);
        // The label is set after fill, so it replaces the one written in the FXML.
        loaded.controller().acknowledgeButton.setText(acknowledgeLabel);
        return loaded.root();
    }


    /**
     * @param extraContent shown in the card's extras area, which is hidden when the list is empty
     */
    public static Parent load(
            final String title, final String body, final List<Node> extraContent, final Runnable onClose) {
        return filled(title, body, extraContent, onClose).root();
    }


    private static ModalFxml.Loaded<NoticeCardController> filled(
            final String title, final String body, final List<Node> extraContent, final Runnable onClose) {
        final ModalFxml.Loaded<NoticeCardController> loaded = ModalFxml.load(FXML);
        loaded.controller().fill(title, body, extraContent, onClose);
        return loaded;
    }


    private void fill(final String titleText, final String bodyText, final List<Node> extraContent, final Runnable onClose) {
        title.setText(titleText);
        this.body.setText(bodyText);
        extras.getChildren().setAll(extraContent);
        // Unmanaged as well as hidden, so an empty extras area takes no room in the card.
        extras.setManaged(!extraContent.isEmpty());
        extras.setVisible(!extraContent.isEmpty());
        acknowledgeButton.setOnAction(event -> onClose.run());
        closeButton.setOnAction(event -> onClose.run());
    }
}
