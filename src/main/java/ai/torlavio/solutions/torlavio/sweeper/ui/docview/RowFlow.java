package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.LongSupplier;

import javafx.scene.control.ListCell;
import javafx.scene.control.skin.VirtualFlow;

import lombok.extern.slf4j.Slf4j;

/**
 * The document list's flow. A row that is not on screen is answered by one recycled stand-in sized to the row's
 * known or {@linkplain #estimate estimated} height instead of a built cell, and scrolling moves by the measured
 * heights held in {@link RowHeights}.
 *
 * <p>With fixed-height rows ({@linkplain #fixedHeightRows}) everything is left to {@code VirtualFlow}.
 */
@Slf4j
final class RowFlow extends VirtualFlow<ListCell<ViewRow>> {

    /** Half: of a pixel for placings, of the viewport for one scroll part. */
    private static final double HALF_PIXEL = 0.5;

    /** The most one scroll moves, in viewports. */
    private static final double ONE_SCREEN = 1;

    /** Cells one scroll step may build before stand-ins answer instead. */
    private static final long BUILD_BUDGET = 25;

    /** How many times the mean a row far below the cells is estimated at. */
    private static final double ESTIMATE_BEYOND_END = 2;

    /** Placings tried before a step gives up. */
    private static final int PLACING_TRIES = 2;

    /** How far short of a part a move may fall and still count as made. */
    private static final double PIXEL_TOLERANCE = HALF_PIXEL;

    /** The position up to which JavaFX may scroll by itself, less a slack. */
    private static final double NEAR_THE_END = 0.95;
    /**
     * Subtracted from NEAR_THE_END so a scroll that JavaFX is left to do stops before 0.94 of the
     * position, where it would start measuring towards the end itself.
     */
    private static final double NEAR_THE_END_MARGIN = 0.01;

    /** How far a cell may stand off its neighbour's edge before it is moved. */
    private static final double SNAP_TOLERANCE = ONE_SCREEN;

    /** Within how many screens of cells from the end a row may be in the last screen. */
    private static final int SCREENS_FROM_END = 2;

    /** Marks that no scroll step is being spent. */
    private static final long NO_STEP = -1L;

    /**
     * Shared with the skin's caller; the flow records into it and reads its mean, so forgetting it
     * elsewhere drops every estimate here too.
     */
    private final RowHeights heights;
    /**
     * A running count of cells built, read at a step's start and again while it is spent to hold
     * the step to BUILD_BUDGET.
     */
    private final LongSupplier rowsDrawn;

    /** What answers for a row with no cell: one recycled stand-in, never a cell per row. */
    private final ListCell<ViewRow> standIn = new ListCell<>();

    /** The rows drawn when the step began, or {@link #NO_STEP} while none is being spent. */
    private long stepBegan = NO_STEP;
    /**
     * True only while super.layoutChildren runs, so the listener and the scroll overrides do not
     * start a placing from inside a layout pass.
     */
    private boolean laying;

    RowFlow(RowHeights heights, LongSupplier rowsDrawn) {
        this.heights = heights;
        this.rowsDrawn = rowsDrawn;
        /* Dragging the thumb to the bar's end lays the end out too. */
        getVbar().valueProperty().addListener((observable, was, now) -> {
            // Runs only outside a step and a layout, since showTheEnd itself moves the bar and
            // would otherwise call itself again.
            if (now.doubleValue() >= getVbar().getMax() && stepBegan == NO_STEP && !laying) showTheEnd();
        });
    }

    /** After scrolling to the last row, shows the document's end. */
    @Override
    public void scrollTo(int index) {
        super.scrollTo(index);
        // The extra layout lets the cells scrollTo placed be read before the end is judged;
        // skipped for fixed heights, where VirtualFlow already ends flush.
        if (index == getCellCount() - 1 && stepBegan == NO_STEP && !laying && !fixedHeightRows() && getVbar().isVisible()) {
            layout();
            showTheEnd();
        }
    }

    /** A row in the last screen is shown by showing the end rather than by scrolling it to the top. */
    @Override
    public void scrollToTop(int index) {
        // Every other case keeps the stock behaviour: inside a step or a layout, with no cells,
        // with no bar, or for a row far from the end.
        if (fixedHeightRows() || stepBegan != NO_STEP || laying || getCells().isEmpty() || !getVbar().isVisible() || !inTheLastScreen(index)) {
            super.scrollToTop(index);
            return;
        }
        showTheEnd();
        /* Scrolled on only if the row is still not shown from its top. */
        ListCell<ViewRow> visibleCell = getVisibleCell(index);
        // A cell more than half a pixel above the top still has its top cut off, so the stock
        // scroll runs as well.
        if (visibleCell == null || visibleCell.getLayoutY() < -HALF_PIXEL) super.scrollToTop(index);
    }

    /**
     * Whether the rows from {@code row} to the end leave a blank under them when {@code row} stands at the top, judged by
     * the known heights and the mean for the rest.
     */
    private boolean inTheLastScreen(int row) {
        OptionalDouble mean = heights.mean();
        /* The count is tested first so that rows far from the end need no walk. */
        if (mean.isEmpty() || getCellCount() - row > SCREENS_FROM_END * getCells().size()) return false;
        RowStack stack = new RowStack(r -> heights.of(r).orElse(mean.getAsDouble()), getCellCount(), getViewportLength());
        return stack.blankUnder(row, 0).isPresent();
    }

    /** Places the view at the document's end, unless it shows already or there is nothing to scroll. */
    private void showTheEnd() {
        if (fixedHeightRows() || getCells().isEmpty() || !getVbar().isVisible() || theEndShows()) return;
        // Marks a step so that getCell and scrollPixels, reached again through place, keep to the
        // step rules instead of starting their own.
        stepBegan = rowsDrawn.getAsLong();
        try {
            RowStack.Place end = measured().theEnd(0);
            place(end.row(), end.top());
        } finally {
            stepBegan = NO_STEP;
        }
    }

    @Override
    public ListCell<ViewRow> getCell(int index) {
        if (fixedHeightRows() || index < 0 || index >= getCellCount() || getVisibleCell(index) != null) return super.getCell(index);
        OptionalDouble known = heights.of(index);
        /* A known height, or a row that may not be built now, is answered by the stand-in. */
        if (known.isPresent() || !mayBuild(index)) {
            standIn.resize(getWidth(), known.orElseGet(() -> estimate(index)));
            return standIn;
        }
        ListCell<ViewRow> cell = super.getCell(index);
        // Only a cell really built here gives a height worth keeping.
        heights.drawn(index, cell.getLayoutBounds().getHeight());
        return cell;
    }

    /**
     * The flag is cleared in finally so an exception in layout cannot leave scrolling blocked.
     */
    @Override
    protected void layoutChildren() {
        laying = true;
        try {
            super.layoutChildren();
        } finally {
            laying = false;
        }
        /* The laid-out cells' heights are kept. */
        if (!fixedHeightRows()) for (ListCell<ViewRow> cell : getCells()) if (cell.getIndex() >= 0 && !cell.isEmpty()) heights.drawn(cell.getIndex(), cell.getHeight());
    }

    /**
     * Scrolls by the recorded heights in parts of at most half a viewport and returns the pixels
     * really moved, which may be less than delta at either end of the document.
     */
    @Override
    public double scrollPixels(double delta) {
        if (!Double.isFinite(delta)) {
            log.warn("A scroll by {} pixels was asked for; the document view stays where it is.", delta);
            return 0;
        }
        // Below two pixels of viewport a part would be under one pixel, so the stock scroll is
        // used.
        double maxStep = HALF_PIXEL * getViewportLength();
        if (fixedHeightRows() || maxStep < ONE_SCREEN || getCells().isEmpty() || !getVbar().isVisible() || stepBegan != NO_STEP) {
            return super.scrollPixels(delta);
        }
        stepBegan = rowsDrawn.getAsLong();
        try {
            // The cell JavaFX just added at the edge is first closed against its neighbour,
            // because the move reads positions from the cells.
            placeTheCellJavaFxAdded(delta);
            /* At most one screen, moved in parts of at most half a screen. */
            double remaining = Math.copySign(Math.min(Math.abs(delta), ONE_SCREEN * getViewportLength()), delta);
            double moved = 0;
            while (remaining != 0) {
                double part = Math.copySign(Math.min(Math.abs(remaining), maxStep), remaining);
                double partMoved = movePart(part);
                moved += partMoved;
                remaining -= part;
                /* A part that fell short means the edge of the document was reached. */
                if (Math.abs(partMoved) < Math.abs(part) - PIXEL_TOLERANCE) return moved;
            }
            return moved;
        } finally {
            stepBegan = NO_STEP;
        }
    }

    /**
     * Moves the cell at the edge being scrolled towards flush against its neighbour: the first above the second when
     * scrolling up, the last below the one before it otherwise.
     */
    private void placeTheCellJavaFxAdded(double delta) {
        List<ListCell<ViewRow>> cells = getCells();
        if (cells.size() >= 2 && delta < 0) {
            ListCell<ViewRow> first = cells.getFirst();
            // The first cell is placed so it ends at the second cell's top; the last is placed so
            // it starts at the bottom of the cell before it.
            putAt(first, cells.get(1).getLayoutY() - first.getLayoutBounds().getHeight());
        } else if (cells.size() >= 2) {
            ListCell<ViewRow> penultimate = cells.get(cells.size() - 2);
            putAt(cells.getLast(), penultimate.getLayoutY() + penultimate.getLayoutBounds().getHeight());
        }
    }

    /** Moves {@code cell} to {@code y} unless it stands within the tolerance of it already. */
    private void putAt(ListCell<ViewRow> cell, double y) {
        // The position is snapped so the cell lands on a whole device pixel.
        if (Math.abs(cell.getLayoutY() - y) > SNAP_TOLERANCE) cell.setLayoutY(snapSpaceY(y));
    }

    /**
     * Whether a cell may be built for {@code row}: never for the screenful right below the cells, always for the row
     * right above them, and otherwise outside a step or while the step is under its budget.
     */
    private boolean mayBuild(int row) {
        // With no cells there is nothing to be placed against, so building is always allowed.
        if (getCells().isEmpty()) return true;
        int first = getCells().getFirst().getIndex();
        int last = getCells().getLast().getIndex();
        // Rows in the screenful below are left unbuilt because during an end placing they would be
        // built and then thrown away.
        if (row > last && row <= last + getCells().size()) return false;
        // The row right above is always built, as scrolling up puts it at the top next.
        return row == first - 1 || stepBegan == NO_STEP || rowsDrawn.getAsLong() - stepBegan < BUILD_BUDGET;
    }

    /**
     * A row's height before it is known: the mean of the known ones, twice that for rows more than a screenful of cells
     * below the last cell, and the whole viewport while none is known.
     */
    private double estimate(int row) {
        OptionalDouble mean = heights.mean();
        // Never less than one pixel, so an estimate is never zero.
        if (mean.isEmpty()) return Math.max(ONE_SCREEN, getViewportLength());
        // Rows far below get twice the mean, so the bar's end is estimated generously rather than
        // too short.
        boolean beyond = !getCells().isEmpty() && row > getCells().getLast().getIndex() + getCells().size();
        return beyond ? mean.getAsDouble() * ESTIMATE_BEYOND_END : mean.getAsDouble();
    }

    /**
     * Moves the view by {@code part} pixels (positive: down) by the measured heights, and reports how far it really
     * went.
     */
    private double movePart(double part) {
        Optional<RowStack.Place> destination = part > 0 ? topAfterMovingDown(part) : topAfterMovingUp(-part);
        if (destination.isEmpty()) return 0;
        RowStack.Place place = destination.get();
        // A place reached only in part counts as a move shortened by shortBy.
        double partMoved = Math.copySign(Math.abs(part) - place.shortBy(), part);
        // JavaFX's own scroll is tried first; where it misses the place, the row is placed
        // directly.
        if (!movedByJavaFx(partMoved, place)) place(place.row(), place.top());
        ListCell<ViewRow> cell = getVisibleCell(place.row());
        /* Corrected by where the row's cell really stands. */
        return cell == null ? partMoved : partMoved + place.top() - cell.getLayoutY();
    }

    /**
     * Lets JavaFX scroll by {@code partMoved} where the place is reached in full and the move stays short of the end;
     * true if the row then stands at the place.
     */
    private boolean movedByJavaFx(double partMoved, RowStack.Place place) {
        // A place that is short of its move is near an edge, which is left to place.
        if (place.shortBy() > 0 || !beforeJavaFxMeasuresToTheEnd(partMoved)) return false;
        double asked = super.scrollPixels(partMoved);
        // The layout makes the cells' positions current before standsAt reads them.
        layout();
        return Math.abs(asked - partMoved) <= PIXEL_TOLERANCE && standsAt(place.row(), place.top());
    }

    /** Whether the position after moving {@code partMoved} pixels stays below the end's band. */
    private boolean beforeJavaFxMeasuresToTheEnd(double partMoved) {
        double visible = getVbar().getVisibleAmount();
        // Visible amounts of 0 or 1 would divide by zero or mean nothing to scroll, so JavaFX is
        // not used.
        if (!(visible > 0 && visible < 1)) return false;
        /* Position per pixel moved. */
        double axisPerPosition = visible / (getViewportLength() * (1 - visible));
        return getPosition() + partMoved * axisPerPosition < NEAR_THE_END - NEAR_THE_END_MARGIN;
    }

    /** Where the view stands after moving {@code part} pixels down, or empty at the end. */
    private Optional<RowStack.Place> topAfterMovingDown(double part) {
        // No move is possible once the last row ends at the foot.
        if (lastRowAtTheFoot()) return Optional.empty();
        for (ListCell<ViewRow> cell : getCells()) {
            if (cell.getIndex() < 0 || cell.isEmpty()) continue;
            /* The first cell still shown after the move is the anchor. */
            if (!(cell.getLayoutY() + cell.getHeight() - part > 0)) continue;
            // The anchor's new top is negative when the row is partly above the viewport; the
            // distance it fell short is 0.
            RowStack.Place anchored = new RowStack.Place(cell.getIndex(), cell.getLayoutY() - part, 0);
            return Optional.of(atTheEndWherePast(anchored));
        }
        return Optional.empty();
    }

    /** {@code past}, or the end where the cells are near it and {@code past} would leave a blank under the last row. */
    private RowStack.Place atTheEndWherePast(RowStack.Place past) {
        // The stack is checked only within a screenful of cells of the end, because the check
        // measures every remaining row.
        boolean nearEnd = getCellCount() - 1 - getCells().getLast().getIndex() <= getCells().size();
        if (!nearEnd) return past;
        RowStack.Place stow = measured().orTheEnd(past);
        // Returns the instance that was passed in when the end is not needed, so the caller keeps
        // the same object.
        return stow == past ? past : stow;
    }

    /** The rows at their measured heights, measuring those not known yet. */
    private RowStack measured() {
        return new RowStack(this::heightMeasured, getCellCount(), getViewportLength());
    }

    /** Where the view stands after moving {@code distance} pixels up, or empty at the top. */
    private Optional<RowStack.Place> topAfterMovingUp(double distance) {
        ListCell<ViewRow> top = getCells().getFirst();
        // Stops at the first row once its top is within half a pixel of the viewport's top.
        if (top.getIndex() == 0 && top.getLayoutY() >= -HALF_PIXEL) return Optional.empty();
        return Optional.of(measured().up(top.getIndex(), top.getLayoutY(), distance));
    }

    /**
     * Places the view so that {@code row}'s cell stands at {@code y} (negative: above the top), trying
     * {@link #PLACING_TRIES} times and stopping early where the last row reaches the foot.
     */
    private void place(int row, double y) {
        /* The row above is measured first. */
        if (row > 0) heightMeasured(row - 1);
        for (int tried = 0; tried < PLACING_TRIES; tried++) {
            super.scrollToTop(row);
            layout();
            if (lastRowAtTheFoot()) return;
            // On a miss the row is placed at the top again on the next try.
            if (!standsAt(row, 0)) continue;
            // A negative y is reached by scrolling the cell up by that distance once the row is at
            // the top.
            if (-y >= HALF_PIXEL && !movedInto(-y)) continue;
            if (standsAt(row, y) || lastRowAtTheFoot()) return;
        }
        layout();
        log.warn("A scroll step left row {} elsewhere than {} px from the view's top after two placings.", row, y);
    }

    /** Scrolls by {@code offset}; false if it fell short before the end. */
    private boolean movedInto(double offset) {
        // A short move counts as made when the position is already at its end.
        double scrolled = Math.abs(super.scrollPixels(offset) - offset);
        if (scrolled > HALF_PIXEL && getPosition() < 1) return false;
        layout();
        return true;
    }

    /** Whether {@code row}'s cell is shown and stands at {@code y}. */
    private boolean standsAt(int row, double y) {
        ListCell<ViewRow> cell = getVisibleCell(row);
        return cell != null && Math.abs(cell.getLayoutY() - y) <= HALF_PIXEL;
    }

    /** Whether the last row's cell ends at the viewport's foot. */
    private boolean lastRowAtTheFoot() {
        ListCell<ViewRow> last = getCells().isEmpty() ? null : getCells().getLast();
        return last != null && last.getIndex() == getCellCount() - 1
                && Math.abs(last.getLayoutY() + last.getHeight() - getViewportLength()) <= HALF_PIXEL;
    }

    /** Whether the end shows: the last row at the foot, and the first cell not below the top. */
    private boolean theEndShows() {
        return lastRowAtTheFoot() && getCells().getFirst().getLayoutY() <= HALF_PIXEL;
    }

    /** Whether the list has a fixed cell size. */
    private boolean fixedHeightRows() {
        // Any positive fixed cell size leaves all work to VirtualFlow.
        return getFixedCellSize() > 0;
    }

    /** A row's height, measured and kept where it is not known yet. */
    private double heightMeasured(int row) {
        return heights.orMeasure(row, this::measure);
    }

    /** Measures a row through a cell, which is released again unless it is shown. */
    private double measure(int row) {
        ListCell<ViewRow> cell = super.getCell(row);
        double height = cell.getLayoutBounds().getHeight();
        // A cell that is not shown is given index -1 so that it is not kept as that row's cell.
        if (getVisibleCell(row) != cell) cell.updateIndex(-1);
        return height;
    }

    /**
     * The length of the area the rows are shown in: the flow's height, less the horizontal scroll
     * bar while it shows.
     */
    private double getViewportLength() {
        var hbar = getHbar();
        return Math.max(0, getHeight() - (hbar != null && hbar.isVisible() ? hbar.getHeight() : 0));
    }
}
