package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The card that carries a question with three answers, or two. Exactly one of them is the way back,
 * which the card's close button also takes.
 */
public final class ThreeChoiceCardController {

    private static final String FXML = "/fxml/modal/three_choice_card.fxml";

    /**
     * How an answer's button looks. The card owns the style class names. {@code SECONDARY} marks the
     * way back.
     */
    public enum Style {

        PRIMARY("btn-primary"),
        DANGER("btn-danger"),
        SECONDARY("btn-secondary");

        private final String styleClass;

        Style(String styleClass) {
            this.styleClass = styleClass;
        }
    }

    @FXML
    private Label title;

    @FXML
    private Label body;

    @FXML
    private VBox choices;

    @FXML
    private Button closeButton;

    /** The card's title and the text under it. */
    public record Content(String title, String body) {}

    /** One answer: its label, its look and what it does. See {@link #wayBack} for what a card accepts. */
    public record Choice(String label, Style style, Runnable action) {}

    /** Builds the card from its content and answers. */
    @FunctionalInterface
    public interface Loader {
        Parent load(Content content, List<Choice> choices);
    }

    /**
     * The one way back: the only {@code SECONDARY} choice. Refuses a list that does not hold two or
     * three choices with exactly one way back.
     */
    static Choice wayBack(List<Choice> choices) {
        // Counts the SECONDARY choices before checking the size, so the message can report both
        // numbers; an empty list yields "got 0 with 0".
        var waysBack = choices.stream().filter(choice -> choice.style() == Style.SECONDARY).toList();
        if (choices.size() < 2 || choices.size() > 3 || waysBack.size() != 1) {
            throw new IllegalArgumentException(
                    "A choice card takes two or three choices and exactly one way back, got "
                            + choices.size() + " with " + waysBack.size());
        }
        // Safe after the check: waysBack holds exactly one element here.
        return waysBack.get(0);
    }

    /** The card the scene shows, loaded from FXML. */
    public static final Loader REAL_CARD = ThreeChoiceCardController::load;

    private static Parent load(Content content, List<Choice> choices) {
        Choice wayBack = wayBack(choices); // before the fxml loads — a refused card leaves nothing behind
        // Only reached with a valid list, so a refused list never creates a controller or scene
        // nodes.
        var loaded = ModalFxml.<ThreeChoiceCardController>load(FXML);
        loaded.controller().fill(content, choices, wayBack);
        return loaded.root();
    }

    /** Asks the question on the scene's overlay — every answer gives the overlay back first, then acts. */
    public static void ask(ModalOverlay overlay, Content content, List<Choice> choices) {
        ask(overlay, content, choices, REAL_CARD);
    }

    /** Asks the question with the given loader. */
    public static void ask(ModalOverlay overlay, Content content, List<Choice> choices, Loader loader) {
        wayBack(choices); // refuses a bad list before anything is shown
        // Each action is wrapped so the overlay hides before the caller's action runs; the
        // original Choice records are left unchanged and new ones are built.
        overlay.show(loader.load(content, choices.stream()
                .map(choice -> new Choice(choice.label(), choice.style(), overlay.hidingFirst(choice.action())))
                .toList()));
    }

    private void fill(Content content, List<Choice> answers, Choice wayBack) {
        title.setText(content.title());
        body.setText(content.body());

        for (Choice choice : answers) {
            var button = new Button(choice.label());
            // "modal-btn" is shared by all answers; the second class comes from the Style, so the
            // look follows the enum and not the label.
            button.getStyleClass().addAll("modal-btn", choice.style().styleClass);
            button.setMaxWidth(Double.MAX_VALUE); // full width, every button
            button.setOnAction(event -> choice.action().run());
            choices.getChildren().add(button);
        }

        // The close button takes the way back.
        closeButton.setOnAction(event -> wayBack.action().run());
    }
}
