package ai.torlavio.solutions.torlavio.sweeper.ui.field;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.InputRule;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.ValidationResult;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.TextField;

/**
 * A numeric text field paired with the rule its text has to meet.
 */
public record NumberInput(TextField field, InputRule rule) {

    /** Every input whose rule refuses its text, or empty when all of them hold. */
    public static Optional<ValidationResult<NumberInput>> check(List<NumberInput> inputs) {
        // Each input is judged on its raw text; the rule decides what counts as a refusal.
        return ValidationResult.collectFailures(inputs,
                input -> input.rule().refusal(input.field().getText()));
    }

    /** The fields of the refused inputs, in the refusal's order. */
    public static List<TextField> fields(ValidationResult<NumberInput> refusal) {
        // Callers get the widgets to mark, not the inputs.
        return refusal.items().stream().map(NumberInput::field).toList();
    }
}
