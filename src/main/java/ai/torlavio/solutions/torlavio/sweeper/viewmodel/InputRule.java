package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;

/**
 * A rule a number typed into a field has to meet: the message telling why a text is refused, or
 * empty when it passes.
 */
@FunctionalInterface
public interface InputRule {

    /**
     * Empty when the text passes; otherwise the message to show.
     */
    Optional<String> refusal(String text);

    /**
     * This rule, except that the figure shown when the field was filled passes as it is, so a value
     * stored outside the range can be saved back untouched.
     */
    default InputRule parse(String shown) {
        // Objects.equals makes a null text match a null shown figure too; the shown figure passes
        // without being parsed at all.
        return text -> Objects.equals(text, shown) ? Optional.empty() : refusal(text);
    }

    /** A whole number from min to max, both included. */
    static InputRule longRange(long min, long max, String message) {
        return text -> {
            // Text that does not parse gets the same message as a number out of range.
            var parsed = NumberParser.parseWhole(text);
            return parsed.isPresent() && parsed.getAsLong() >= min && parsed.getAsLong() <= max
                    ? Optional.empty()
                    : Optional.of(message);
        };
    }

    /** A decimal from min to max, both included, with at most {@code scale} decimals. */
    static InputRule decimalRange(BigDecimal min, BigDecimal max, int scale, String message) {
        // compareTo ignores scale, so 2.0 and 2.00 both match a bound of 2; the decimals limit is
        // checked on the parsed value's own scale.
        return text -> NumberParser.parseDecimal(text)
                .filter(n -> n.compareTo(min) >= 0 && n.compareTo(max) <= 0)
                .filter(n -> n.scale() <= scale)
                .isPresent() ? Optional.empty() : Optional.of(message);
    }
}
