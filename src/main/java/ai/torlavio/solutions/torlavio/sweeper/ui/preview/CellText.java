/*
 * A single-line table cell that shows a value, cuts it with an ellipsis when it does not fit, and
 * paints highlight marks behind the text. show only records the value and marks and requests a
 * layout. layoutChildren does the cutting and painting, and only when the width has changed or
 * show has reset laidOutWidth. Widths are measured on a second Text that is never added to the
 * children, so measuring never disturbs the displayed one.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

final class CellText extends Region {

    static final String ELLIPSIS = "...";

    /**
     * Sentinel for widths not yet measured, since a real width is never negative.
     */
    private static final double UNMEASURED = -1;

    private final Text text = new Text();
    private final Text measure = new Text();
    private final MarkLayer marks = new MarkLayer();

    private final double ellipsisWidth;
    private final double lineHeight;

    private String shown = "";
    private boolean cut;
    private List<HighlightSegments.Segment> segments = List.of();

    private double shownWidth = UNMEASURED;
    private double laidOutWidth = UNMEASURED;

    CellText(Font font) {
        text.setFont(font);
        text.setTextOrigin(VPos.TOP);
        measure.setFont(font);
        measure.setTextOrigin(VPos.TOP);
        getChildren().addAll(marks, text);
        ellipsisWidth = widthOf(ELLIPSIS);
        // Taken while measure still holds the ellipsis, so it is the height of one line in this
        // font.
        lineHeight = measure.getLayoutBounds().getHeight();
    }

    void show(String value, List<HighlightSegments.Segment> highlighted) {
        String s = CellValue.shown(value);
        boolean cut = CellValue.isCut(value);
        // Nothing changed, so no new layout is requested.
        if (s.equals(shown) && cut == this.cut && highlighted.equals(segments)) {
            return;
        }
        if (!s.equals(shown)) {
            shown = s;
            shownWidth = UNMEASURED;
        }
        this.cut = cut;
        segments = highlighted;
        // Forces the next layout to cut and paint again, even at the same width.
        laidOutWidth = UNMEASURED;
        requestLayout();
    }

    @Override
    protected double computePrefWidth(double height) {
        return snappedLeftInset() + shownWidth() + (cut ? ellipsisWidth : 0)
                + snappedRightInset();
    }

    @Override
    protected double computePrefHeight(double width) {
        return snappedTopInset() + lineHeight + snappedBottomInset();
    }

    @Override
    protected double computeMinWidth(double height) {
        // The cell may be made narrower than its text; layoutChildren then cuts it with an ellipsis.
        return 0;
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth();
        // A layout pass at the same width only re-centres the children, skipping the cutting and
        // the repaint.
        if (width != laidOutWidth) {
            laidOutWidth = width;

            List<HighlightSegments.Segment> segments = this.segments;
            // The value is cut when CellValue marked it as cut or when it is wider than the cell.
            // For example, a value 120 wide in a 90-wide cell, with an ellipsis 12 wide, keeps its
            // longest prefix no wider than 78.
            if (cut || shownWidth() > width) {
                int fittingLength = fittingLength(width);
                text.setText(shown.substring(0, fittingLength) + ELLIPSIS);
                // The marks are cut to the kept prefix, and the ellipsis takes the state of any
                // marks it hides.
                segments = HighlightSegments.truncated(this.segments, fittingLength, ELLIPSIS.length());
            } else {
                text.setText(shown);
            }
            marks.clear();
            marks.paint(segments, text::rangeShape);
        }

        // Centres the line vertically, rounded to whole pixels.
        double top = Math.round((getHeight() - lineHeight) / 2);
        text.relocate(0, top);
        marks.relocate(0, top);
    }

    private double shownWidth() {
        if (shownWidth == UNMEASURED) {
            shownWidth = widthOf(shown);
        }
        return shownWidth;
    }

    // Length of the longest prefix of the shown value that fits before the ellipsis: a hit test gives
    // the first guess, which is then walked back until the prefix fits.
    private int fittingLength(double available) {
        double room = available - ellipsisWidth;
        if (room <= 0) {
            return 0;
        }

        measure.setText(shown);
        // Hit-testing at x = room, halfway down the line, gives a first guess at the length. It
        // can be longer than what fits, so the loop below shrinks it one character at a time.
        int length = measure.hitTest(new Point2D(room, lineHeight / 2)).getInsertionIndex();
        length = Math.min(shown.length(), length);

        while (length > 0 && widthOf(shown.substring(0, length)) > room) {
            length--;
        }
        return CellValue.cutAt(shown, length);
    }

    private double widthOf(String value) {
        measure.setText(value);
        return measure.getLayoutBounds().getWidth();
    }
}
