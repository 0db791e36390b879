package ai.fenvavio.documents.save;

import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Input to a leftover search: the model, its plan, the saved bytes and a cancellation check.
 */
public record LeftoverRequest(DocumentModel model, MaskPlan plan, byte[] saved, BooleanSupplier cancel) {

	public LeftoverRequest {
		Objects.requireNonNull(model, "model");
		Objects.requireNonNull(plan, "plan");
		// The saved array is kept as given, not copied.
		Objects.requireNonNull(saved, "saved");
		Objects.requireNonNull(cancel, "cancel");
	}

	/** A request that never cancels. */
	public LeftoverRequest(DocumentModel model, MaskPlan plan, byte[] saved) {
		// Searches with no cancellation.
		this(model, plan, saved, () -> false);
	}

	/** The bytes stay out of the string form; only their count shows. */
	@Override
	public String toString() {
		// The model and plan are also left out of the string form.
		return "LeftoverRequest[" + saved.length + " bytes]";
	}
}
