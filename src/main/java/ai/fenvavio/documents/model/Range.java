/*
 * Half-open UTF-16 range, validated on construction, with a nested non-negative index type.
 */
package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;

/**
 * A half-open substring range in UTF-16 code units.
 */
public record Range(int start, int end) {
    public Range {
        if (start < 0 || end < start) {
            throw new MaskingException("A UTF-16 range needs 0 <= start <= end");
        }
    }

    public int length() {
        return end - start;
    }

    /**
     * Touching ranges do not overlap: 0-3 and 3-5 do not. An empty range 2-2 still overlaps 0-5.
     */
    public boolean overlaps(Range other) {
        return start < other.end && other.start < end;
    }

    public record Offset(int value) {
        public Offset {
            if (value < 0) throw new MaskingException("A UTF-16 index cannot be negative");
        }
    }
}
