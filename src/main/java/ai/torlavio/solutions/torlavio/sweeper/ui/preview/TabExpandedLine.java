package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

/** One line's text with each tab widened to the next tab stop, keeping the {@code i}-th raw character's offset findable. */
final class TabExpandedLine {

    private static final int TAB_WIDTH = 4;
    private final String text;
    private final int[] offsets;  // offsets[i] = expanded offset of the raw line's i-th character; length = line length + 1

    TabExpandedLine(String raw) {
        var expanded = new StringBuilder(raw.length());
        this.offsets = new int[raw.length() + 1];
        var column = 0;
        for (var i = 0; i < raw.length(); i++) {
            offsets[i] = expanded.length();
            var c = raw.charAt(i);
            if (c == '\t') {
                // Pads to the next multiple of 4 columns: a tab at column 0 adds 4 spaces and at
                // column 6 adds 2.
                var spaces = TAB_WIDTH - column % TAB_WIDTH;
                expanded.append(" ".repeat(spaces));
                column += spaces;
            } else {
                expanded.append(c);
                if (!Character.isLowSurrogate(c)) {
                    column++;  // a surrogate pair counts as one column, not two
                }
            }
        }
        // The closing entry maps an end offset equal to the raw length, so a highlight that runs
        // to the end of the line still converts.
        offsets[raw.length()] = expanded.length();
        this.text = expanded.toString();
    }

    String text() {
        return text;
    }

    /** The expanded offset of the {@code rawOffset}-th raw character; out of range clamps to the line's bounds. */
    int offsetOf(int rawOffset) {
        // For example, offsetOf(-3) gives 0, and an offset past the end gives the expanded length.
        return offsets[Math.max(0, Math.min(rawOffset, offsets.length - 1))];
    }

}
