package ai.fenvavio.documents.read;

import ai.fenvavio.documents.model.ModelOption;

import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Input to a read: the bytes, the format they are declared as, the read options and a
 * cancellation check.
 */
public record ReadRequest(
		byte[] bytes,
		String declaredExtension,
		/** Options for reading the model. */
		Set<ModelOption> options,
		BooleanSupplier cancel) {

	public ReadRequest {
		// The array is kept as given, not copied.
		Objects.requireNonNull(bytes, "bytes");
		Objects.requireNonNull(declaredExtension, "format");
		// The options are copied into an unmodifiable set, and a null element is rejected.
		options = Set.copyOf(Objects.requireNonNull(options, "options"));
		Objects.requireNonNull(cancel, "cancel");
	}

	/** A request without options that never cancels. */
	public ReadRequest(byte[] bytes, String declaredExtension) {
		// Reads with no options and never cancels.
		this(bytes, declaredExtension, Set.of(), () -> false);
	}

	/** The bytes themselves stay out of the string form; only their count shows. */
	@Override
	public String toString() {
		// The declared extension does show in the string form.
		return "ReadRequest[" + declaredExtension + ", " + bytes.length + " bytes]";
	}
}
