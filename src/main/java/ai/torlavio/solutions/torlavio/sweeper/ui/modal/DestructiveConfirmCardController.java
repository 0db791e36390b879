/*
 * Fills the destructive confirmation card from a Content record: a title, an optional named
 * target, optional extra nodes and a consequence sentence in three styled runs. The confirm button
 * is enabled only while the acknowledgement box is ticked. Both load methods build the controller
 * from markup and call fill once, and the shorter one passes no extras.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Destructive action as a card: the consequence is spelled out with the affected
 * thing highlighted, and confirming takes a deliberate tick. Markup:
 * {@code modal/destructive_confirm_card.fxml}.
 */
public final class DestructiveConfirmCardController {

    private static final String FXML = "/fxml/modal/destructive_confirm_card.fxml";

    @FXML
    private Label title;

    @FXML
    private VBox targetBox;

    @FXML
    private Label targetCaption;

    @FXML
    private Label targetName;

    @FXML
    private javafx.scene.text.TextFlow consequence;

    @FXML
    private VBox extras;

    @FXML
    private CheckBox understood;

    @FXML
    private Button closeButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button confirmButton;

    public static Parent load(Content content, Runnable onConfirm, Runnable onDismiss) {
        return load(content, List.of(), onConfirm, onDismiss);
    }

    /**
     * The card with extra content placed in its extras box; the box is hidden when
     * there is none.
     */
    public static Parent load(Content content, List<Node> extras,
                              Runnable onConfirm, Runnable onDismiss) {
        ModalFxml.Loaded<DestructiveConfirmCardController> loaded = ModalFxml.load(FXML);
        DestructiveConfirmCardController controller = loaded.controller();
        controller.fill(content, extras, onConfirm, onDismiss);
        return loaded.root();
    }

    private void fill(Content content, List<Node> extras, Runnable onConfirm, Runnable onDismiss) {
        title.setText(content.title());
        // A null targetCaption hides the whole target box, and setManaged(false) also frees its
        // layout space; targetName is then left unset.
        boolean named = content.targetCaption() != null;
        targetBox.setVisible(named);
        targetBox.setManaged(named);
        if (named) {
            targetCaption.setText(content.targetCaption());
            targetName.setText(content.targetName());
        }

        // setAll replaces whatever children the box held with the given nodes; an empty list hides
        // the box and drops it from layout.
        this.extras.getChildren().setAll(extras);
        this.extras.setVisible(!extras.isEmpty());
        this.extras.setManaged(!extras.isEmpty());

        understood.setText(content.tick());
        confirmButton.setText(content.confirmLabel());

        // The sentence reads consequenceBefore, then highlighted in the name style, then
        // consequenceAfter; inside the TextFlow the three Text runs wrap as one paragraph.
        consequence.getChildren().setAll(List.of(
                run(content.consequenceBefore(), "modal-warning-text"),
                run(content.highlighted(), "modal-warning-name"),
                run(content.consequenceAfter(), "modal-warning-text")));

        // Bound rather than set once, so unticking the box disables confirming again.
        confirmButton.disableProperty().bind(understood.selectedProperty().not());
        confirmButton.setOnAction(event -> onConfirm.run());
        cancelButton.setOnAction(event -> onDismiss.run());
        closeButton.setOnAction(event -> onDismiss.run());
    }

    private static Text run(String content, String styleClass) {
        Text text = new Text(content);
        text.getStyleClass().add(styleClass);
        return text;
    }

    /**
     * All the texts the card shows; targetCaption may be null to hide the target, and targetName
     * is not read in that case.
     */
    public record Content(String title,
                          String targetCaption,
                          String targetName,
                          String highlighted,
                          String consequenceBefore,
                          String consequenceAfter,
                          String tick,
                          String confirmLabel) {
    }
}
