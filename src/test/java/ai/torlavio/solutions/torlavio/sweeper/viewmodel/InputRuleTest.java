/*
 * Checks InputRule refusals, where an empty Optional accepts the text and otherwise the rule's own
 * message comes back. It covers whole-number and decimal ranges, a figure pinned by parse, and how
 * ValidationResult.collectFailures gathers failures across several items.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The rules typed numbers are held to, and the refusal gathered from a form's fields.
 */
class InputRuleTest {

    /**
     * Inclusive range 1 to 10 000; every refusal carries the message "copies".
     */
    private static final InputRule COPIES = InputRule.longRange(1, 10_000, "copies");

    @Test
    void wholeNumbersPassOnlyWithinTheirBounds() {
        assertTrue(COPIES.refusal("1").isEmpty());
        // A space as a thousands separator is accepted.
        assertTrue(COPIES.refusal("10 000").isEmpty());
        assertEquals(Optional.of("copies"), COPIES.refusal("0"));
        assertEquals(Optional.of("copies"), COPIES.refusal("10 001"));
        // A space that does not split off groups of three digits is refused.
        assertEquals(Optional.of("copies"), COPIES.refusal("12 34"));
        assertEquals(Optional.of("copies"), COPIES.refusal(""));
    }

    @Test
    void decimalsAreHeldToTheirScale() {
        // Range 0.30 to 1 with at most two decimal places; input uses a comma as the decimal mark.
        InputRule quality = InputRule.decimalRange(new BigDecimal("0.30"), BigDecimal.ONE, 2, "quality");
        assertTrue(quality.refusal("0,75").isEmpty());
        // Three decimal places exceed scale 2, so this is refused even though the value is within
        // range.
        assertEquals(Optional.of("quality"), quality.refusal("0,755"));
        assertEquals(Optional.of("quality"), quality.refusal("0,29"));
    }

    @Test
    void theFigureShownAtFillTimePassesUntouched() {
        // A project stored below the range shows that figure and may be saved back as it is.
        InputRule shown = InputRule.longRange(100, 1_048_576, "size").parse("50");
        // parse("50") returns a rule that lets exactly "50" through although it is below 100,
        // while "60", also below the range, is still refused.
        assertTrue(shown.refusal("50").isEmpty());
        assertEquals(Optional.of("size"), shown.refusal("60"));
    }

    @Test
    void refusalKeepsEveryFailedItemInOrderWithTheFirstMessage() {
        // When every item passes, the result is an empty Optional rather than an empty
        // ValidationResult.
        assertTrue(ValidationResult.collectFailures(List.of("5", "7"), COPIES::refusal).isEmpty());
        ValidationResult<String> refused = ValidationResult.<String>collectFailures(
                List.of("5", "x", "0"), text -> text.equals("x") ? Optional.of("not a number") : COPIES.refusal(text))
                .orElseThrow();
        // Only failing items are kept, in input order: "5" passes, "x" and "0" fail.
        assertEquals(List.of("x", "0"), refused.items());
        assertEquals("x", refused.first());
        // The message comes from the first failure, so it is "not a number" and not "copies".
        assertEquals("not a number", refused.message());
    }
}
