package ai.fenvavio.documents.internal.docx.shared;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

public final class Units {

    private static final int percentFiftieths = 50;
    /**
     * 125 = 1000 / 8: one eighth of a point is 125 thousandths, so 4 eighths become 500.
     */
    private static final int eighthPoints = 125;
    private static final int tenthPoints = 500;
    private static final int lineSpacingUnit = 240;
    private static final int milliUnit = 1_000;
    private static final double thousandthUnit = 1_000.0;
    /**
     * 12,700 EMU make one point, so 6,350 EMU become 500 thousandths.
     */
    private static final double emuPerPoint = 12_700;
    private static final int halfPointDivisor = 2;

    /// Measurement unit suffix to its factor converting a value to points.
    private static final Map<String, Double> unitFactors = Map.of(
        "pt", 1.0,
        "in", 72.0,
        "cm", 28.346456692913385,
        "mm", 2.834645669291339,
        "pc", 12.0,
        "px", 0.75);

    private Units() {}

    /// The value multiplied by 50; empty when absent or on overflow.
    public static OptionalInt scaleByFiftieths(OptionalInt percent) {
        return multiplyOptional(percent, percentFiftieths);
    }

    /// Eighths of a point as thousandths of a point; empty when absent or on overflow.
    static OptionalInt scaleByEighths(OptionalInt eighthsOfPoint) {
        return multiplyOptional(eighthsOfPoint, eighthPoints);
    }

    /// The value multiplied by 500; empty when absent or on overflow.
    public static OptionalInt scaleByTenths(OptionalInt twips) {
        return multiplyOptional(twips, tenthPoints);
    }

    /// The value scaled by 1000/240, rounded, so that 240 becomes 1000; empty when absent or on overflow.
    public static OptionalInt toLinesFromTwips(OptionalInt twips) {
        if (twips.isEmpty()) return twips;

        // Computed in double so the product cannot overflow int. 240 gives 1000, 360 gives 1500,
        // and 100 gives round(416.67) = 417.
        long value = Math.round(twips.getAsInt() * (double)milliUnit / lineSpacingUnit);
        return value == (int)value ? OptionalInt.of((int)value) : OptionalInt.empty();
    }

    /// An EMU length converted to thousandths of a point, rounded.
    public static OptionalInt emuToThousandths(Optional<String> emu) {
        try {
            // Surrounding whitespace is stripped. Negative lengths, non-numbers and results beyond
            // int range all give empty.
            return emu
                .map(value -> Long.parseLong(value.strip()))
                .filter(value -> value >= 0)
                .map(value -> toOptionalInt(Math.round(value * thousandthUnit / emuPerPoint)))
                .orElse(OptionalInt.empty());
        }
        catch (NumberFormatException cannotParse) {
            return OptionalInt.empty();
        }
    }

    /// A CSS-style length such as `12pt` or `0.5in` converted to thousandths of a point, rounded.
    public static OptionalInt parseUnitToThousandths(String value) {
        String length = value.strip();
        // The unit is exactly the last two characters, matched case-sensitively, and at least one
        // character must precede it. `12pt` gives 12000 and `0.5in` gives 36000, while `pt` alone
        // or `12PT` gives empty.
        int suffixStart = length.length() - 2;
        Double factor = suffixStart > 0 ? unitFactors.get(length.substring(suffixStart)) : null;
        if (factor == null) return OptionalInt.empty();

        try {
            double points = Double.parseDouble(length.substring(0, suffixStart)) * factor;
            // NaN, infinities and negative lengths are rejected before rounding.
            if (!Double.isFinite(points) || points < 0) return OptionalInt.empty();

            return toOptionalInt(Math.round(points * milliUnit));
        }
        catch (NumberFormatException cannotParse) {
            return OptionalInt.empty();
        }
    }

    private static OptionalInt toOptionalInt(long value) {
        return value == (int)value ? OptionalInt.of((int)value) : OptionalInt.empty();
    }

    private static OptionalInt multiplyOptional(OptionalInt value, int multiplier) {
        if (value.isEmpty()) return value;

        // Multiplying as long cannot overflow. The result is empty when casting back to int would
        // change the product.
        long product = (long)value.getAsInt() * multiplier;
        return product == (int)product ? OptionalInt.of((int)product) : OptionalInt.empty();
    }

}
