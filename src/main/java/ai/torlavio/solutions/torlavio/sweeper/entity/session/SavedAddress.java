package ai.torlavio.solutions.torlavio.sweeper.entity.session;

import ai.fenvavio.documents.model.BlockId;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;

/**
 * A model hit's document identity minus the page, for session persistence.
 * Built from a {@link HitAddress} and rebuilt into one.
 */
public record SavedAddress(int block, String blockId, int start, int end, String text) {

    /**
     * The page is not copied, so the saved form follows the document block rather than a page
     * position; a null block id or range throws.
     */
    public static SavedAddress of(final HitAddress address) {
        return new SavedAddress(
                address.index(),
                address.blockId().value(),
                address.range().start(),
                address.range().end(),
                address.text());
    }

    /**
     * Rebuilds fresh BlockId and Range values from the stored primitives, so the result equals the
     * original address only by value.
     */
    public HitAddress toAddress() {
        return new HitAddress(block, new BlockId(blockId), new Range(start, end), text);
    }

    // Leaves out blockId and text.
    @Override
    public String toString() {
        // Only the block index and range are printed.
        return "SavedAddress[" + block + ", " + start + ", " + end + "]";
    }
}
