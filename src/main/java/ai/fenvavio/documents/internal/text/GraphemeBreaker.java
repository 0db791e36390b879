package ai.fenvavio.documents.internal.text;

import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.TextSegment;

import java.text.BreakIterator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds grapheme-cluster boundaries with the JDK's character {@link BreakIterator} while
 * keeping the segmented windows bounded. A position between two break-safe characters
 * (see {@link #isBreakSafe}) that is not inside a CR LF pair is taken as a boundary, so
 * the iterator only segments a window of limited size; long spans without such
 * boundaries are indexed once per text unit in a cached {@link BoundaryIndex}. Not
 * thread-safe.
 */
public final class GraphemeBreaker {

    /** Extra characters added to the first segmentation window beyond the limit. */
    private static final int MIN_WINDOW = 128;

    /** Cap on the first segmentation window, in characters; it still doubles when needed. */
    private static final int MAX_WINDOW = 4096;

    /** Start of the combining diacritical marks; characters below it are break-safe. */
    private static final int COMBINING_MARKS_START = 0x0300;

    /** First character of the Greek and Coptic block. */
    private static final char GREEK_START = 0x0370;

    /** First Cyrillic combining mark. */
    private static final char CYRILLIC_START = 0x0483;

    /** Last Cyrillic combining mark. */
    private static final char CYRILLIC_GAP_END = 0x0489;

    /** Last character of the Cyrillic Supplement block. */
    private static final char CYRILLIC_SUPPLEMENT_END = 0x052f;

    /** First character of the CJK Extension A block. */
    private static final char CJK_EXT_A_START = 0x3400;

    /** Last character of the CJK Extension A block. */
    private static final char CJK_EXT_A_END = 0x4dbf;

    /** First character of the CJK Unified Ideographs block. */
    private static final char CJK_START = 0x4e00;

    /** Last character of the CJK Unified Ideographs block. */
    private static final char CJK_END = 0x9fff;

    private final BreakIterator graphemes =
            BreakIterator.getCharacterInstance(Locale.ROOT);

    private final Map<Long, BoundaryIndex> indexCache = new HashMap<>();

    private final BoundaryIndex emptyIndex = new BoundaryIndex();

    /**
     * Receives one cluster-aligned span of the range being walked.
     */
    @FunctionalInterface
    public interface SpanVisitor {

        /**
         * Receives one span with its absolute offsets in the text.
         */
        void visit(int start, int end);

    }

    /**
     * Widens a span at both ends to whole clusters: the start snaps through
     * {@link #graphemeStart} and the end extends to the end of its cluster.
     */
    public Range alignSpan(TextSegment text, Range span) {
        int start = graphemeStart(text, span.start());
        // The array lets the lambda write the result, since locals captured by a lambda must be
        // effectively final.
        int[] end = {span.end()};
        // Only the last cluster touched by the span is walked to find where it ends.
        visitSpans(text, graphemeStart(text, span.end() - 1), span.end(),
                (segmentStart, segmentEnd) -> end[0] = segmentEnd);
        // If no cluster is visited, the end stays at span.end().
        return new Range(start, Math.max(end[0], span.end()));
    }

    /**
     * Returns the start of the grapheme cluster containing the offset: the offset itself
     * on a boundary, otherwise its cluster's start.
     */
    public int graphemeStart(TextSegment text, int offset) {
        int safeStart = safeStart(text, offset, text.rangeOf(new Range.Offset(offset)));
        if (safeStart == offset) {
            return offset;
        }
        int[] start = {offset};
        // Walking to offset + 1 guarantees the cluster that contains the offset is visited.
        visitSpans(text, safeStart, offset + 1, (segmentStart, segmentEnd) -> {
            if (segmentEnd > offset && segmentStart <= offset) {
                start[0] = segmentStart;
            }
        });
        return start[0];
    }

    /**
     * Walks the cluster-aligned spans of {@code [start, end)}, clipped to the text unit
     * holding {@code start}: indexed long spans are visited whole, the rest is cut by the
     * break iterator. {@code start} is expected at a cluster start.
     */
    public void visitSpans(TextSegment text, int start, int end, SpanVisitor visitor) {
        Range space = text.rangeOf(new Range.Offset(start));
        // Only an index already built is used here; the walk never builds one, since building one
        // runs visitSpans itself.
        BoundaryIndex index = indexCache.getOrDefault(key(text, space), emptyIndex);
        // Visiting stops at the limit, but windows may read up to the unit's end so that the last
        // cluster is found correctly.
        ScanState state = new ScanState(text, Math.min(end, space.end()), space.end(),
                index, visitor);
        for (int position = start; position < state.limit();) {
            int longEnd = index.longGapAfter(position);
            // A long indexed gap is visited as one span, which keeps the iterator off very long
            // break-free text.
            if (longEnd > position) {
                visitor.visit(position, longEnd);
                position = longEnd;
            } else {
                position = nextBreak(position, state);
            }
        }
    }

    /** Cache key of a text unit: the text's id and the unit's start. */
    private static long key(TextSegment text, Range range) {
        // The id fills the high 32 bits and the unit start the low bits; a negative start would
        // spread its sign into the id bits.
        return (long) text.id() << 32 | range.start();
    }

    /**
     * Segments a window starting at a cluster start, visits its clusters up to the limit
     * and returns the offset where the walk stops. The window doubles until the iterator
     * finds a break inside it or the window ends on a boundary.
     */
    private int nextBreak(int start, ScanState state) {
        // The window covers the remaining span plus MIN_WINDOW, so the cluster at the limit is
        // seen whole, but at most MAX_WINDOW; for example a remaining 100 gives 228.
        int window = Math.min(state.limit() - start + MIN_WINDOW, MAX_WINDOW);
        while (true) {
            int end = clampEnd(start, window, state);

            graphemes.setText(state.text().substring(new Range(start, end)));

            int firstBreak = graphemes.next();
            // Without a break inside the window and with an end that is not a known boundary, the
            // first cluster may run past the end, so the window doubles.
            boolean endOnBoundary = end == state.end() || isBoundary(state.text(), end);

            if (start + firstBreak < end || endOnBoundary) {
                return emitBreaks(new Boundary(start, end, endOnBoundary), firstBreak, state);
            }

            window *= 2;
        }
    }

    /** Returns the window's end, moved past a low surrogate it would otherwise split off. */
    private static int clampEnd(int start, int window, ScanState state) {
        int end = Math.min(state.end(), start + window);
        boolean safeEnd = end < state.end()
                && Character.isHighSurrogate(state.text().charAt(end - 1));
        // This extends one character past a trailing high surrogate so that a surrogate pair is
        // never split.
        return safeEnd ? end + 1 : end;
    }

    /**
     * Visits the clusters found in the window until the limit; a cluster running to the
     * window's end is left unvisited unless that end is a boundary.
     */
    private int emitBreaks(Boundary boundary, int firstBreak, ScanState state) {
        int start = boundary.start();
        int nextBreak = firstBreak;
        int breakPoint = start;
        while (nextBreak != BreakIterator.DONE) {
            int absoluteNext = start + nextBreak;
            // The last cluster in a window whose end is not a boundary may continue past the
            // window, so it is left for the next window.
            boolean windowEnd = absoluteNext == boundary.stop() && !boundary.atBoundary();
            if (breakPoint >= state.limit() || windowEnd) {
                return breakPoint;
            }
            state.visitor().visit(breakPoint, absoluteNext);
            breakPoint = absoluteNext;
            nextBreak = graphemes.next();
        }
        return breakPoint;
    }

    /**
     * Returns a position at or before {@code start} that is a cluster start: the nearest
     * boundary found by a bounded backward search, or for long units the index's floor
     * point when that search finds none.
     */
    private int safeStart(TextSegment text, int start, Range space) {
        if (start == space.start()) {
            return start;
        }
        // For units shorter than 512 the backward search may run to the unit's start; longer units
        // search at most LONG_SPAN characters back.
        int floor = (space.length() < 2 * BoundaryIndex.LONG_SPAN)
                ? space.start() : Math.max(space.start(), start - BoundaryIndex.LONG_SPAN);

        int position = start;
        while (position > floor && !isBoundary(text, position)) {
            position--;
        }

        if (space.length() < 2 * BoundaryIndex.LONG_SPAN
                || position == space.start() || isBoundary(text, position)) {
            return position;
        }

        return indexFor(text, space).floorPoint(start);
    }

    /**
     * Returns the boundary index of a text unit, built once by a {@link #visitSpans}
     * walk over the whole unit and cached.
     */
    private BoundaryIndex indexFor(TextSegment text, Range space) {
        long key = key(text, space);
        BoundaryIndex cached = indexCache.get(key);
        if (cached != null) {
            return cached;
        }
        BoundaryIndex built = new BoundaryIndex();
        visitSpans(text, space.start(), space.end(), built::addSpan);
        indexCache.put(key, built);
        return built;
    }

    /**
     * Returns whether the position is a boundary without segmenting: the text's ends
     * are, and so is any position between two break-safe characters other than CR LF.
     */
    private static boolean isBoundary(TextSegment text, int position) {
        // Positions at or beyond the ends are treated as boundaries.
        if (position <= 0 || position >= text.length()) {
            return true;
        }
        char before = text.charAt(position - 1);
        char after = text.charAt(position);
        return isBreakSafe(before) && isBreakSafe(after)
                && (before != '\r' || after != '\n');
    }

    /**
     * Characters taken as safe to break beside: everything below the combining marks,
     * Greek and Cyrillic outside the Cyrillic combining marks, and the CJK ideograph
     * blocks.
     */
    private static boolean isBreakSafe(char c) {
        // Surrogates are not break-safe, so a position beside one is always left to the iterator.
        return c < COMBINING_MARKS_START
                || (c >= GREEK_START && c < CYRILLIC_START)
                || (c > CYRILLIC_GAP_END && c <= CYRILLIC_SUPPLEMENT_END)
                || (c >= CJK_EXT_A_START && c <= CJK_EXT_A_END)
                || (c >= CJK_START && c <= CJK_END);
    }

    /** Per-call state of one {@link #visitSpans} walk. */
    private record ScanState(TextSegment text, int limit, int end, BoundaryIndex index,
            SpanVisitor visitor) {

    }

    /** A segmented window and whether its end is a boundary. */
    private record Boundary(int start, int stop, boolean atBoundary) {

    }

}
