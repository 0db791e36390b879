package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.masker.MaskPreview;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;

/**
 * A text document as rich text: each paragraph word-wrapped in a centred column no wider than {@link #MAX_COLUMN_WIDTH},
 * drawn by a {@link ReadingRow} with its masks marked over the wrapped text.
 */
final class ReadingTextView extends TextRowsView {

    static final double MAX_COLUMN_WIDTH = 900;      // the widest the text column gets
    private static final double SIDE_ROOM = 50;      // taken off the list's width for the gutters

    /** The width a {@link javafx.scene.text.TextFlow} may wrap its text to: the list width less the gutters, never past the maximum. */
    static double columnWidthIn(double listWidth) {
        // For example, a 600 wide list gives 550, a 2000 wide list is capped at 900, and a 30 wide
        // list is raised to 1.
        return Math.max(1, Math.min(MAX_COLUMN_WIDTH, listWidth - SIDE_ROOM));
    }

    private final DoubleProperty columnWidth = new SimpleDoubleProperty(MAX_COLUMN_WIDTH);  // follows the list's width

    /** Shows the paragraphs of {@code section}, highlighted by the first section of {@code highlights}. */
    ReadingTextView(MaskPreview.TextBlock section, HighlightIndex highlights) {
        super(section, highlights, "preview-reading");
        // the column follows the list's width, and every row re-measures to the width it now has
        list.widthProperty().addListener((obs, old, width) -> columnWidth.set(columnWidthIn(width.doubleValue())));
        // Rows take the shared property through their width methods, so they still need this nudge
        // to lay out again when it changes.
        columnWidth.addListener((obs, old, width) -> forEachCell(cell -> ((ParagraphCell) cell).row.requestLayout()));  // every row wraps anew at its next layout
    }

    @Override
    TextRowsView.RowCell newCell() {
        return new ParagraphCell();
    }

    private final class ParagraphCell extends TextRowsView.RowCell {

        /**
         * Every cell shares the view's columnWidth property, so one width change reaches every
         * row.
         */
        private final ReadingRow row = new ReadingRow(columnWidth);

        private ParagraphCell() {
            setAlignment(Pos.TOP_CENTER);  // centres the column when the list is wider than it
            setPrefWidth(0);  // otherwise the cell reports the row's unwrapped width and widens the column with it
        }

        @Override
        Node render(int index) {
            var line = lines.get(index);
            // Highlights are looked up in section 0 by line index, matching the single text
            // section this view shows.
            row.show(line, HighlightSegments.marks(line.length(), highlights.line(0, index)));
            return row;
        }

    }
}
