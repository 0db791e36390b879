package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.ui.field.LengthLimit;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.CardProblem;

import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * The "new project" dialog.
 *
 * <p>Validation is the caller's: the Create button hands it the name field and the problem area to show a refusal on.
 */
public final class NewProjectCardController {

    private static final String FXML = "/fxml/modal/new_project_card.fxml";

    @FXML
    private Label title;
    @FXML
    private HBox counterSlot;
    @FXML
    private TextField name;
    @FXML
    private CardProblem problem;
    @FXML
    private Button createButton, closeButton, cancelButton;


    /** @param onCreate reported when the Create button is clicked: the name field and the problem area to show a refusal on. */
    public static Parent load(final BiConsumer<TextField, CardProblem> onCreate, final Runnable onDismiss) {
        // Both nulls keep the FXML's title and leave the name field as it is.
        return load(null, null, onCreate, onDismiss);
    }


    /**
     * @param cardTitle   null keeps the title written in the FXML
     * @param initialName pre-filled and selected; null leaves the field as it is
     */
    public static Parent load(
            final String cardTitle,
            final String initialName,
            final BiConsumer<TextField, CardProblem> onCreate,
            final Runnable onDismiss) {
        final ModalFxml.Loaded<NewProjectCardController> loaded = ModalFxml.load(FXML);
        loaded.controller().fill(cardTitle, initialName, onCreate, onDismiss);
        return loaded.root();
    }


    private void fill(
            final String cardTitle, final String initialName,
            final BiConsumer<TextField, CardProblem> onCreate, final Runnable onDismiss) {
        if (cardTitle != null) {
            title.setText(cardTitle);
        }
        // The limit goes on before the initial name is set, so the name and its counter follow the
        // same limit.
        LengthLimit.PROJECT_NAME.applyTo(name);
        if (initialName != null) {
            name.setText(initialName);
        }
        counterSlot.getChildren().setAll(LengthLimit.PROJECT_NAME.counterFor(name));

        // The field itself is handed over so the caller can read it or change it while validating.
        createButton.setOnAction(event -> onCreate.accept(name, problem));
        cancelButton.setOnAction(event -> onDismiss.run());
        closeButton.setOnAction(event -> onDismiss.run());

        // Deferred until the card is in the scene; selecting everything lets typing replace any
        // pre-filled name.
        Platform.runLater(() -> {
            name.requestFocus();
            name.selectAll();
        });
    }
}
