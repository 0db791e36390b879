/*
 * Shows a text block one line per list row. Each row is a LineRenderer fed with its line and with
 * that line's highlights from section 0 of the index.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.masker.MaskPreview;

import javafx.scene.Node;

final class MonospaceTextView extends TextRowsView {

    // Every row shows a single line, so the list uses a fixed cell size.
    private static final double ROW_HEIGHT = 22;

    MonospaceTextView(MaskPreview.TextBlock section, HighlightIndex highlights) {
        super(section, highlights, "preview-monospace");
        list.setFixedCellSize(ROW_HEIGHT);
    }

    @Override
    RowCell newCell() {
        return new LineCell();
    }

    private final class LineCell extends RowCell {

        private final LineRenderer line = new LineRenderer();

        @Override
        Node render(int row) {
            // Section 0 is used because this view holds a single text section.
            line.show(lines.get(row), highlights.line(0, row));
            return line;
        }
    }
}
