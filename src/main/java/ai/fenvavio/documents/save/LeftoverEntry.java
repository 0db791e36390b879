package ai.fenvavio.documents.save;

import java.util.Objects;
import java.util.Optional;

/**
 * One leftover run found in saved output, with where it lives.
 */
public record LeftoverEntry(
		/** The part the run lives in. */
		String part,
		/** The element the run lives in, if any. */
		Optional<String> element,
		/** The attribute the run sits in, if any. */
		Optional<String> attribute,
		/** The run itself. */
		String value) {

	public LeftoverEntry {
		// An element or attribute that is absent is an empty Optional, never null.
		Objects.requireNonNull(part, "part");
		Objects.requireNonNull(element, "element");
		Objects.requireNonNull(attribute, "attribute");
		Objects.requireNonNull(value, "value");
	}

	/** The value stays out of the string form; only its length shows. */
	@Override
	public String toString() {
		// The part, element and attribute are also left out of the string form.
		return "Leftover[" + value.length() + " characters]";
	}
}
