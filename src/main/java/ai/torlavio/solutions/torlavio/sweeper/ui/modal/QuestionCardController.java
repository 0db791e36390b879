/*
 * A two-button question card. Loading it fills the title, body, labels and styling from a Content
 * record and wires both buttons. The close button runs the same action as the secondary button, so
 * dismissing the card counts as declining. The confirm overloads show the card on a ModalOverlay
 * with each action passed through its hidingFirst wrapper.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * A two-option question: a title, a body and a choice.
 */
public final class QuestionCardController {

    private static final String FXML = "/fxml/modal/question_card.fxml";

    @FXML
    private Label title, body;
    @FXML
    private Button primaryButton, closeButton, secondaryButton;


    public static Parent load(final Content content, final Runnable onPrimary, final Runnable onSecondary) {
        final ModalFxml.Loaded<QuestionCardController> loaded = ModalFxml.load(FXML);
        loaded.controller().fill(content, onPrimary, onSecondary);
        return loaded.root();
    }


    /**
     * Shows a confirmation card that hides the modal before running whichever option is chosen.
     */
    public static void confirm(
            final ModalOverlay modalOverlay, final Content content, final Runnable onPrimary, final Runnable onSecondary) {
        // The overlay's show is handed the card built by load, with both actions wrapped by
        // hidingFirst.
        modalOverlay.show(load(content, modalOverlay.hidingFirst(onPrimary), modalOverlay.hidingFirst(onSecondary)));
    }


    public static void confirm(final ModalOverlay modalOverlay, final Content content, final Runnable onPrimary) {
        // With no secondary action, declining or closing does nothing beyond what hidingFirst
        // does.
        confirm(modalOverlay, content, onPrimary, () -> {
        });
    }


    private void fill(final Content content, final Runnable onPrimary, final Runnable onSecondary) {
        title.setText(content.title());
        body.setText(content.body());
        primaryButton.setText(content.primaryLabel());
        secondaryButton.setText(content.secondaryLabel());

        // Both classes are removed before one is added, so the button wears exactly one of them
        // whatever the FXML or an earlier fill set.
        primaryButton.getStyleClass().removeAll("btn-danger", "btn-primary");
        primaryButton.getStyleClass().add(content.destructive() ? "btn-danger" : "btn-primary");
        // A default button fires on Enter, so setting this flag makes Enter decline rather than
        // confirm.
        secondaryButton.setDefaultButton(content.secondaryIsDefault());

        primaryButton.setOnAction(event -> onPrimary.run());
        secondaryButton.setOnAction(event -> onSecondary.run());
        closeButton.setOnAction(event -> onSecondary.run());
    }


    public record Content(
            String title,
            String body,
            String primaryLabel,
            String secondaryLabel,
            /** whether the primary choice wears the danger colour */
            boolean destructive,
            /** whether the secondary button is the default button */
            boolean secondaryIsDefault) {
        /**
         * Callers that do not choose a default button get secondaryIsDefault false.
         */
        public Content(final String title, final String body, final String primaryLabel, final String secondaryLabel,
                        final boolean destructive) {
            this(title, body, primaryLabel, secondaryLabel, destructive, false);
        }
    }
}
