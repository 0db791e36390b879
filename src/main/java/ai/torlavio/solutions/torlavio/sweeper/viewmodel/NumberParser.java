/*
 * Parses typed whole and decimal numbers that may use spaces or no-break spaces as thousands
 * separators. Input is first stripped of such spaces at both ends and checked against a pattern;
 * only then are the inner spaces removed and the digits parsed into a long. Every failure,
 * including null input and values beyond the range of long, gives an empty result instead of an
 * exception.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class NumberParser {

    // A plain space or a no-break space.
    private static final String SPACE_CLASS = "[ \\u00A0]";

    // Bare digits, or digits in groups of three split by single spaces.
    private static final String NUMBER_PATTERN =
            "\\d+" + "|" + "[1-9]\\d{0,2}(?:" + SPACE_CLASS + "\\d{3})+";

    private static final Pattern EDGE_SPACES_PATTERN = Pattern.compile("^" + SPACE_CLASS + "+" + "|" + SPACE_CLASS + "+$");
    private static final Pattern DIGITS_PATTERN = Pattern.compile(NUMBER_PATTERN);
    // Optional whole part, optionally followed by a comma or dot and a fraction.
    private static final Pattern DECIMAL_PATTERN = Pattern.compile(
            "(" + NUMBER_PATTERN + ")?" + "(?:[,.](\\d*))?");

    public static OptionalLong parseWhole(String value) {
        String trimmed = trimSpaces(value);
        // Example: "1 234" passes the grouped branch and yields 1234, while "12 34" and "1,5"
        // yield empty.
        return DIGITS_PATTERN.matcher(trimmed).matches()
                ? parseLong(trimmed)
                : OptionalLong.empty();
    }

    public static Optional<BigDecimal> parseDecimal(String value) {
        Matcher matcher = DECIMAL_PATTERN.matcher(trimSpaces(value));
        if (!matcher.matches()) {
            return Optional.empty();
        }
        String whole = matcher.group(1) == null ? "" : matcher.group(1);
        String fraction = matcher.group(2) == null ? "" : matcher.group(2);
        // Both parts are optional in the pattern, so an empty string or a lone separator matches
        // and is rejected here.
        if (whole.isEmpty() && fraction.isEmpty()) {
            return Optional.empty();
        }
        // A missing whole part counts as zero, so ",5" gives 0.5; "3." gives 3 with no fraction.
        OptionalLong wholeValue = whole.isEmpty() ? OptionalLong.of(0L) : parseLong(whole);
        if (wholeValue.isEmpty()) {
            return Optional.empty();
        }
        // A comma separator is replaced by a dot, and the fraction's digits are kept as typed, so
        // "1,50" gives a BigDecimal with scale 2.
        return Optional.of(new BigDecimal(wholeValue.getAsLong() + (fraction.isEmpty() ? "" : "." + fraction)));
    }

    private static String trimSpaces(String value) {
        // Only leading and trailing runs are removed; inner spaces are left for the pattern to
        // check.
        return value == null ? "" : EDGE_SPACES_PATTERN.matcher(value).replaceAll("");
    }

    private static OptionalLong parseLong(String value) {
        try {
            // A value above Long.MAX_VALUE raises NumberFormatException and so gives empty.
            return OptionalLong.of(Long.parseLong(value.replaceAll(SPACE_CLASS, "")));
        } catch (NumberFormatException e) {
            return OptionalLong.empty();
        }
    }

}
