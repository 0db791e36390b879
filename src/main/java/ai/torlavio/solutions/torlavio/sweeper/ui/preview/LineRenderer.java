/*
 * Draws one line of text with its tabs expanded, and highlight marks behind it. show works out the
 * marks in offsets of the raw line and returns early when both the line and its marks are
 * unchanged. layoutChildren maps the marks to offsets in the expanded text and paints them once
 * per change.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.torlavio.sweeper.service.preview.PreviewHighlight;

import java.util.List;

import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;

final class LineRenderer extends Region {

    private final Text text = new Text();
    private final MarkLayer marks = new MarkLayer();

    // The line as given and with its tabs expanded; rebuilt only when the line changes.
    private String raw;
    private TabExpandedLine line;
    // The marks last shown, so that an unchanged line with unchanged marks is not repainted.
    private List<HighlightSegments.Segment> segments = List.of();
    /**
     * Set by show and cleared by the next layout, so marks are shaped from the text only after it
     * holds its new content.
     */
    private boolean marksStale;

    LineRenderer() {
        text.setTextOrigin(VPos.TOP);
        getChildren().addAll(marks, text);
    }

    void show(String nextRaw, List<PreviewHighlight> highlights) {
        List<HighlightSegments.Segment> marked = HighlightSegments.marks(nextRaw.length(), highlights);
        if (nextRaw.equals(raw) && marked.equals(segments)) {
            return;
        }

        if (!nextRaw.equals(raw)) {
            // A new line drops every painted rectangle, because MarkLayer keys rectangles by range
            // and old ones would sit over the wrong characters.
            marks.clear();
            raw = nextRaw;
            line = new TabExpandedLine(nextRaw);
            text.setText(line.text().isEmpty() ? " " : line.text());
        }
        segments = marked;
        marksStale = true;
        requestLayout();
    }

    @Override
    protected double computePrefWidth(double height) {
        return snappedLeftInset() + text.getLayoutBounds().getWidth() + snappedRightInset();
    }

    @Override
    protected double computeMinWidth(double height) {
        // Min width equals pref width, so the line is never squeezed narrower than its text.
        return computePrefWidth(height);
    }

    @Override
    protected double computePrefHeight(double width) {
        return snappedTopInset() + text.getLayoutBounds().getHeight() + snappedBottomInset();
    }

    @Override
    protected void layoutChildren() {
        // Text and marks get the same inset and top, so the rectangles from rangeShape line up
        // with the glyphs.
        double top = Math.round((getHeight() - text.getLayoutBounds().getHeight()) / 2);
        text.relocate(snappedLeftInset(), top);
        marks.relocate(snappedLeftInset(), top);

        if (marksStale) {
            marksStale = false;
            // Marks are in offsets of the raw line; the text shows the tab-expanded one.
            List<HighlightSegments.Segment> expanded = segments.stream()
                    .map(s -> new HighlightSegments.Segment(
                            line.offsetOf(s.start()), line.offsetOf(s.end()), s.state()))
                    .toList();
            marks.paint(expanded, text::rangeShape);
        }
    }
}
