package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.service.preview.PreviewHighlight;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class HighlightSegments {

    record Segment(int start, int end, BoxState state) {

        boolean highlighted() {
            return state != null;
        }
    }

    // A highlight's start (delta +1) or end (delta -1).
    private record Edge(int offset, int delta, BoxState state) {
    }

    private HighlightSegments() {
    }

    // Splits [0, length) at every highlight edge. A segment is APPROVED where an approved highlight covers
    // it, INDETERMINATE where only other highlights do, and null where none does.
    static List<Segment> split(int length, List<PreviewHighlight> highlights) {
        // Edges of all drawn highlights, swept in offset order to count how many cover each
        // stretch.
        List<Edge> edges = new ArrayList<>();
        for (PreviewHighlight highlight : highlights) {
            // Offsets are clamped into [0, length], so highlights running past the text are cut at
            // its ends.
            int start = clamp(highlight.start(), length);
            int end = clamp(highlight.end(), length);
            // Rejected highlights and empty ranges are not drawn.
            if (highlight.state() == BoxState.REJECTED || start >= end) {
                continue;
            }
            edges.add(new Edge(start, +1, highlight.state()));
            edges.add(new Edge(end, -1, highlight.state()));
        }
        // At equal offsets ends (-1) sort before starts (+1).
        edges.sort(Comparator.comparingInt(Edge::offset).thenComparingInt(Edge::delta));

        List<Segment> segments = new ArrayList<>();
        int approved = 0;
        int indeterminate = 0;
        // Whether a highlight stayed open across the last boundary; segments of the same state are merged
        // only then, so highlights that merely touch stay separate marks.
        boolean carried = false;

        int pos = 0;
        int edge = 0;
        while (pos < length) {
            // Past the last edge the sweep runs on to the end of the text.
            int next = edge < edges.size() ? edges.get(edge).offset() : length;
            // A stretch of zero length, where edges share an offset, adds no segment.
            if (next > pos) {
                append(segments, new Segment(pos, next, stateOf(approved, indeterminate)), carried);
                pos = next;
            }

            // Ends at this offset are applied before starts.
            while (edge < edges.size() && edges.get(edge).offset() == pos && edges.get(edge).delta() < 0) {
                Edge ending = edges.get(edge++);
                approved -= ending.state() == BoxState.APPROVED ? 1 : 0;
                // Anything not APPROVED counts as indeterminate; REJECTED never gets here.
                indeterminate -= ending.state() == BoxState.APPROVED ? 0 : 1;
            }
            // Measured after ends and before starts: true only when some highlight spans this
            // offset without ending there.
            carried = approved + indeterminate > 0;
            while (edge < edges.size() && edges.get(edge).offset() == pos) {
                Edge starting = edges.get(edge++);
                approved += starting.state() == BoxState.APPROVED ? 1 : 0;
                indeterminate += starting.state() == BoxState.APPROVED ? 0 : 1;
            }
        }
        return segments;
    }

    static List<Segment> marks(int length, List<PreviewHighlight> highlights) {
        // Only highlighted segments, the ones that need painting.
        return split(length, highlights).stream().filter(Segment::highlighted).toList();
    }

    // Cuts the marks to the first shown characters and marks the ellipsis after them with the most
    // protective state among the marks it hides.
    static List<Segment> truncated(List<Segment> marks, int shown, int ellipsisLength) {
        List<Segment> result = new ArrayList<>();
        BoxState state = null;
        for (Segment segment : marks) {
            // Parts before the cut are kept, cut at the shown length.
            if (segment.start() < shown) {
                result.add(new Segment(segment.start(), Math.min(segment.end(), shown), segment.state()));
            }
            // Any mark reaching past the cut is hidden at least partly and colours the ellipsis.
            if (segment.end() > shown) {
                state = state == null ? segment.state() : state.mostProtective(segment.state());
            }
        }
        if (state != null) {
            result.add(new Segment(shown, shown + ellipsisLength, state));
        }
        return result;
    }

    private static BoxState stateOf(int approved, int indeterminate) {
        if (approved > 0) {
            return BoxState.APPROVED;
        }
        return indeterminate > 0 ? BoxState.INDETERMINATE : null;
    }

    /**
     * Unhighlighted stretches always merge; highlighted ones of the same state only when bridged.
     */
    private static void append(List<Segment> segments, Segment next, boolean bridged) {
        if (!segments.isEmpty()) {
            Segment last = segments.get(segments.size() - 1);
            if (last.state() == next.state() && (next.state() == null || bridged)) {
                segments.set(segments.size() - 1, new Segment(last.start(), next.end(), last.state()));
                return;
            }
        }
        segments.add(next);
    }

    private static int clamp(int offset, int length) {
        return Math.max(0, Math.min(offset, length));
    }
}
