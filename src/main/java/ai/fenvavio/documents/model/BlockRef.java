package ai.fenvavio.documents.model;

/**
 * An open block at its next insertion point.
 *
 * @param ordinal the block's model ordinal
 * @param offset the block's current end, the offset the next inserted character takes
 */
public record BlockRef(int ordinal, int offset) {
}
