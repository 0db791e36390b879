package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import java.util.Arrays;
import java.util.OptionalDouble;
import java.util.function.IntToDoubleFunction;

/**
 * The heights the rows of one document were drawn at, and their mean as the estimate for rows not drawn yet.
 *
 * <p>A missing height is {@link Double#NaN}, never zero.
 */
final class RowHeights {

    /** One height per row, NaN where unknown. */
    private double[] heights = new double[0];

    /** The sum and count of the known heights, kept for the mean. */
    private double sum;
    /**
     * Counts the rows that are not NaN, so a height recorded again does not inflate the mean.
     */
    private int known;

    /** Drops every height. */
    void forget() {
        heights = new double[0];
        sum = 0;
        known = 0;
    }

    /** Records that {@code row} was drawn at {@code height} px; a negative row or a height that is no size is refused. */
    void drawn(int row, double height) {
        // Written as !(height >= 0) so NaN is refused along with negative heights.
        if (row < 0 || !(height >= 0) || Double.isInfinite(height)) {
            throw new IllegalArgumentException("A row's height must be a size: row " + row + ", " + height);
        }
        // The array grows to at least double, so rows added one by one take amortised constant
        // time.
        if (row >= heights.length) grow(row + 1);
        double old = heights[row];
        /* A row seen for the first time is counted; a known one only changes the sum. */
        if (Double.isNaN(old)) {
            known++;
            sum += height;
        } else sum += height - old;
        heights[row] = height;
    }

    /** The height recorded for {@code row}, or empty when it was never drawn. */
    OptionalDouble of(int row) {
        return row < 0 || row >= heights.length || Double.isNaN(heights[row]) ? OptionalDouble.empty() : OptionalDouble.of(heights[row]);
    }

    /** The height recorded for {@code row}, or {@code measure}'s answer to it, recorded. */
    double orMeasure(int row, IntToDoubleFunction measure) {
        OptionalDouble known = of(row);
        if (known.isPresent()) return known.getAsDouble();
        double measured = measure.applyAsDouble(row);
        drawn(row, measured);
        return measured;
    }

    /** The mean of the recorded heights, or empty while none is recorded. */
    OptionalDouble mean() {
        return known == 0 ? OptionalDouble.empty() : OptionalDouble.of(sum / known);
    }

    private void grow(int minimum) {
        int drawn = heights.length;
        // Example: a length of 8 asked for row 20 becomes max(21, 16) = 21.
        heights = Arrays.copyOf(heights, Math.max(minimum, drawn * 2));
        Arrays.fill(heights, drawn, heights.length, Double.NaN);
    }
}
