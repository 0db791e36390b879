package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.save.MetadataChoice;
import ai.fenvavio.documents.save.SaveRefusal;

import java.util.Objects;
import java.util.Optional;

/**
 * The result of saving a block with chosen metadata:
 * <ul>
 * <li>{@link Block} with a new preview if the save was shown;</li>
 * <li>{@link Absent} if there is nothing to paint;</li>
 * <li>{@link Refusal} if the change could not be made.</li>
 * </ul>
 */
public sealed interface SaveOutcome {
    /**
     * The preview block to paint.
     */
    record Block(PreviewBlock block) implements SaveOutcome {
        public Block {
            Objects.requireNonNull(block, "block");
        }

        public PreviewBlock getBlock() {
            return block;
        }
    }

    /**
     * Nothing to paint.
     */
    record Absent() implements SaveOutcome {

    }

    /**
     * The change wasn't made, and the reason.
     */
    record Refusal(SaveRefusal reason) implements SaveOutcome {
        public Refusal {
            Objects.requireNonNull(reason, "reason");
        }

        public SaveRefusal getReason() {
            return reason;
        }
    }

    /**
     * Saves the block at {@code blockIndex} and maps the library's result to a {@link SaveOutcome}.
     */
    static SaveOutcome fromSave(final DocumentFacade documentFacade, final DocumentModel model, final MaskPlan plan, final MetadataChoice choice,
        final int blockIndex) {
        // Each library result is mapped one to one. Only a shown save produces a block to paint.
        return switch (documentFacade.saveWithMetadata(model, plan, choice, blockIndex)) {
            case ai.fenvavio.documents.save.SaveOutcome.Shown shown -> new Block(
                PreviewBlock.build(model.getBlock(blockIndex), plan, shown.text()));
            case ai.fenvavio.documents.save.SaveOutcome.Done done -> new Absent();
            case ai.fenvavio.documents.save.SaveOutcome.Refused refused -> new Refusal(refused.reason());
        };
    }

    /**
     * The block to paint, if there is one to paint at all.
     */
    default Optional<PreviewBlock> asBlock() {
        // Both Absent and Refusal give an empty Optional, so the reason of a refusal is lost here.
        return this instanceof Block b ? Optional.of(b.block()) : Optional.empty();
    }
}
