package ai.fenvavio.documents.internal.text;

import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.TextSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes masked text: inside a masked segment every non-blank grapheme cluster becomes
 * one mask code point, while blank clusters are kept. Uses a {@link GraphemeBreaker}
 * and is therefore not thread-safe.
 */
public final class MaskedWriter {

    private final GraphemeBreaker segmenter;

    private final int maskCodePoint;

    /**
     * Masks with the given code point, finding clusters with {@code segmenter}.
     */
    public MaskedWriter(GraphemeBreaker segmenter, int maskCodePoint) {
        this.segmenter = segmenter;
        this.maskCodePoint = maskCodePoint;
    }

    /**
     * Returns whether a span holds only whitespace or space characters, code point by
     * code point. A dangling surrogate is never whitespace.
     */
    public static boolean isBlank(TextSegment segment, int start, int end) {
        int position = start;
        while (position < end) {
            int codePoint = codePointAt(segment, position, end);
            // Both checks are used because isWhitespace leaves out no-break spaces and isSpaceChar
            // leaves out control whitespace such as tab.
            if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint)) {
                return false;
            }
            position += Character.charCount(codePoint);
        }
        return true;
    }

    private static int codePointAt(TextSegment segment, int position, int end) {
        char c = segment.charAt(position);
        // A high surrogate with its low surrogate beyond end counts on its own, so it is not
        // blank.
        if (Character.isHighSurrogate(c) && position + 1 < end
                && Character.isLowSurrogate(segment.charAt(position + 1))) {
            return Character.toCodePoint(c, segment.charAt(position + 1));
        }
        return c;
    }

    /**
     * Writes the range, masking the parts covered by the sorted, disjoint segments and
     * copying the rest verbatim. A segment starting before the range is walked from the
     * grapheme start of the range's start.
     */
    public void appendSegments(TextSegment segment, List<Range> segments, Range range,
            StringBuilder output) {
        int start = range.start();
        // The search skips segments that end at or before the range start.
        for (int index = firstEndingAfter(segments, range.start());
                index < segments.size(); index++) {
            Range masked = segments.get(index);
            if (masked.start() >= range.end()) {
                break;
            }
            output.append(segment.substring(new Range(start,
                    Math.max(masked.start(), range.start()))));
            appendSpan(segment, masked, range, output);
            // A segment running past the range is cut at its end, so the tail copy below is then
            // empty.
            start = Math.min(masked.end(), range.end());
        }
        output.append(segment.substring(new Range(start, range.end())));
    }

    /**
     * Like {@link #appendSegments}, but first clips the start of every segment that
     * overlaps the range to the range's start.
     */
    public void appendClipped(TextSegment segment, List<Range> segments, Range range,
            StringBuilder output) {
        List<Range> clipped = new ArrayList<>();
        for (int index = firstEndingAfter(segments, range.start());
                index < segments.size(); index++) {
            Range masked = segments.get(index);
            if (masked.start() >= range.end()) {
                break;
            }
            // Only the start is clipped; appendSpan limits the end to the range.
            clipped.add(new Range(Math.max(masked.start(), range.start()), masked.end()));
        }
        appendSegments(segment, clipped, range, output);
    }

    /**
     * Returns the index of the first segment that ends after the offset — a binary
     * search, since the segments are ordered and disjoint — or {@code segments.size()}
     * when none does.
     */
    public static int firstEndingAfter(List<Range> segments, int offset) {
        int low = 0;
        int high = segments.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (segments.get(middle).end() <= offset) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private void appendSpan(TextSegment segment, Range masked, Range range,
            StringBuilder output) {
        int walkStart = masked.start() >= range.start()
                ? masked.start() : segmenter.graphemeStart(segment, range.start());
        int walkEnd = Math.min(masked.end(), range.end());

        segmenter.visitSpans(segment, walkStart, walkEnd, (start, end) -> {
            if (isBlank(segment, start, end)) {
                // Blank clusters are kept, clipped to the range, so the layout survives masking.
                output.append(segment.substring(new Range(
                        Math.max(start, range.start()),
                        Math.min(end, range.end()))));
            } else if (start >= range.start()) {
                output.appendCodePoint(maskCodePoint);
            }
        });
    }

}
