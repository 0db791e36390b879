package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;

/**
 * A byte span in a file, end-exclusive.
 *
 * @param start the start offset in bytes from the beginning of the file
 * @param end   the end offset in bytes, exclusive
 */
public record ByteRange(long start, long end) {

    public ByteRange {
        // Start equal to end is allowed here; addCodePoint refuses such an empty span itself.
        if (start < 0 || end < start) {
            throw new MaskingException("A byte range needs 0 <= start <= end");
        }
    }
}
