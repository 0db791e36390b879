package ai.fenvavio.documents.internal.docx.styles;

import java.util.Locale;

/**
 * Formats a list counter according to the {@code w:numFmt} values handled by {@link NumberingDefinitions}.
 * Values outside the alphabetic and roman ranges fall back to decimal digits.
 */
final class NumberFormat {
    /**
     * The value and symbol arrays are parallel and in descending order, which the greedy
     * conversion relies on. For example, 1994 becomes M, CM, XC, IV, giving "MCMXCIV".
     */
    private static final int[] romanValues =
        { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
    private static final String[] romanSymbols =
        { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
    /**
     * The letters a to z, counted from the base character.
     */
    private static final int alphabetSize = 26;

    /** Most repetitions of one letter in a letter label. */
    private static final int ordinalLimit = 30;

    /** Largest letter-counter value, spelled within {@link #ordinalLimit} letters ("aa", "bb", ...). */
    private static final int maxLetterNumber = alphabetSize * ordinalLimit;

    /** Largest value given a roman spelling ("MMMCMXCIX"); larger counters fall back to decimal. */
    private static final int maxRomanNumber = 3999;

    private NumberFormat() {
    }

    /**
     * Formats a counter using the provided numbering format value.
     *
     * @param num counter value
     * @param numFmt numbering format value
     * @return formatted number string
     */
    static String format(int num, String numFmt) {
        // A null format throws NullPointerException; any format not listed gives plain decimal.
        return switch (numFmt) {
            case "upperRoman" -> toRoman(num);
            // Locale.ROOT keeps the result independent of the default locale; under a Turkish
            // locale "I" would lower-case to a dotless i.
            case "lowerRoman" -> toRoman(num).toLowerCase(Locale.ROOT);
            case "upperLetter" -> toLetters(num, 'A');
            case "lowerLetter" -> toLetters(num, 'a');
            // Zero-padding applies only to single digits 0 to 9, so 7 gives "07", 12 gives "12"
            // and negative numbers stay unpadded.
            case "decimalZero" ->
                (num >= 0 && num < 10 ? "0" + num : String.valueOf(num));
            default -> String.valueOf(num);
        };
    }

    private static String toRoman(int num) {
        // Zero, negative numbers and values above 3999 fall back to decimal.
        if (num <= 0 || num > maxRomanNumber) {
            return String.valueOf(num);
        }
        final var sb = new StringBuilder();
        var remaining = num;
        for (var i = 0; i < romanValues.length; i++) {
            while (remaining >= romanValues[i]) {
                sb.append(romanSymbols[i]);
                remaining -= romanValues[i];
            }
        }
        return sb.toString();
    }

    private static String toLetters(int num, char base) {
        // Zero, negative numbers and values above 780 (26 × 30) fall back to decimal.
        if (num <= 0 || num > maxLetterNumber) {
            return String.valueOf(num);
        }
        // Letters cycle and repeat instead of counting in base 26. For example, 1 gives "a", 26
        // gives "z", 27 gives "aa" and 53 gives "aaa".
        final var index = (num - 1) % alphabetSize;
        // For 780, index is 25 and pair is 30, giving thirty "z" letters; 28 gives index 1 and
        // pair 2, so "bb".
        final var pair = (num - 1) / alphabetSize + 1;
        return String.valueOf((char) (base + index)).repeat(pair);
    }
}
