package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

/**
 * A button on a warning card: its label and what pressing it does.
 *
 * @param label   the button's text
 * @param onPress what pressing the button does
 */
public record WarningAction(String label, Runnable onPress) {
}
