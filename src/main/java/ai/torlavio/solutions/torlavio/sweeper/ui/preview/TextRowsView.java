package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.masker.MaskPreview;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

/**
 * The preview's text pages: a {@link ListView} with one {@link Integer} per line, whose {@code i}-th row shows
 * {@code lines.get(i)} as drawn by the {@link RowCell} a subclass builds.
 */
abstract class TextRowsView implements FormatView {

    final ListView<Integer> list = new ListView<>();
    final TextLines lines;
    HighlightIndex highlights;
    private final LiveCells<RowCell> cells = new LiveCells<>();

    TextRowsView(MaskPreview.TextBlock section, HighlightIndex highlights, String styleClass) {
        this.lines = new TextLines(section.body());
        this.highlights = highlights;
        list.getStyleClass().addAll("preview-text", styleClass);
        list.setItems(RowNumbers.upTo(lines.size()));
        list.setCellFactory(lv -> cells.add(newCell()));
    }

    /** This view's row, owned by the cell it is drawn in. */
    abstract RowCell newCell();

    @Override
    public Node node() {
        return list;
    }

    /** Paints another set of highlights over the unchanged cells, rebuilding none. */
    @Override
    public void recolour(HighlightIndex highlights) {
        // Set before the repaint, since paint reads the field through render and would otherwise
        // redraw the old highlights.
        this.highlights = highlights;  // installed first: each painted cell reads the live field
        cells.forEach(RowCell::paint);
    }

    void forEachCell(Consumer<RowCell> action) {
        cells.forEach(action);
    }

    /** What every one of this view's cells is: blank when empty or without an item, a row otherwise. */
    abstract class RowCell extends ListCell<Integer> {

        RowCell() {
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        abstract Node render(int index);

        @Override
        protected void updateItem(Integer value, boolean empty) {
            super.updateItem(value, empty);
            paint();
        }

        final void paint() {
            var line = getItem();
            // A recycled cell with no item is cleared, so it never keeps showing the last line it
            // drew.
            setGraphic(isEmpty() || line == null ? null : render(line));
        }
    }
}
