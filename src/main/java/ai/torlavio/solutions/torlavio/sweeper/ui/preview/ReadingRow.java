package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import java.util.List;

import javafx.beans.value.ObservableDoubleValue;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/** One paragraph of the reading view: a wrapping {@link TextFlow} over a layer of highlight marks, sized to the column's width. */
final class ReadingRow extends Region {

    private static final int TAB_SIZE = 4;  // a tab's width in spaces
    // extra space between wrapped lines
    private static final double LINE_SPACING = 1.0;

    private final Text text = new Text();
    private final TextFlow flow = new TextFlow(text);
    private final MarkLayer marks = new MarkLayer();
    private final ObservableDoubleValue columnWidth;
    private List<HighlightSegments.Segment> segments = List.of();
    /**
     * Kept apart from the column width so that layoutChildren can tell when a rewrap has made the
     * painted marks stale.
     */
    private double paintedWidth = -1;  // the text width the marks were last painted for; -1 for none
    private boolean marksStale;

    ReadingRow(ObservableDoubleValue columnWidth) {
        this.columnWidth = columnWidth;
        getStyleClass().add("preview-reading-row");
        flow.setTabSize(TAB_SIZE);
        flow.setLineSpacing(LINE_SPACING);
        getChildren().addAll(marks, flow);
    }

    /**
     * When neither the text nor the highlights change this does nothing, so a cell re-rendered for
     * the same line keeps its marks and triggers no layout.
     */
    void show(String line, List<HighlightSegments.Segment> highlighted) {
        if (line.equals(text.getText()) && highlighted.equals(segments)) {
            return;
        }
        if (!line.equals(text.getText())) {
            text.setText(line);
            marks.clear();  // positioned against the old text: hidden until the next layout, which knows the new one's ranges
            paintedWidth = -1;
        }
        // Marks are never painted here, only at the next layout, because a range shape is only
        // right once the flow has wrapped at its final width.
        segments = highlighted;
        marksStale = true;
        requestLayout();
    }

    @Override
    protected double computePrefWidth(double forHeight) {  // always the column's width
        return columnWidth.get();
    }

    @Override
    protected double computeMinWidth(double forHeight) {
        return computePrefWidth(forHeight);
    }

    @Override
    protected double computeMaxWidth(double forHeight) {
        return computePrefWidth(forHeight);
    }

    @Override
    protected double computePrefHeight(double forWidth) {  // the height of the text wrapped to the column
        // The flow is measured at the row's own text width, not at forWidth, because the row's
        // width is pinned to the column.
        return snappedTopInset() + flow.prefHeight(textWidth()) + snappedBottomInset();
    }

    @Override
    protected double computeMinHeight(double forWidth) {
        return computePrefHeight(forWidth);
    }

    @Override
    protected void layoutChildren() {
        var width = textWidth();
        flow.resizeRelocate(snappedLeftInset(), snappedTopInset(), width, flow.prefHeight(width));
        marks.relocate(flow.getLayoutX(), flow.getLayoutY());
        if (width != paintedWidth) {  // a new width rewraps the text, so the marks drawn against the old wrap are dropped
            paintedWidth = width;
            marks.clear();
            marksStale = true;
        }
        if (marksStale) {
            marksStale = false;
            flow.layout();  // lay the flow out first, so its range shapes match the current wrap
            marks.paint(segments, flow::rangeShape);
        }
    }

    private double textWidth() {
        // Never below 1, so a list narrower than the insets still gives the flow a positive width
        // to wrap to.
        return Math.max(1, columnWidth.get() - snappedLeftInset() - snappedRightInset());
    }
}
