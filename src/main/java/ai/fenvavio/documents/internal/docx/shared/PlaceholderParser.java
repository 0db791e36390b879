package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.List;

/// Placeholders written as a percent sign immediately followed by a digit from 1 to 9.
public final class PlaceholderParser {

    /// The length of a placeholder: the percent sign and its digit.
    public static final int placeholderLength = 2;

    private PlaceholderParser() {
    }

    /// Whether a placeholder starts at a position: a percent sign, then a digit from 1 to 9.
    public static boolean isPlaceholderAt(String text, int index) {
        // The bounds test comes before reading the second character, so a trailing `%` is not a
        // placeholder, and `%0` is not one either. `index` must lie inside the text.
        return text.charAt(index) == '%'
            && index + 1 < text.length()
            && (text.charAt(index + 1) >= '1' && text.charAt(index + 1) <= '9');
    }

    /// The non-empty spans of a string that lie between its placeholders.
    public static List<Range> split(String text) {
        // For `a%1b%2` the spans are [0, 1) and [3, 4); nothing follows the last placeholder.
        ArrayList<Range> spans = new ArrayList<>();
        int start = 0;
        int index = 0;

        while (index < text.length()) {
            if (isPlaceholderAt(text, index)) {
                addSpan(spans, start, index);
                index += placeholderLength;
                start = index;
            } else
                index++;
        }

        addSpan(spans, start, text.length());
        return spans;
    }

    private static void addSpan(List<Range> spans, int start, int end) {
        // This skips the empty spans left by adjacent placeholders or by a placeholder at either
        // end.
        if (end > start)
            spans.add(new Range(start, end));
    }
}
