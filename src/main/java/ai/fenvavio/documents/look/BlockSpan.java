package ai.fenvavio.documents.look;

import ai.fenvavio.documents.exception.MaskingException;

/**
 * A span of blocks in the body flow.
 *
 * @param start the index of the first block the span covers, 0 or more
 * @param end   the index of the last block the span covers, at or after the first
 */
public record BlockSpan(int start, int end) {

    /**
     * Refuses a negative start and an end before the start.
     */
    public BlockSpan {
        // A span of one block has its start equal to its end, as in 4..4.
        if (start < 0 || end < start) {
            throw new MaskingException(
                "A span of blocks starts at 0 or later and ends at or after its first block");
        }
    }
}
