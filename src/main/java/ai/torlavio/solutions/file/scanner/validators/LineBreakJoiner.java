package ai.torlavio.solutions.file.scanner.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Joins exactly two lines that must be joined in a single line for correct validation.
 * Examples:
 * - "This is some asd a‚Üíbe some other.date" -> "This is some asd a be some other.date" (space added)
 * - "someemail@domail.‚Üícom" -> "someemail@domail.com" (no space)
 * - "someemail@‚Üídomaildotcom" -> "someemail@domaildotcom" (no space)
 *
 * The join rules:
 * 1. Join exactly two lines - fail if more than two lines are found between words
 * 2. Add space unless:
 *    - First line ends with a non-word character (non-alphanumeric)
 *    - OR Second line starts with a non-word character (non-alphanumeric)
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class LineBreakJoiner {

    private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\\R");

    /**
     * Read once at class load; changing the system property later has no effect.
     */
    private static final boolean JOIN_LINE_BREAKS = Boolean.parseBoolean(
        System.getProperty("torlavio.validators.joinLineBreaks", "true")
    );

    /**
     * Checks if joining is enabled via configuration.
     *
     * @return true if joining is enabled
     */
    public static boolean isJoinLineBreaksEnabled() {
        return JOIN_LINE_BREAKS;
    }

    /**
     * Joins exactly two lines that must be joined in a single line.
     * Returns null if more than two lines are found or if joining is disabled.
     *
     * @param value String potentially spanning two lines
     * @return joined string with space added appropriately, or null if joining is disabled or more than two lines are found
     */
    public static String joinLines(String value) {
        // Null also comes back for a single-line value, so callers cannot distinguish "disabled"
        // from "nothing to join".
        if (!JOIN_LINE_BREAKS || value == null) {
            return null;
        }

        // \R matches any line break, including \r\n as one break, so Windows line endings count as
        // a single join point.
        Matcher matcher = LINE_BREAK_PATTERN.matcher(value);

        if (!matcher.find()) {
            return null; // No line breaks found
        }

        int firstLineBreakStart = matcher.start();
        int firstLineBreakEnd = matcher.end();

        // Check if there's a second line break (for 3+ lines, return null)
        if (matcher.find()) {
            return null; // More than two lines found, cannot join
        }

        // Check if we should add a space
        boolean shouldAddSpace = !(
            (firstLineBreakStart > 0 &&
                !Character.isLetterOrDigit(value.charAt(firstLineBreakStart - 1))) ||
            (firstLineBreakEnd < value.length() &&
                !Character.isLetterOrDigit(value.charAt(firstLineBreakEnd)))
        );

        // Remove the single line break and optionally add space in its place
        return (
            value.substring(0, firstLineBreakStart) +
            (shouldAddSpace ? " " : "") +
            value.substring(firstLineBreakEnd)
        );
    }
}
