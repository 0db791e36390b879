package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.AddressedTextPosition;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.PlanOutcome;
import ai.fenvavio.documents.plan.PlanRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lombok.experimental.UtilityClass;

/**
 * The shared core of turning masking decisions into a library plan: reading
 * decisions back to the library's addresses and building the plan with this
 * app's mask characters.
 *
 * <p>Used by the previewer and the saver.
 */
@UtilityClass
class MaskingPlans {

    /** A cancel signal that never fires. */
    final BooleanSupplier NEVER_CANCELLED = () -> false;

    /**
     * Plans the masking of the given addresses of the model.
     *
     * @param maskCharacter the saved mask character
     * @throws IllegalStateException when the library refuses the plan
     */
    MaskPlan planMasking(DocumentFacade library, DocumentModel model,
                         List<HitAddress> addresses, char maskCharacter) {
        // A plan cannot be cancelled; the only way it fails is a library refusal.
        PlanRequest request = new PlanRequest(model, addresses,
                codePointsFor(maskCharacter), NEVER_CANCELLED);
        return switch (library.planRead(request)) {
            case PlanOutcome.Planned planned -> planned.plan();
            // A refused plan becomes an unchecked exception. The previewer and the saver both let
            // it propagate.
            case PlanOutcome.Refused refused -> throw new IllegalStateException(
                    "No plan: " + refused.reason());
        };
    }

    /**
     * The mask code points: the saved mask character first, then every mask
     * symbol's first code point other than it.
     */
    List<Integer> codePointsFor(char maskCharacter) {
        // The list always starts with the saved character. The others keep their MASK_SYMBOLS
        // order. For example, with mask 'X' and symbols "X" and "*", the list is ['X', '*'].
        List<Integer> astralAfterTheMask = new ArrayList<>();
        astralAfterTheMask.add((int) maskCharacter);
        MaskingSettings.MASK_SYMBOLS.stream()
                .map(symbol -> symbol.codePointAt(0))
                .filter(code -> code != maskCharacter)
                .forEach(astralAfterTheMask::add);
        return astralAfterTheMask;
    }

    /**
     * @throws IllegalStateException for a text hit the library read without an
     *                               address
     */
    HitAddress addressOf(TextPosition position) {
        // Only addressed positions map back to the library's model. Anything else means the
        // decisions come from a read outside the library.
        if (position instanceof AddressedTextPosition addressed) {
            return addressed.getAddress();
        }
        throw new IllegalStateException(
                "A text hit of a masking library read has no address");
    }
}
