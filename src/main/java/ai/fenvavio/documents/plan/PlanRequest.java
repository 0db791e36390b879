package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Input to plan assembly: the model, the approved addresses, the mask characters and a
 * cancellation check.
 */
public record PlanRequest(
		DocumentModel model,
		/** The approved addresses. */
		List<HitAddress> approved,
		/** The characters to mask with. */
		List<Integer> maskCharacters,
		BooleanSupplier cancel) {

	public PlanRequest {
		Objects.requireNonNull(model, "model");
		// Both lists are copied into unmodifiable lists, so later changes by the caller do not
		// reach the request; a null element is also rejected here.
		List<HitAddress> addresses = List.copyOf(Objects.requireNonNull(approved, "approved"));
		List<Integer> masks = List.copyOf(Objects.requireNonNull(maskCharacters, "maskCharacters"));
		Objects.requireNonNull(cancel, "cancel");
		approved = addresses;
		maskCharacters = masks;
	}

	/** A request that never cancels. */
	public PlanRequest(DocumentModel model, List<HitAddress> approved, List<Integer> maskCharacters) {
		// The supplier always answers false, so planning runs to the end.
		this(model, approved, maskCharacters, () -> false);
	}

	/** Only the number of addresses shows. */
	@Override
	public String toString() {
		// The addresses themselves stay out of the string form.
		return "PlanRequest[" + approved.size() + " addresses]";
	}
}
