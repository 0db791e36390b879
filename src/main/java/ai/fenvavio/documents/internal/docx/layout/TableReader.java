package ai.fenvavio.documents.internal.docx.layout;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.Units;
import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.look.Border;
import ai.fenvavio.documents.look.Colour;
import ai.fenvavio.documents.look.Tables;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;

import javax.xml.namespace.QName;

/**
 * Reads table structure and cell looks and records the grid in the model.
 *
 * <p>Every {@code w:tbl} gets a grid with the column widths of its {@code tblGrid}, every
 * {@code w:tc} a look for non-default borders, width and shading and a position in the grid -
 * spans and vertical merges resolved into a covering cell and a row span. Nested tables carry
 * their table depth.</p>
 */
public final class TableReader implements ElementHandler {

    public static final QName TABLE = WordNames.wordQName("tbl");
    public static final QName ROW = WordNames.wordQName("tr");
    public static final QName CELL = WordNames.wordQName("tc");

    private static final QName WIDTH_ATTR = WordNames.wordQName("w");
    private static final String CONTINUE_MERGE = "continue";

    /**
     * Stack of open tables; the top is the innermost and nesting depth is its stack size on push.
     */
    private final StateKey<Deque<TableState>> openTables = StateKey.of("open tables");

    /**
     * One cell of a table.
     */
    private static final class TableCell {
        private final int gridRow;
        private final int gridColumn;
        private final int startRow;
        private final List<int[]> verticalMergeRanges = new ArrayList<>();
        private int endRow;
        private int gridSpan = 1;
        private Optional<String> verticalMerge = Optional.empty();
        private OptionalInt width = OptionalInt.empty();
        private final List<Border> borders = new ArrayList<>();
        private Optional<Colour> shading = Optional.empty();

        // Vertical merge handling
        private TableCell mergeOrigin = this;
        private int rowSpan = 1;

        TableCell(int gridRow, int gridColumn, int startRow) {
            this.gridRow = gridRow;
            this.gridColumn = gridColumn;
            this.startRow = startRow;
        }
    }

    /**
     * State of one open table.
     */
    private static final class TableState {
        private final int tableIndex;
        private final int depth;
        private final int startPage;
        private final List<Integer> gridWidths = new ArrayList<>();
        private final List<TableCell> cells = new ArrayList<>();
        private TableCell currentCell;
        /**
         * Starts at -1 so the first row becomes 0; cells before any row are clamped to row 0.
         */
        private int rowIndex = -1;
        private int gridOffset;

        TableState(int tableIndex, int depth, int startPage) {
            this.tableIndex = tableIndex;
            this.depth = depth;
            this.startPage = startPage;
        }
    }

    /**
     * All cells of one table row, indexed by grid column.
     */
    private static final class RowGroup {
        private final List<TableCell> cells = new ArrayList<>();
        /**
         * Insertion-ordered: if two cells share a column, the later one wins in this map.
         */
        private final Map<Integer, TableCell> cellsByColumn = new LinkedHashMap<>();

        void add(TableCell cell) {
            cells.add(cell);
            cellsByColumn.put(cell.gridColumn, cell);
        }
    }

    private Deque<TableState> tableStack(ConversionContext context) {
        return context.getOrCreateState(openTables, ArrayDeque::new);
    }

    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        Deque<TableState> deque = tableStack(context);
        // Block count is used as the start position of cells and tables.
        int pageNumber = context.currentModel().getBlockCount();

        // Table
        if (element.qualifiedName().equals(TABLE)) {
            // The new table takes the look's next serial number, so a nested table opened before
            // its outer table closes still gets a number of its own.
            deque.push(new TableState(context.currentModel().getLookBuilder().nextSerial(), deque.size(), pageNumber));
            return;
        }

        if (deque.isEmpty()) {
            return;
        }

        // Row
        if (element.qualifiedName().equals(ROW)) {
            deque.peek().rowIndex++;
            // Each row starts at grid column 0 before gridBefore is applied.
            deque.peek().gridOffset = 0;
            return;
        }
        // Cell
        TableState currentTable = deque.peek();
        // Any element other than table or row inside an open table starts a new current cell at
        // the current grid column.
        currentTable.currentCell = new TableCell(
                Math.max(currentTable.rowIndex, 0), currentTable.gridOffset, pageNumber);
    }

    @Override
    public void afterElement(ElementInfo element, ConversionContext context) {
        TableState table = tableStack(context).peek();
        if (table == null) {
            return;
        }

        // The elements live directly below their container
        switch (element.parent().map(QName::getLocalPart).orElse("")) {
            case "tblGrid" -> cellWidth(element).ifPresent(table.gridWidths::add);
            case "trPr" -> readRowProperty(element, table, context);
            case "tcPr" -> readCellProperty(element, table.currentCell);
            case "tcBorders" -> {
                if (table.currentCell != null) {
                    BorderParser.readBorder(element).ifPresent(table.currentCell.borders::add);
                }
            }
            default -> {
            }
        }
    }

    private static void readRowProperty(ElementInfo element, TableState table, ConversionContext context) {
        String local = element.qualifiedName().getLocalPart();
        if (local.equals("gridBefore")) {
            // Skip the grid columns preceding the first real cell of the row
            table.gridOffset += BorderParser.parseInt(element.attributeValue(WordNames.valName)).orElse(0);
        } else if (local.equals("tblHeader") && BorderParser.isEnabled(element.attributeValue(WordNames.valName))) {
            context.currentModel().getLookBuilder().addHeaderRow(
                    new Tables.HeaderRow(table.tableIndex, Math.max(table.rowIndex, 0)));
        }
    }

    private static void readCellProperty(ElementInfo element, TableCell cell) {
        if (cell == null) {
            return;
        }
        // Missing property values fall back here: gridSpan below 1 becomes 1, and a vMerge without
        // a value means continue.
        switch (element.qualifiedName().getLocalPart()) {
            case "gridSpan" ->
                    // Spanning cell
                    cell.gridSpan = Math.max(1, BorderParser.parseInt(element.attributeValue(WordNames.valName)).orElse(1));
            case "vMerge" ->
                    // Vertical merge group (restart / continue)
                    cell.verticalMerge = Optional.of(element.attributeValue(WordNames.valName).orElse(CONTINUE_MERGE));
            case "tcW" -> cell.width = cellWidth(element);
            case "shd" -> cell.shading = BorderParser.readShading(element);
            default -> {
            }
        }
    }

    private static OptionalInt cellWidth(ElementInfo element) {
        Optional<String> widthType = element.attributeValue(WordNames.wordQName("type"));
        // Only widths given in dxa or with no type are kept; pct and auto widths give empty.
        return widthType.isEmpty() || widthType.get().equals("dxa")
                ? Units.scaleByFiftieths(BorderParser.parseInt(element.attributeValue(WIDTH_ATTR)))
                : OptionalInt.empty();
    }

    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        Deque<TableState> deque = tableStack(context);
        if (deque.isEmpty()) {
            return;
        }
        TableState table = deque.peek();

        // Close the current cell
        if (element.qualifiedName().equals(CELL) && table.currentCell != null) {
            table.currentCell.endRow = context.currentModel().getBlockCount();
            table.cells.add(table.currentCell);
            table.gridOffset += table.currentCell.gridSpan;
            table.currentCell = null;
            return;
        }

        if (!element.qualifiedName().equals(TABLE)) {
            return;
        }

        // The table is recorded when it closes, after all its cells are known.
        deque.pop();
        emitTable(table, context);

        // A nested table covers blocks of an open cell of its container
        if (!deque.isEmpty() && deque.peek().currentCell != null) {
            deque.peek().currentCell.verticalMergeRanges.add(
                    new int[]{table.startPage, context.currentModel().getBlockCount()});
        }
    }

    /**
     * Resolves spans and vertical merges and records the grid, the cells and their looks.
     */
    private static void emitTable(TableState table, ConversionContext context) {
        context.currentModel().getLookBuilder().addGrid(new Tables.Grid(table.tableIndex, table.gridWidths));

        // Group the cells by their table row
        TreeMap<Integer, RowGroup> rows = groupByRow(table.cells);
        // Links must be resolved before row spans are counted, since positions are taken from the
        // origin.
        linkMergedCells(rows);
        computeRowSpans(rows);

        for (TableCell cell : table.cells) {
            TableCell origin = cell.mergeOrigin;
            Tables.CellPosition position = new Tables.CellPosition(
                    origin.gridRow, origin.gridColumn, origin.rowSpan, origin.gridSpan);

            emitCellRows(cell, position, table, context);

            // Only the covering cell of a merge group carries a look
            if (origin == cell && (cell.width.isPresent() || !cell.borders.isEmpty() || cell.shading.isPresent())) {
                context.currentModel().getLookBuilder().addCellLook(new Tables.CellLook(
                        table.tableIndex, cell.gridRow, cell.gridColumn, cell.width, cell.borders, cell.shading));
            }
        }
    }

    /**
     * Records the cell position for each block of the cell that no nested table covers.
     */
    private static void emitCellRows(TableCell cell, Tables.CellPosition position, TableState table,
                                     ConversionContext context) {
        int nestedTableIndex = 0;
        // Example: a cell over blocks 3 to 9 with a nested table over [5, 8) records blocks 3, 4,
        // 8 and 9.
        for (int row = cell.startRow; row < cell.endRow; row++) {
            // Nested tables: Move forward past the tables ending before this block
            while (nestedTableIndex < cell.verticalMergeRanges.size()
                    && row >= cell.verticalMergeRanges.get(nestedTableIndex)[1]) {
                nestedTableIndex++;
            }
            boolean coveredByNestedTable = nestedTableIndex < cell.verticalMergeRanges.size()
                    && row >= cell.verticalMergeRanges.get(nestedTableIndex)[0];
            if (!coveredByNestedTable) {
                context.currentModel().getLookBuilder().addBlockCell(new Tables.BlockCell(
                        row, table.tableIndex, position, table.depth));
            }
        }
    }

    /**
     * Groups the cells by their table rows.
     */
    private static TreeMap<Integer, RowGroup> groupByRow(List<TableCell> cells) {
        TreeMap<Integer, RowGroup> rows = new TreeMap<>();
        for (TableCell cell : cells) {
            rows.computeIfAbsent(cell.gridRow, key -> new RowGroup()).add(cell);
        }
        return rows;
    }

    /**
     * Resolves the vertical merge chains: Every "continue" cell points to the cell starting its group.
     */
    private static void linkMergedCells(TreeMap<Integer, RowGroup> rows) {
        Map<Integer, TableCell> columnOrigins = new HashMap<>();
        for (RowGroup group : rows.values()) {
            for (TableCell cell : group.cells) {
                // A continue cell with no earlier origin in its column becomes its own origin.
                if (isContinueMerge(cell)) {
                    cell.mergeOrigin = columnOrigins.getOrDefault(cell.gridColumn, cell);
                }
            }
            // Only non-continue cells start a group, so later continue cells in the column link
            // back to them.
            group.cellsByColumn.forEach((column, cell) -> {
                if (!isContinueMerge(cell)) {
                    columnOrigins.put(column, cell);
                }
            });
        }
    }

    /**
     * Computes the row spans bottom-up - the count of consecutive "continue" cells below an origin.
     */
    private static void computeRowSpans(TreeMap<Integer, RowGroup> rows) {
        Map<Integer, Integer> continueBelow = new HashMap<>();
        int rowBelow = -1;
        for (Map.Entry<Integer, RowGroup> entry : rows.descendingMap().entrySet()) {
            // Counters only carry over between adjacent rows
            if (entry.getKey() + 1 != rowBelow) {
                continueBelow.clear();
            }
            for (TableCell cell : entry.getValue().cells) {
                // Cells without vMerge keep row span 1.
                if (cell.verticalMerge.isPresent()) {
                    cell.rowSpan = 1 + continueBelow.getOrDefault(cell.gridColumn, 0);
                }
            }
            // Example: continue cells in rows 2 and 3 of a column give the restart cell in row 1 a
            // row span of 3.
            continueBelow = nextRowCounts(entry.getValue(), continueBelow);
            rowBelow = entry.getKey();
        }
    }

    /**
     * Counts, per column, the consecutive "continue" cells from this row downward.
     */
    private static Map<Integer, Integer> nextRowCounts(RowGroup row, Map<Integer, Integer> below) {
        Map<Integer, Integer> counts = new HashMap<>();
        row.cellsByColumn.forEach((column, cell) -> {
            if (isContinueMerge(cell)) {
                counts.put(column, 1 + below.getOrDefault(column, 0));
            }
        });
        return counts;
    }

    private static boolean isContinueMerge(TableCell cell) {
        return cell.verticalMerge.filter(CONTINUE_MERGE::equals).isPresent();
    }
}
