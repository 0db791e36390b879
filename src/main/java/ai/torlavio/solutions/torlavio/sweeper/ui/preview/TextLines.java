package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

/** A text split into lines by offset, without copying each line out into a {@code String[]}. */
final class TextLines {

    private final String text;
    /**
     * There is always one more line than there are newlines, so empty text is one empty line, and
     * text ending in a newline ends with an empty line.
     */
    private final int[] starts;  // where line i begins; a line's end is where line i+1 begins, less its newline

    TextLines(String text) {
        this.text = text;
        this.starts = computeStarts(text);
    }

    int size() {
        return starts.length;
    }

    /** Line {@code index} without its newline. */
    String get(int index) {
        var start = starts[index];
        // The minus one drops the newline that ends this line; the last line runs to the end of
        // the text. A carriage return before the newline is kept.
        var end = index + 1 < starts.length ? starts[index + 1] - 1 : text.length();
        return text.substring(start, end);
    }

    /** The line starts; the newlines are counted first to size the array. */
    private static int[] computeStarts(String text) {
        var newlines = 0;
        for (var i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                newlines++;
            }
        }
        var starts = new int[newlines + 1];
        var next = 1;
        for (var i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                starts[next++] = i + 1;
            }
        }
        return starts;
    }

}
