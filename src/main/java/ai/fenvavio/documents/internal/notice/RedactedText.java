package ai.fenvavio.documents.internal.notice;

import ai.fenvavio.documents.internal.text.GraphemeBreaker;
import ai.fenvavio.documents.internal.text.MaskedWriter;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.Optional;

/**
 * Renders the redacted form of a block or of a range within one block. Removed parts
 * yield an empty result rather than their real text.
 */
public final class RedactedText {

    private RedactedText() {
    }

    /**
     * Returns the redacted text of one block, or {@code Optional.empty()} when the block
     * is removed per the save's metadata choice or by the plan. Each mask is widened to
     * whole graphemes.
     */
    public static Optional<String> redactedText(DocumentModel model, MaskPlan plan,
            MetadataChoice choice, int copyIndex) {
        // A masked block returns empty before any text is read, so none of its content reaches the
        // output.
        if (MetadataMasks.isMasked(model, plan, choice, copyIndex)) {
            return Optional.empty();
        }
        Block block = model.getBlock(copyIndex);
        // The block length only sizes the buffer; masking changes the output length per cluster.
        StringBuilder masked = new StringBuilder(block.length());
        createWriter(plan).appendSegments(block, plan.masksFor(copyIndex),
                new Range(0, block.length()), masked);
        return Optional.of(masked.toString());
    }

    /**
     * Returns the redacted text of a planned mask's widened range, or an empty string
     * when the mask is flagged as masked. Unlike {@link #redactedText}, the block's masks
     * are clipped to the range before writing.
     */
    public static String redactedRange(DocumentModel model, MaskPlan plan,
            MaskPlan.PlannedMask mask) {
        // A mask flagged as masked yields an empty string, not empty, unlike the block form.
        if (mask.metaData()) {
            return "";
        }
        int copyIndex = mask.address().index();
        StringBuilder masked = new StringBuilder(mask.widened().length());
        // Clipping keeps a mask that starts before the widened range from writing text that lies
        // outside it.
        createWriter(plan).appendClipped(model.getBlock(copyIndex),
                plan.masksFor(copyIndex), mask.widened(), masked);
        return masked.toString();
    }

    private static MaskedWriter createWriter(MaskPlan plan) {
        // A fresh breaker per call keeps its boundary cache from being shared, since the breaker
        // is not thread-safe.
        return new MaskedWriter(new GraphemeBreaker(), plan.maskEnd());
    }

}
