package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * A scale as the Scale field speaks it: percent, rounded to one place. Comma is the decimal
 * separator, and a trailing comma is still read as a number.
 *
 * <p>{@linkplain #shown The readout} is the value with {@code %}, and it reads back through
 * {@link #read}.
 */
record ScalePercent(BigDecimal value) implements Comparable<ScalePercent> {

    /** The minimum of the range, 50%, and its maximum, 200%. */
    static final ScalePercent MIN = new ScalePercent(BigDecimal.valueOf(50));

    static final ScalePercent MAX = new ScalePercent(BigDecimal.valueOf(200));

    /**
     * What may be typed on the way to a number: up to three digits, at most one decimal place after
     * a comma, and a percent sign.
     */
    private static final Pattern TYPEABLE = Pattern.compile("\\d{0,3}(,\\d?)?%?");

    /** What can be read as a number. */
    private static final Pattern READABLE = Pattern.compile("(\\d+(,\\d?)?|,\\d)%?");

    /**
     * Every value is held to one decimal place, HALF_UP: 52,45 becomes 52,5, which makes equals
     * agree across inputs.
     */
    ScalePercent {
        value = value.setScale(1, RoundingMode.HALF_UP);
    }

    static ScalePercent ofFactor(double factor) {
        // A factor of 1.0 becomes 100,0; a factor of 0.525 becomes 52,5.
        return new ScalePercent(BigDecimal.valueOf(factor).movePointRight(2));
    }

    /** Whether {@code text} may still become a number as typing goes on. */
    static boolean couldBecome(String text) {
        return TYPEABLE.matcher(text).matches();
    }

    /**
     * The number in {@code text}, or empty when {@code text} is not one. A leading comma is read
     * with a zero before it.
     */
    static Optional<ScalePercent> read(String text) {
        if (!READABLE.matcher(text).matches()) {
            return Optional.empty();
        }
        String number = text.replace("%", "").replace(',', '.');
        return Optional.of(new ScalePercent(new BigDecimal(
                number.startsWith(".") ? "0" + number : number)));
    }

    double factor() {
        return value.movePointLeft(2).doubleValue();
    }

    /** The readout: the scale with a comma and the percent sign. */
    String shown() {
        // Trailing zeros are stripped: 100,0 shows as "100%", 52,5 as "52,5%".
        return value.stripTrailingZeros().toPlainString().replace('.', ',') + "%";
    }

    boolean inRange() {
        return compareTo(MIN) >= 0 && compareTo(MAX) <= 0;
    }

    /**
     * Stepped by one onto a whole percent: 52,4 steps up to 53%, and 52,6 down to 52%. A whole value
     * moves a full step.
     */
    ScalePercent stepped(int direction) {
        BigDecimal stepped = direction > 0
                ? value.setScale(0, RoundingMode.FLOOR).add(BigDecimal.ONE)
                : value.setScale(0, RoundingMode.CEILING).subtract(BigDecimal.ONE);
        return new ScalePercent(stepped);
    }

    /** Clamped between {@code low} and {@code high}. */
    ScalePercent within(ScalePercent low, ScalePercent high) {
        if (compareTo(low) < 0) {
            return low;
        }
        return compareTo(high) > 0 ? high : this;
    }

    @Override
    public int compareTo(ScalePercent other) {
        // compareTo ignores scale, though all values here share scale one anyway.
        return value.compareTo(other.value);
    }
}
