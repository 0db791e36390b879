package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.ModelBuilder;

import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.IntStream;

/// Finds blocks of given kinds in a model being built.
public final class ItemBlocks {

    private ItemBlocks() {
    }

    /// The first block at or after an index that is of one of the given kinds. Fails while a
    /// block at or after that index is still open.
    public static OptionalInt firstBlockOfKind(ModelBuilder builder, int start, Set<BlockKind> kinds) {
        // An open block before `start` is allowed; only one at or after `start` throws.
        if (builder.currentBlock().filter((final ai.fenvavio.documents.model.BlockRef currentBlock) ->
            currentBlock.ordinal() >= start
        ).isPresent())
            throw new MaskingException("An item's first block was sought while one of its blocks was open");

        int blockCount = builder.getBlockCount();

        // A start at or past the block count gives empty. Indexes are scanned upwards, so the
        // lowest match wins.
        return IntStream.range(start, blockCount)
            .filter((index) -> kinds.contains(builder.getBlockKind(index)))
            .findFirst();
    }
}
