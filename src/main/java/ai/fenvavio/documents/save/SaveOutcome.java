package ai.fenvavio.documents.save;

import java.util.Objects;

/**
 * Result of a save: a shown text, done, or a refusal with its reason.
 */
public sealed interface SaveOutcome {

	/** A text handed back to the caller. */
	record Shown(String text) implements SaveOutcome {
		public Shown {
			// An empty text is allowed; only null is refused.
			Objects.requireNonNull(text, "text");
		}

		/** Length, not content, in the string form. */
		@Override
		public String toString() {
			// The length counts UTF-16 code units, not characters.
			return "Shown[" + text.length() + " UTF-16 code units]";
		}
	}

	/** The save completed with nothing to show. */
	record Done() implements SaveOutcome {}

	/** Refused, with its reason. */
	record Refused(SaveRefusal reason) implements SaveOutcome {
		public Refused {
			Objects.requireNonNull(reason, "reason");
		}
	}
}
