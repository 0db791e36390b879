package ai.fenvavio.documents.model;

import java.util.Objects;

/**
 * The address of a hit: the ordinal of the block the hit was found in, that block's
 * id, the hit's range in UTF-16 units and the hit text.
 *
 * @param index   the block's ordinal, the lookup for {@code getBlock}
 * @param blockId the block's id
 * @param range   the hit span in that block's UTF-16 units
 * @param text    the hit text as it stood when the address was taken
 */
public record HitAddress(int index, BlockId blockId, Range range, String text) {

    public HitAddress {
        Objects.requireNonNull(blockId, "blockId");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(text, "text");
    }

    /**
     * The address of a range in a block: ordinal, id and text taken from the block
     * itself, so the pair stays true together.
     * @param block the block
     * @param range the range within it
     * @return the address
     */
    public static HitAddress of(Block block, Range range) {
        // Ordinal, id and text all come from the same block, so they cannot disagree with each
        // other.
        return new HitAddress(block.getIndex(), block.getBlockId(), range, block.substring(range));
    }

    @Override
    public String toString() {
        // The text and block id are left out of the string; only the ordinal and range show.
        return "HitAddress[" + index + ", " + range.start() + ", " + range.end() + "]";
    }
}
