package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Mapping between positions in a field's instruction and its argument spans. */
final class ArgumentPlaces {
    private final List<Range> spans;
    private final int[] offsets;

    /** Creates the places from the spans in order of position, joined by single spaces. */
    ArgumentPlaces(List<Range> spans) {
        this.spans = spans;
        // Offsets are where each span starts once the spans are joined with one space, so spans of
        // lengths 3 and 5 start at 0 and 4.
        offsets = new int[spans.size()];
        int i = 0;
        for (int index = 0; index < offsets.length; index++) {
            offsets[index] = i;
            i += spans.get(index).length() + " ".length();
        }
    }

    /** Maps every argument span inside the instruction range onto concatenation ranges. */
    List<Range> spansWithin(Range range) {
        List list = new ArrayList();
        // Spans ending at or before the range start cannot overlap it, so the scan starts after
        // them.
        for (int index = firstSpanEndingAfter(range.start()); index < spans.size(); index++) {
            Range span = spans.get(index);
            // Spans are sorted by start, so no later span can reach into the range.
            if (span.start() >= range.end()) {
                break;
            }
            int max = Math.max(range.start(), span.start());
            int min = Math.min(range.end(), span.end());
            // An empty intersection, such as a span that only touches the range, adds nothing.
            if (max < min) {
                // For a span at 10 with offset 4, an instruction position of 12 maps to 6.
                int shift = offsets[index] - span.start();
                list.add(new Range(shift + max, shift + min));
            }
        }
        return list;
    }

    /** Maps an instruction range onto concatenation coordinates, only if one argument span holds it entirely. */
    Optional<Range> translate(Range range) {
        for (int i = 0; i < spans.size(); i++) {
            Range span = spans.get(i);
            // A range crossing two spans or a joining space maps to nothing.
            if (span.start() <= range.start() && range.end() <= span.end()) {
                int start = offsets[i] + range.start() - span.start();
                return Optional.of(new Range(start, start + range.length()));
            }
        }
        return Optional.empty();
    }

    /** Binary search for the first span ending after the position; spans are sorted and do not overlap, so their ends are sorted too. */
    private int firstSpanEndingAfter(int position) {
        int low = 0;
        int size = spans.size();
        while (low < size) {
            // The addition binds tighter than the shift, so this computes the midpoint without
            // overflowing int.
            int mid = low + size >>> 1;
            if (spans.get(mid).end() <= position) {
                low = mid + 1;
                continue;
            }
            size = mid;
        }
        return low;
    }

    /** Shows the argument count only. */
    @Override
    public String toString() { return "ArgumentPlaces[" + spans.size() + " arguments]"; }
}
