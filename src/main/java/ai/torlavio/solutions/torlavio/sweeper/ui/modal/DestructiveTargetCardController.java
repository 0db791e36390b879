/*
 * Fills a card that names one target and enables its confirm button only while the acknowledgement
 * box is ticked. Confirming passes the card's own CardProblem node to the callback, and both
 * cancel and close run the dismiss callback.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.CardProblem;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

/**
 * Destructive single-target action as a card: the target is named and confirming
 * takes a deliberate tick. Markup: {@code modal/destructive_target_card.fxml}.
 */
public final class DestructiveTargetCardController {

    private static final String FXML = "/fxml/modal/destructive_target_card.fxml";

    @FXML
    private Label targetName;

    @FXML
    private CheckBox understood;

    @FXML
    private CardProblem problem;

    @FXML
    private Button closeButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button confirmButton;

    /**
     * Loads the markup, fills the controller once and returns the root for the caller to place.
     */
    public static Parent load(String targetName,
                                            Consumer<CardProblem> onConfirm,
                                            Runnable onDismiss) {
        ModalFxml.Loaded<DestructiveTargetCardController> loaded = ModalFxml.load(FXML);
        DestructiveTargetCardController controller = loaded.controller();
        controller.fill(targetName, onConfirm, onDismiss);
        return loaded.root();
    }

    private void fill(String selectedTargetName, Consumer<CardProblem> onConfirm, Runnable onDismiss) {
        targetName.setText(selectedTargetName);
        // Bound to the tick, so the button follows it both ways.
        confirmButton.disableProperty().bind(understood.selectedProperty().not());
        confirmButton.setOnAction(event -> onConfirm.accept(problem));
        cancelButton.setOnAction(event -> onDismiss.run());
        closeButton.setOnAction(event -> onDismiss.run());
        // The safe exit takes the initial focus.
        Platform.runLater(cancelButton::requestFocus);
    }
}
