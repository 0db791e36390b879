package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.IntToDoubleFunction;

/**
 * The least height of the one row per sheet that is stretched so that the sheet's rows together reach the sheet's
 * height.
 */
final class SheetFill {

    /** A sheet's rows, first to last, and the row that is stretched. */
    private record Span(int first, int last, int filler) {}

    private final IntFunction<ViewRow> rows;
    private final IntSupplier rowCount;
    private final IntFunction<SheetMetrics> metrics;
    private final IntToDoubleFunction heights;

    private final Map<Integer, Span> spans = new HashMap<>();
    /**
     * Cached per sheet index together with spans; both are stale after row heights change until
     * forget is called.
     */
    private final Map<Integer, Double> heightBesideFiller = new HashMap<>();

    SheetFill(IntFunction<ViewRow> rows, IntSupplier rowCount, IntFunction<SheetMetrics> metrics, IntToDoubleFunction heights) {
        this.rows = rows;
        this.rowCount = rowCount;
        this.metrics = metrics;
        this.heights = heights;
    }

    /** Forgets the spans and heights worked out so far. */
    void forget() {
        spans.clear();
        heightBesideFiller.clear();
    }

    /** {@code row}'s least height: what its sheet's other rows leave of the sheet's height if it is the filler, else 0. */
    double leastHeight(int row) {
        ViewRow displayed = rows.apply(row);
        // Empty rows belong to no sheet and are never stretched.
        if (displayed instanceof ViewRow.EmptyRow) return 0;
        OptionalDouble bodyHeight = metrics.apply(displayed.index()).height();
        if (bodyHeight.isEmpty()) return 0;
        Span span = spans.computeIfAbsent(displayed.index(), page -> spanAround(row));
        if (row != span.filler()) return 0;
        double beside = heightBesideFiller.computeIfAbsent(displayed.index(), page -> measured(span, bodyHeight.getAsDouble()));
        // Never negative: rows that already overflow the sheet leave the filler no least height.
        return Math.max(0, bodyHeight.getAsDouble() - beside);
    }

    /** The span's rows' heights summed, the filler left out, at most {@code body}. */
    private double measured(Span span, double body) {
        double total = 0;
        // The sum stops once it reaches the sheet's height, which spares measuring the remaining
        // rows.
        for (int sheetRow = span.first(); sheetRow <= span.last() && total < body; sheetRow++) {
            if (sheetRow != span.filler()) total += heights.applyAsDouble(sheetRow);
        }
        return Math.min(total, body);
    }

    /** The run of rows on {@code anchor}'s sheet around it, and its filler. */
    private Span spanAround(int anchor) {
        int sheet = rows.apply(anchor).index();
        int first = anchor;
        while (first > 0 && onSheet(first - 1, sheet)) first--;
        int last = anchor;
        while (last + 1 < rowCount.getAsInt() && onSheet(last + 1, sheet)) last++;
        return new Span(first, last, filler(first, last));
    }

    /** The last row of the span above its foot, or the span's last row when all of it is foot. */
    private int filler(int from, int last) {
        int row = last;
        while (row >= from && trailingWhoAndWho(row, from)) row--;
        // When every row is footer or note, the last row is stretched.
        return row >= from ? row : last;
    }

    /** Whether {@code row}, past any frame rows above it, comes down to a footer or note text row. */
    private boolean trailingWhoAndWho(int row, int from) {
        int below = row;
        while (below > from && rows.apply(below) instanceof ViewRow.FrameRow) below--;
        return rows.apply(below) instanceof ViewRow.TextRow text && (text.role() == ViewRow.Role.FOOTER || text.role() == ViewRow.Role.NOTE);
    }

    private boolean onSheet(int row, int page) {
        ViewRow displayed = rows.apply(row);
        return !(displayed instanceof ViewRow.EmptyRow) && displayed.index() == page;
    }
}
