/*
 * Renders pages as plain text that approximates the OCR layout. For each page it gathers box
 * annotations, optionally runs them through the anonymisation filter and drops duplicates by
 * position and word. It then estimates a line height from the median box height and groups words
 * into lines by their vertical centres. Lines are written either as flowing text or aligned to a
 * character grid, with blank lines standing in for vertical gaps. Failed pages become a one-line
 * marker, and blocks are separated by one empty line.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.FailedPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnnotationFilter;

import com.torlavio.filescanner.filescan.OcrWord;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class LayoutTextExporter {

    public enum Layout {
        FLOW,
        GRID
    }

    public record LayoutOptions(Layout layout, boolean anonymize) {
    }

    private static final int MAX_BLANK_LINES = 3;

    private static final int DEFAULT_LINE_HEIGHT = 12;

    private final AnnotationFilter anonymizer = new AnnotationFilter();

    public void write(List<PageGroup> pages, Writer writer, LayoutOptions options) throws IOException {
        // Tracks whether anything has been written yet, so separators appear only between emitted
        // blocks and never at the start.
        boolean first = true;
        for (PageGroup page : pages) {
            if (page instanceof FailedPage failedPage) {
                if (!first) {
                    writer.write(System.lineSeparator());
                }
                // Page numbers are shown 1-based, so stored page 0 is printed as "[Strona 1]".
                writer.write("%s[Strona %d] %s".formatted("⚠ ", failedPage.getPage() + 1, failedPage.describe()));
                writer.write(System.lineSeparator());
                first = false;
                continue;
            }
            List<BoxAnnotation> annotations = selectAnnotations(page, options.anonymize());
            // Pages with nothing to print are skipped without adding a separator.
            if (annotations.isEmpty()) {
                continue;
            }
            if (!first) {
                writer.write(System.lineSeparator());
            }
            first = false;
            writeBlock(annotations, options.layout(), writer);
        }
        // The writer is flushed but not closed, so closing it stays with the caller.
        writer.flush();
    }

    private void writeBlock(List<BoxAnnotation> annotations, Layout layout, Writer writer)
            throws IOException {
        double lineHeight = medianHeight(annotations);
        List<TextLine> lines = groupIntoLines(annotations, lineHeight);
        writeByLayout(lines, annotations, lineHeight, layout, writer);
    }

    private void writeByLayout(List<TextLine> lines, List<BoxAnnotation> annotations,
                               double lineHeight, Layout layout, Writer writer) throws IOException {
        if (layout == Layout.GRID) {
            writeGrid(lines, annotations, lineHeight, writer);
        } else {
            writeFlow(lines, lineHeight, writer);
        }
    }

    private List<BoxAnnotation> selectAnnotations(PageGroup page, boolean anonymize) {
        List<BoxAnnotation> raw = collectAnnotations(page);
        // When anonymising, selection is left to AnnotationFilter. Otherwise only annotations that
        // pass hasReadWord are kept.
        List<BoxAnnotation> candidates = anonymize
                ? anonymizer.filterAnnotations(page.getPage(), raw)
                : raw.stream().filter(BoxAnnotation::hasReadWord).toList();
        List<BoxAnnotation> distinct = new ArrayList<>();

        Set<String> seen = new LinkedHashSet<>();
        for (BoxAnnotation annotation : candidates) {
            // The first annotation with a given x, y and word wins, and any later one with the
            // same key is dropped, so the original order is kept.
            if (seen.add(positionKey(annotation))) {
                distinct.add(annotation);
            }
        }
        return distinct;
    }

    private List<BoxAnnotation> collectAnnotations(PageGroup page) {
        List<BoxAnnotation> all = new ArrayList<>();
        for (HitGroup hit : page.getHits()) {
            // Only box content has coordinates, so text hits are ignored here.
            if (hit.getContent() instanceof BoxHitContent content) {
                all.addAll(content.annotations());
            }
        }
        return all;
    }

    private static String positionKey(BoxAnnotation a) {
        return a.getX() + ":" + a.getY() + ":" + a.getWord();
    }

    private List<TextLine> groupIntoLines(List<BoxAnnotation> annotations, double lineHeight) {
        // Example: with a line height of 12 the tolerance is 6. Centres of 100 and 103 share a
        // line (difference 3). The running average becomes 101.5, so a centre of 110 (difference
        // 8.5) starts a new line.
        double tolerance = 0.5 * lineHeight;
        List<BoxAnnotation> sorted = new ArrayList<>(annotations);
        sorted.sort(Comparator.comparingDouble(LayoutTextExporter::centerY));

        List<TextLine> lines = new ArrayList<>();
        TextLine current = null;
        for (BoxAnnotation annotation : sorted) {
            double center = centerY(annotation);
            // Each word is compared with the running average of the current line, not with its
            // first word, so a line can drift slowly as words are added.
            if (current == null || Math.abs(center - current.averageCenter()) > tolerance) {
                current = new TextLine();
                lines.add(current);
            }
            current.add(annotation);
        }
        for (TextLine line : lines) {
            // Words are grouped in vertical order, so each line is re-sorted by x to read left to
            // right.
            line.annotations.sort(Comparator.comparingInt(OcrWord::getX));
        }
        return lines;
    }

    private void writeGap(Writer writer, TextLine previous, TextLine next, double lineHeight)
            throws IOException {
        if (previous == null) {
            return;
        }
        // Example: the previous line ends at y=100, the next starts at 130 and the line height is
        // 12. That gives round(2.5)-1 = 2 blank lines. Overlapping lines go negative and are
        // clamped to 0, and at most MAX_BLANK_LINES are written.
        int blankLines = (int) Math.round(((double) next.minY - previous.maxY) / lineHeight) - 1;
        blankLines = Math.max(0, Math.min(blankLines, MAX_BLANK_LINES));
        for (int i = 0; i < blankLines; i++) {
            writer.write(System.lineSeparator());
        }
    }

    private void writeFlow(List<TextLine> lines, double lineHeight, Writer writer) throws IOException {
        TextLine previous = null;
        for (TextLine line : lines) {
            writeGap(writer, previous, line, lineHeight);
            writer.write(trimTrailingSpaces(joinWords(line)));
            writer.write(System.lineSeparator());
            previous = line;
        }
    }

    private StringBuilder joinWords(TextLine line) {
        StringBuilder text = new StringBuilder();
        for (BoxAnnotation annotation : line.annotations) {
            String word = annotation.getWord().trim();
            if (word.isEmpty()) {
                continue;
            }
            // Words are joined with exactly one space, whatever their horizontal distance, and
            // blank words are skipped.
            if (!text.isEmpty()) {
                text.append(' ');
            }
            text.append(word);
        }
        return text;
    }

    private void writeGrid(List<TextLine> lines, List<BoxAnnotation> annotations, double lineHeight,
                           Writer writer) throws IOException {
        // One renderer is built from all of the block's annotations, so every line uses the same
        // columns.
        GridRenderer renderer = new GridRenderer(annotations, lineHeight);
        TextLine previous = null;
        for (TextLine line : lines) {
            writeGap(writer, previous, line, lineHeight);
            writer.write(trimTrailingSpaces(renderer.render(line.annotations)));
            writer.write(System.lineSeparator());
            previous = line;
        }
    }

    private double medianHeight(List<BoxAnnotation> annotations) {
        // Boxes with zero or negative height are ignored, and the upper median is taken. With no
        // valid heights the default of 12 is used.
        int[] heights = annotations.stream()
                .mapToInt(OcrWord::getH)
                .filter(h -> h > 0)
                .sorted()
                .toArray();
        if (heights.length == 0) {
            return DEFAULT_LINE_HEIGHT;
        }
        return heights[heights.length / 2];
    }

    private static double centerY(BoxAnnotation annotation) {
        return annotation.getY() + annotation.getH() / 2.0;
    }

    private static String trimTrailingSpaces(CharSequence text) {
        int end = text.length();
        // Removes only space characters, not tabs or other whitespace.
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.subSequence(0, end).toString();
    }

    /**
     * Accumulates one visual line. It keeps a running sum of centres for the average, plus the top
     * of its highest box and the bottom of its lowest box, which are used for gap sizing.
     */
    private static final class TextLine {

        final List<BoxAnnotation> annotations = new ArrayList<>();

        private double centerSum = 0;

        /**
         * The extreme sentinels are replaced on the first add. averageCenter is called only on
         * lines that already hold a word.
         */
        int minY = Integer.MAX_VALUE;

        int maxY = Integer.MIN_VALUE;

        void add(BoxAnnotation annotation) {
            annotations.add(annotation);
            centerSum += centerY(annotation);
            minY = Math.min(minY, annotation.getY());
            maxY = Math.max(maxY, annotation.getY() + annotation.getH());
        }

        double averageCenter() {
            return centerSum / annotations.size();
        }
    }
}
