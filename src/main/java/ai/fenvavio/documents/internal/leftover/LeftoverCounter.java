/*
 * Counts the model's blocks that still need masking outside the metadata choice and that point
 * into an entry the package reader has. Each ordinal is resolved to its block, which is checked
 * against the metadata-masked indices, the plan's masks and the part named by its first XML token,
 * and counted once.
 */
package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.internal.scan.PackageReader;
import ai.fenvavio.documents.internal.notice.MetadataMasks;
import ai.fenvavio.documents.model.Anchor;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.Position;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.BitSet;
import java.util.Optional;

/**
 * Counts the blocks that have planned masks, are not covered by the metadata
 * choice, and whose first XML position names an entry of the package.
 */
final class LeftoverCounter {

    private LeftoverCounter() {
    }

    static int countLeftovers(final DocumentModel document, final MaskPlan plan, final MetadataChoice choice,
        final PackageReader reader) {
        // An empty model returns 0 without computing the metadata masks.
        if (document.getOrdinals().isEmpty()) {
            return 0;
        }
        final BitSet metaMasked = MetadataMasks.maskedIndices(document, plan, choice);
        int count = 0;
        for (Integer i : document.getOrdinals()) {
            final Block block = document.getBlock(i);
            // A block counts only when metadata masking does not cover it, the plan has at least
            // one mask for it, and the part named by its first XML token exists in the reader.
            if (!metaMasked.get(block.getIndex()) && !plan.masksFor(block.getIndex()).isEmpty()
                && firstStringValue(block).filter(reader::hasEntry).isPresent()) {
                count++;
            }
        }
        return count;
    }

    private static Optional<String> firstStringValue(final Block block) {
        // Non-XML token positions are passed over; the first XML text or attribute position
        // supplies the part name, and a block without one yields empty and is not counted.
        return block.tokens().stream().map(Anchor::start).flatMap(p -> switch (p) {
            case Position.InXmlText t -> Optional.of(t.part()).stream();
            case Position.InXmlAttribute a -> Optional.of(a.part()).stream();
            default -> Optional.<String> empty().stream();
        }).findFirst();
    }

}
