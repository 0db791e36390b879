package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import java.util.Objects;
import java.util.OptionalDouble;
import java.util.function.IntToDoubleFunction;

/**
 * The rows stacked at the given heights in a viewport of the given length, and where a view over them stands.
 */
record RowStack(IntToDoubleFunction height, int rows, double viewport) {

    RowStack {
        Objects.requireNonNull(height, "height");
        // Every method reads the last row, so a stack with no rows is refused.
        if (rows < 1) throw new IllegalArgumentException("A stack of rows needs a row, not " + rows);
    }

    /** The row at the viewport's top, its top edge (zero or above the viewport: negative), and how far a move fell short. */
    record Place(int row, double top, double shortBy) {}

    /** The place at which the last row ends at the viewport's foot, or the first row stands at the top when all fit. */
    Place theEnd(double shortBy) {
        double below = 0;
        int row = rows - 1;
        while (row > 0 && below + height.applyAsDouble(row) < viewport) below += height.applyAsDouble(row--);
        // Example: a 600 px viewport with the last rows at 200, 200 and 300 puts the 300 row at
        // top -100.
        return new Place(row, Math.min(0, viewport - below - height.applyAsDouble(row)), shortBy);
    }

    /** {@code place}, or the end where {@code place} would leave a blank under the last row, short by that blank. */
    Place orTheEnd(Place place) {
        OptionalDouble blank = blankUnder(place.row(), place.top());
        return blank.isPresent() ? theEnd(blank.getAsDouble()) : place;
    }

    /** The blank under the last row when {@code row} stands at {@code top}, or empty when the rows fill the viewport. */
    OptionalDouble blankUnder(int row, double top) {
        double bottom = top;
        for (int r = row; r < rows; r++) {
            bottom += height.applyAsDouble(r);
            // Stops early once the viewport is full, so rows far below are never asked for their
            // heights.
            if (bottom >= viewport) return OptionalDouble.empty();
        }
        return OptionalDouble.of(viewport - bottom);
    }

    /** The place after moving {@code distance} pixels up from {@code row} at {@code top}; {@code shortBy} is what lay past the first row. */
    Place up(int row, double top, double distance) {
        double offset = top + distance;
        int r = row;
        while (offset > 0 && r > 0) offset -= height.applyAsDouble(--r);
        return new Place(r, Math.min(0, offset), Math.max(0, offset));
    }
}
