package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.ui.field.LengthLimit;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.CardProblem;

import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Asks for a mask sheet's name.
 *
 * <p>Reports back through a {@link BiConsumer} with the typed name and a {@link CardProblem} to show a refusal on.
 */
public final class MaskSheetRenameCardController {

    private static final String FXML = "/fxml/modal/mask_sheet_rename_card.fxml";

    @FXML
    private HBox counterSlot;
    @FXML
    private TextField name;
    @FXML
    private CardProblem problem;
    @FXML
    private Button saveButton, closeButton, cancelButton;


    /** @param onSave reported on Save or Enter: the typed name and the problem area to show a refusal on. */
    public static Parent load(
            final String currentName,
            final BiConsumer<String, CardProblem> onSave,
            final Runnable onDismiss) {
        final ModalFxml.Loaded<MaskSheetRenameCardController> loaded = ModalFxml.load(FXML);
        loaded.controller().fill(currentName, onSave, onDismiss);
        return loaded.root();
    }


    /**
     * The length limit goes on before the current name is set, so the name and its counter follow
     * the same limit.
     */
    private void fill(
            final String currentName,
            final BiConsumer<String, CardProblem> onSave,
            final Runnable onDismiss) {
        LengthLimit.SHEET_NAME.applyTo(name);
        counterSlot.getChildren().setAll(LengthLimit.SHEET_NAME.counterFor(name));
        name.setText(currentName);

        // Save and Enter share one action, so both report the text as it stands at that moment.
        final Runnable save = () -> onSave.accept(name.getText(), problem);
        saveButton.setOnAction(event -> save.run());
        name.setOnAction(event -> save.run());

        cancelButton.setOnAction(event -> onDismiss.run());
        closeButton.setOnAction(event -> onDismiss.run());

        // CSS is applied first so the caret can be put at the end once the field has focus.
        Platform.runLater(() -> {
            name.applyCss();
            name.requestFocus();
            name.end();
        });
    }
}
