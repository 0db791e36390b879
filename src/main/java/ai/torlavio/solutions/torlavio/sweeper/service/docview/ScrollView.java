/*
 * Lays a document out as a flat scroll in which row positions and block indexes are the same
 * number, so lookups need no table; the block count fixes the row count and bounds indexOf.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.model.DocumentModel;

import java.util.List;
import java.util.OptionalInt;

/**
 * A layout that shows every block as one body row, in document order, with
 * no off-page groups.
 */
final class ScrollView implements ViewLayout {

    private final int pageCount;

    private final BlockOrder layout;

    ScrollView(DocumentModel document) {
        // Every block is its own row, so the row count is the block count.
        this.pageCount = document.blockCount();
        this.layout = BlockOrder.identity(document);
    }

    @Override
    public int pageCount() {
        return pageCount;
    }

    @Override
    public ViewRow rowAt(int position) {
        return new ViewRow.TextRow(0, position, ViewRow.Role.BODY);
    }

    @Override
    public OptionalInt indexOf(int blockIndex) {
        // With 5 blocks, 4 maps to itself while 5 or -1 give empty.
        return blockIndex < 0 || blockIndex >= pageCount
            ? OptionalInt.empty() : OptionalInt.of(blockIndex);
    }

    @Override
    public BlockOrder blockOrder() {
        return layout;
    }

    @Override
    public List<OffPageGroup> offPageGroups() {
        return List.of();
    }

    @Override
    public boolean hasOverflow() {
        return true;
    }
}
