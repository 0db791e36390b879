package ai.fenvavio.documents.internal.text;

import java.util.Arrays;

/**
 * A sorted, growable array of boundary points within one text unit's span, built by
 * {@link GraphemeBreaker}. A span's start is recorded when it is the first span, lies at
 * least {@value #LONG_SPAN} units past the last point, or is itself at least that long;
 * a long span's end is recorded too. Lookups are binary searches.
 */
final class BoundaryIndex {

    /** Spans at least this long are recorded at both ends. */
    static final int LONG_SPAN = 256;

    /** Returned when no long span starts at the queried position. */
    private static final int NONE = -1;

    /** Starting capacity of the growable point array. */
    private static final int INITIAL_CAPACITY = 4;

    private int[] points = new int[INITIAL_CAPACITY];

    private int count;

    void addSpan(int start, int end) {
        boolean longRun = end - start >= LONG_SPAN;
        // Short spans are thinned out: a new start is kept only after a gap of at least LONG_SPAN,
        // so the index stays small.
        if (count == 0 || start - last() >= LONG_SPAN || longRun) {
            addPoint(start);
        }
        if (longRun) {
            addPoint(end);
        }
    }

    private int last() {
        return points[count - 1];
    }

    private void addPoint(int value) {
        // A long span's end often equals the next span's start, and this test keeps that point
        // from being stored twice.
        if (count == 0 || last() != value) {
            if (count == points.length) {
                // Doubling from a capacity of 4 keeps each append amortized constant.
                points = Arrays.copyOf(points, count * 2);
            }
            points[count++] = value;
        }
    }

    /**
     * Returns the last indexed point at or before the position.
     */
    int floorPoint(int position) {
        // When the position lies before every point this returns the first point, which is at or
        // after the position.
        return points[indexAtOrBefore(position)];
    }

    /**
     * Returns the next point when a point lies exactly at the position and the next one
     * is at least twice {@link #LONG_SPAN} away, or {@code NONE} otherwise.
     */
    int longGapAfter(int position) {
        if (count < 2) {
            return NONE;
        }
        int index = indexAtOrBefore(position);
        boolean atLongStart = points[index] == position
                && index + 1 < count
                && points[index + 1] - position >= 2 * LONG_SPAN;
        return atLongStart ? points[index + 1] : NONE;
    }

    private int indexAtOrBefore(int position) {
        int low = 0;
        int high = count - 1;
        while (low < high) {
            // Rounding up keeps low moving forward when high is low plus one, so the loop ends.
            int mid = (low + high + 1) >>> 1;
            if (points[mid] <= position) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

}
