package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.ToDoubleFunction;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Works out a column's width from its text, between MIN_WIDTH and MAX_WIDTH, with padding added.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class ColumnFit {

    static final double MIN_WIDTH = 48;
    static final double MAX_WIDTH = 400;

    static final int MEASURED_PER_COLUMN = 40;

    private final ToDoubleFunction<String> measure;
    private final double padding;

    double width(List<List<String>> rows, int col) {
        List<String> candidates = longest(rows, col);
        // Longest strings first, so the cap is usually reached after few measurements.
        candidates.sort(Comparator.comparingInt(String::length).reversed());

        double widest = 0;
        for (String s : candidates) {
            widest = Math.max(widest, measure.applyAsDouble(s));
            // The width is capped at MAX_WIDTH; nothing measured after this can widen the column.
            if (widest + padding >= MAX_WIDTH) {
                break;
            }
        }
        // Rounded up to a whole pixel and clamped; for example a widest value of 30.2 with padding
        // 8 gives 48, and 395 gives 400.
        return Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, Math.ceil(widest + padding)));
    }

    // Only the MEASURED_PER_COLUMN longest non-empty values of the column are kept for measuring; the
    // widest value is assumed to be among them.
    private static List<String> longest(List<List<String>> rows, int col) {
        // A min-heap on length: its head is the shortest kept value, the one to drop when a longer
        // one comes.
        PriorityQueue<String> queue = new PriorityQueue<>(Comparator.comparingInt(String::length));
        for (List<String> row : rows) {
            // Rows shorter than the column count as having no value there.
            String s = col < row.size() ? row.get(col) : null;
            if (s == null || s.isEmpty()) {
                continue;
            }
            if (queue.size() < MEASURED_PER_COLUMN) {
                queue.add(s);
            } else if (s.length() > queue.peek().length()) {
                queue.poll();
                queue.add(s);
            }
        }
        return new ArrayList<>(queue);
    }
}
