/*
 * Lays out one line of OCR words as fixed-width text, so words keep roughly their horizontal
 * positions. The metrics are computed once from every annotation in a page block: left edge,
 * median character width and column count. Because all lines rendered with the same renderer share
 * that grid, they line up.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;

import com.torlavio.filescanner.filescan.OcrWord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class GridRenderer {

    /**
     * Caps the grid width, so very wide pages or tiny character widths cannot produce unbounded
     * padding.
     */
    private static final int MAX_COLUMNS = 200;

    private final GridMetrics metrics;

    GridRenderer(List<BoxAnnotation> annotations, double lineHeight) {
        this.metrics = computeMetrics(annotations, lineHeight);
    }

    String render(List<BoxAnnotation> annotations) {
        StringBuilder line = new StringBuilder();
        for (BoxAnnotation annotation : annotations) {
            String word = annotation.getWord().trim();
            if (word.isEmpty()) {
                continue;
            }
            placeText(line, word, metrics.column(annotation));
        }
        return line.toString();
    }

    private static void placeText(StringBuilder line, String word, int column) {
        // A word whose column is already covered gets one separating space, so it never runs into
        // the previous word. The target column is therefore a minimum position, not an exact one.
        if (!line.isEmpty() && column <= line.length()) {
            line.append(' ');
        }
        while (line.length() < column) {
            line.append(' ');
        }
        line.append(word);
    }

    private static GridMetrics computeMetrics(List<BoxAnnotation> annotations, double lineHeight) {
        double charWidth = medianCharWidth(annotations, lineHeight);
        int startX = annotations.stream().mapToInt(OcrWord::getX).min().orElse(0);
        int endX = annotations.stream().mapToInt(a -> a.getX() + a.getW()).max().orElse(startX);
        // Example: words spanning x=100 to x=500 with a character width of 8 give round(400/8)+1 =
        // 51 columns.
        int columns = Math.min(MAX_COLUMNS,
                (int) Math.round((endX - startX) / charWidth) + 1);
        return new GridMetrics(startX, charWidth, columns);
    }

    private static double medianCharWidth(List<BoxAnnotation> annotations, double lineHeight) {
        List<Double> widths = new ArrayList<>();
        for (BoxAnnotation annotation : annotations) {
            String word = annotation.getWord().trim();
            // Width per character is the box width divided by the trimmed word length. Blank words
            // give 0 and are ignored.
            double width = word.isEmpty() ? 0 : annotation.getW() / (double) word.length();
            if (width > 0) {
                widths.add(width);
            }
        }
        if (widths.isEmpty()) {
            // With no usable widths, half the line height is used, floored at 1 so later divisions
            // never divide by zero.
            return Math.max(1, lineHeight * 0.5);
        }
        widths.sort(Comparator.naturalOrder());
        // Takes the upper median: for widths 6, 7, 9 and 10 the index is 2, giving 9.
        return Math.max(1, widths.get(widths.size() / 2));
    }

    private record GridMetrics(int originX, double charWidth, int columnCount) {

        int column(BoxAnnotation annotation) {
            // Example: origin 100 and character width 8 put a word at x=180 in column 10. Results
            // are clamped to the range from 0 to columnCount.
            return Math.max(0, Math.min((int) Math.round((annotation.getX() - originX) / charWidth), columnCount));
        }
    }
}
