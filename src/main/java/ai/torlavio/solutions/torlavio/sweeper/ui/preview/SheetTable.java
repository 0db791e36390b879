package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.masker.MaskPreview;

import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/** A sheet as a grid: one column per column letter, its cells masked over the shown values. */
final class SheetTable {

    private static final double ROW_HEIGHT = 28;
    /**
     * The room added to each column's measured text width, on top of the text's own width.
     */
    private static final double CELL_ROOM = 19;  // added to the measured text width

    /** The type a cell is painted in, and whose width every column is measured for — one constant, so a change to the face lands on both. */
    private static final class CellFont {
        private static final Font VALUE = Font.font("Segoe UI", 14);
    }

    private final TableView<List<String>> table = new TableView<>();
    private final LiveCells<SheetCell> cells = new LiveCells<>();
    private final int section;
    private final int columns;
    private HighlightIndex highlights;

    /** Fills the table for the {@code section}-th sheet of {@code highlights}. */
    SheetTable(MaskPreview.TableBlock sheet, int section, HighlightIndex highlights) {
        this.section = section;
        this.highlights = highlights;
        table.getStyleClass().add("preview-table");
        table.setFixedCellSize(ROW_HEIGHT);
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);  // `width` is then the width, not a weight — a table wider than the view scrolls instead of squeezing its columns
        var fit = new ColumnFit(SheetTable::measure, CELL_ROOM);
        // Set from the longest row, so a ragged sheet gets as many columns as its widest row, up
        // to the shown limit.
        columns = sheet.rows().stream().mapToInt(List::size).max().orElse(0);  // the full width, for the notice
        for (var col = 0; col < ColumnLimit.shown(columns); col++) {
            table.getColumns().add(column(col, fit.width(sheet.rows(), col)));
        }
        table.setItems(FXCollections.observableArrayList(sheet.rows()));
    }

    TableView<List<String>> node() {
        return table;
    }

    Optional<String> notice() {
        return ColumnLimit.notice(columns);
    }

    /** Paints another set of highlights over the unchanged cells, rebuilding none. */
    void recolour(HighlightIndex highlights) {
        this.highlights = highlights;
        cells.forEach(SheetCell::paint);
    }

    // a column reads its slice of each row by position: a ragged row shows an empty cell there
    private TableColumn<List<String>, String> column(int col, double width) {
        var column = new TableColumn<List<String>, String>(columnTitle(col));
        column.setSortable(false);
        column.setReorderable(false);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> {
            var value = data.getValue();
            return new SimpleStringProperty(col < value.size() ? value.get(col) : "");
        });
        // Every cell is registered, so recolour can repaint the cells that are alive without
        // rebuilding the table.
        column.setCellFactory(tc -> cells.add(new SheetCell(col)));
        return column;
    }

    private static double measure(String value) {
        var text = new Text(CellValue.shown(value));
        text.setFont(CellFont.VALUE);
        return text.getLayoutBounds().getWidth();
    }

    /** The label a spreadsheet gives a column: A … Z, AA, AB, … */
    static String columnTitle(int index) {
        var title = new StringBuilder();
        var n = index;
        do {
            title.insert(0, (char) ('A' + n % 26));
            n = n / 26 - 1;
        } while (n >= 0);
        return title.toString();
    }

    private final class SheetCell extends TableCell<List<String>, String> {

        private final int col;
        private final CellText content = new CellText(CellFont.VALUE);

        private SheetCell(int col) {
            this.col = col;
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);
            paint();
        }

        private void paint() {
            var value = getItem();
            if (isEmpty() || value == null) {
                setGraphic(null);
                return;
            }
            // Highlights are looked up by sheet, row and column, so the section passed in has to
            // match this sheet's place in the highlight index.
            content.show(value, HighlightSegments.marks(value.length(), highlights.cell(section, getIndex(), col)));
            setGraphic(content);
        }
    }
}
