package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

/**
 * What a table cell shows of its value: the first line only, so a cell stays one line high; the
 * shown part keeps the value's offsets, so highlights need no shifting.
 */
final class CellValue {

    private CellValue() {
    }

    /** The value up to its first line break; empty for no value. */
    static String shown(String value) {
        if (value == null) {
            return "";
        }
        int end = lineEnd(value);
        return end < 0 ? value : value.substring(0, end);
    }

    /** Whether the cell shows less than the whole value. */
    static boolean isCut(String value) {
        return value != null && lineEnd(value) >= 0 && lineEnd(value) < value.length();
    }

    /** A cut at {@code length}, moved back so it never splits a surrogate pair. */
    static int cutAt(String shown, int length) {
        if (length > 0 && length < shown.length() && Character.isLowSurrogate(shown.charAt(length))) {
            return length - 1;
        }
        return length;
    }

    private static int lineEnd(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n' || c == '\r') {
                return i;
            }
        }
        return -1;
    }
}
