package ai.torlavio.solutions.torlavio.sweeper.service.preview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

/**
 * A highlighted stretch of the text preview: the sheet, the row and the column it lies in, its
 * start and end offsets, and the state of its box. A column of -1 means the whole line.
 */
public record PreviewHighlight(int section, int row, int col, int start, int end, BoxState state) {

    /** Whether the highlight lies on a line of text rather than in a cell. */
    public boolean isLine() {
        // Any negative column counts as a line, not only -1.
        return col < 0;
    }
}
