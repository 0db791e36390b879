package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.model.DocumentModel;

import java.util.Arrays;

/**
 * The drawing order of the document blocks together with its inverse, so the position of a
 * block is looked up directly.
 */
public final class BlockOrder {

    private static final int NO_INDEX = -1;

    private final int size;
    /** Drawn blocks by position; {@code null} = every block drawn, in place. */
    private final int[] order;
    /** Position by block index, only when {@link #order} is present. */
    private final int[] positions;

    private BlockOrder(final int size, final int[] order, final int[] positions) {
        this.size = size;
        this.order = order;
        this.positions = positions;
    }

    public BlockOrder(final int[] sourceOrder, final int blockCount) {
        // The order is cloned, so later changes to the caller's array do not affect it.
        this(sourceOrder.length, sourceOrder.clone(), new int[blockCount]);
        Arrays.fill(positions, NO_INDEX);
        for (int position = 0; position < order.length; position++) {
            // A block listed twice is refused, which keeps positions an exact inverse of order.
            if (positions[order[position]] != NO_INDEX) {
                throw new IllegalArgumentException("A block is drawn once");
            }
            positions[order[position]] = position;
        }
    }

    /** Every block drawn, in place. */
    public static BlockOrder identity(final DocumentModel model) {
        // With no arrays the order is the identity: position and block index are the same number.
        return new BlockOrder(model.blockCount(), null, null);
    }

    public int getSize() {
        return size;
    }

    public int orderAt(final int position) {
        return order == null ? position : order[position];
    }

    public boolean isDrawn(final int block) {
        // A negative block index is not caught by either test.
        return order == null ? block < size : block < positions.length && positions[block] != NO_INDEX;
    }

    public int positionOf(final int block) {
        if (!isDrawn(block)) {
            throw new IllegalArgumentException("The block is not drawn");
        }
        // Throws for an undrawn block, so isBefore fails when either anchor is off the flow.
        return order == null ? block : positions[block];
    }

    /** TRUE when {@code a} comes no later than {@code b}: by drawn position first, offset second. */
    public boolean isBefore(final Anchor a, final Anchor b) {
        final int positionA = positionOf(a.blockIndex());
        final int positionB = positionOf(b.blockIndex());
        // Equal offsets in one block count as before, so isBefore(a, a) is TRUE.
        return positionA != positionB ? positionA < positionB : a.offset() <= b.offset();
    }
}
