/*
 * Turns a sequence of block orders into view rows: consecutive orders that are cells of one table
 * row become a single table row, and every other order becomes a body text row. The constructor
 * indexes the document's cells by order and records the widest column end of each grid. buildRows
 * then walks the orders once, collecting a group and flushing it through addGroup whenever the row
 * changes or a non-cell order appears.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.look.Tables;
import ai.fenvavio.documents.model.DocumentModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups consecutive cells of the same row into a table row whose columns are the cells' covers. An order that is not a cell
 * is a text row. {@code isSameRow} on {@link Tables.BlockCell} decides whether two cells are the same row.
 */
final class ViewRowBuilder {
    private final Map<Integer, Tables.BlockCell> rowsById;
    private final Map<Integer, Integer> rowEnds;

    ViewRowBuilder(final DocumentModel doc) {
        this.rowsById = new HashMap<>();
        this.rowEnds = new HashMap<>();
        for (final Tables.BlockCell table : doc.getLook().tables().blockCells()) {
            rowsById.put(table.order(), table);
            // Keeps the largest column plus span per grid, with a span below 1 counted as 1; a
            // cell at column 2 spanning 3 gives 5.
            rowEnds.merge(table.gridIndex(), table.spot().column() + Math.max(1, table.spot().columnSpan()), Math::max);
        }
    }

    List<ViewRow> buildRows(final List<Integer> rowIds) {
        List<ViewRow> rows = new ArrayList<>();
        List<Tables.BlockCell> group = new ArrayList<>();
        for (final int id : rowIds) {
            final Tables.BlockCell table = rowsById.get(id);
            // A cell is only compared with the group's first cell, so a cell of another row ends
            // the run even if a matching cell follows later.
            if (table != null && !group.isEmpty() && table.isSameRow(group.getFirst())) {
                group.add(table);
            } else {
                addGroup(rows, group);
                group = new ArrayList<>();
                if (table != null) {
                    group.add(table);
                } else {
                    rows.add(new ViewRow.TextRow(0, id, ViewRow.Role.BODY));
                }
            }
        }
        // Flushes the last group, since the loop only flushes when the row changes.
        addGroup(rows, group);
        return rows;
    }

    private void addGroup(final List<ViewRow> rows, final List<Tables.BlockCell> group) {
        if (group.isEmpty()) {
            return;
        }
        final Map<Integer, List<Integer>> ordersByGrid = new LinkedHashMap<>();
        final Map<Integer, Integer> extents = new HashMap<>();
        for (final Tables.BlockCell table : group) {
            final int o = table.spot().column();
            // Cells with the same start column share one span listing all their orders, and the
            // LinkedHashMap keeps spans in the order their columns first appear.
            ordersByGrid.computeIfAbsent(o, key -> new ArrayList<>()).add(table.order());
            // When several cells share a column, the width of the last one wins.
            extents.put(o, Math.max(1, table.spot().columnSpan()));
        }
        List<ViewRow.Span> spans = new ArrayList<>();
        ordersByGrid.forEach((o, orders) -> spans.add(new ViewRow.Span(o, extents.get(o), orders)));
        Tables.BlockCell primary = group.getFirst();
        // Grid, row and span come from the group's first cell, while the width is the whole grid's
        // widest end, not just this group's.
        rows.add(new ViewRow.TableRow(0, primary.gridIndex(), primary.spot().row(), primary.span(), spans, rowEnds.get(primary.gridIndex())));
    }
}
