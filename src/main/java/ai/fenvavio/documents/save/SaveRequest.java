package ai.fenvavio.documents.save;

import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Input to a save: the model, its source bytes, the plan, the metadata choice, the target
 * path and a cancellation check.
 */
public record SaveRequest(
		DocumentModel model,
		byte[] source,
		MaskPlan plan,
		MetadataChoice metadata,
		Path target,
		BooleanSupplier cancel) {

	public SaveRequest {
		Objects.requireNonNull(model, "model");
		// The source array is kept as given, not copied.
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(plan, "plan");
		// The exception message names this field "choice".
		Objects.requireNonNull(metadata, "choice");
		Objects.requireNonNull(target, "target");
		Objects.requireNonNull(cancel, "cancel");
	}

	/** A request that never cancels. */
	public SaveRequest(DocumentModel model, byte[] source, MaskPlan plan, MetadataChoice metadata,
			Path target) {
		// Saves with no cancellation.
		this(model, source, plan, metadata, target, () -> false);
	}

	/** Source bytes and target path stay out of the string form. */
	@Override
	public String toString() {
		// The model and plan are also left out of the string form.
		return "SaveRequest[" + source.length + " bytes, " + metadata + "]";
	}
}
