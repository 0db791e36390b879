package ai.fenvavio.documents.internal.notice;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.BitSet;

/**
 * Answers whether a part is hidden: removed by the plan, or a metadata part under the
 * {@link MetadataChoice#REMOVE} choice. Pure read functions over the model and the plan;
 * {@link RedactedText} uses them.
 */
public final class MetadataMasks {

    private MetadataMasks() {
    }

    /**
     * Returns whether the part is removed: removed through the plan, or a metadata part
     * while the save removes metadata. Only {@link MetadataChoice#REMOVE} hides metadata
     * parts.
     */
    public static boolean isMasked(DocumentModel model, MaskPlan plan,
            MetadataChoice choice, int index) {
        // The removed-block check comes first and applies under every metadata choice.
        return plan.removedBlocks().contains(index) || isRemovable(model, index, choice);
    }

    /**
     * Returns a bit set over the model's parts with {@code true} at every part that is
     * removed, including the copies of removed metadata blocks.
     */
    public static BitSet maskedIndices(DocumentModel model, MaskPlan plan,
            MetadataChoice choice) {
        // The size is only a hint; a BitSet grows past it when an index is set beyond it.
        BitSet masked = new BitSet(model.textUnitCount());
        plan.removedBlocks().forEach(masked::set);
        // Under any other choice only the plan's removals are masked, so the metadata scan is
        // skipped.
        if (choice != MetadataChoice.REMOVE) {
            return masked;
        }
        for (Block block : model.blocks()) {
            if (isRemovable(model, block.getIndex(), choice)) {
                masked.set(block.getIndex());
                // A removed metadata block's copies hold their own part indices, and those are
                // masked as well so no copy leaks the text.
                block.getCopies().forEach(copy -> masked.set(copy.id()));
            }
        }
        return masked;
    }

    private static boolean isRemovable(DocumentModel model, int index,
            MetadataChoice choice) {
        // The choice is tested first, so the model is never queried unless metadata is being
        // removed.
        return choice == MetadataChoice.REMOVE && model.isMetadata(index);
    }

}
