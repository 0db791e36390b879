/*
 * Formats alias names from an index, and parses author aliases back to their index, accepting only
 * the exact form authorName gives for positive indexes.
 */
package ai.fenvavio.documents.internal.docx.comments;

import java.util.OptionalInt;

/**
 * Deterministic real-format substitute names, parseable back to stable indices.
 */
final class AuthorNames {

    private static final String authorPrefix = "Autor ";
    private static final String initialsPrefix = "A";

    private AuthorNames() {
    }

    static String authorName(int index) {
        return authorPrefix + index;
    }

    static String initialsName(int index) {
        return initialsPrefix + index;
    }

    static OptionalInt parseAuthorIndex(String value) {
        if (!value.startsWith(authorPrefix)) {
            return OptionalInt.empty();
        }
        String digits = value.substring(authorPrefix.length());
        // The digits must be present and fewer than the 10 digits of Integer.MAX_VALUE, so
        // parseInt cannot overflow, with no leading zero: "Autor 12" gives 12, while "Autor 012",
        // "Autor 0" and "Autor 1234567890" give empty.
        boolean validIndex =
            !digits.isEmpty()
                && digits.length() < String.valueOf(Integer.MAX_VALUE).length()
                && digits.chars().allMatch(c -> c >= '0' && c <= '9')
                && digits.charAt(0) != '0';
        return validIndex ? OptionalInt.of(Integer.parseInt(digits)) : OptionalInt.empty();
    }
}
