package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;

import lombok.RequiredArgsConstructor;

/**
 * Assembles the {@link MaskPlan} one save writes. Holds no state of its own.
 */
@RequiredArgsConstructor
public class SavePlanner {

    /** The document engine. */
    private final DocumentFacade documentFacade;

    /**
     * Plans the masking of the document's approved positions with the given fill character.
     */
    public MaskPlan planSave(final DocumentModel model, final DocumentEntity document, final char fillChar) {
        // Only the document's approved positions are masked; the engine plans the rest with the
        // given fill character.
        return MaskingPlans.planMasking(documentFacade, model, MaskedFileSaver.approvedPositions(document), fillChar);
    }
}
