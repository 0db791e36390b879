package ai.fenvavio.documents.read;

import ai.fenvavio.documents.model.DocumentModel;

import java.util.Objects;
import java.util.Optional;

/**
 * A reader's answer: the model on success, a named refusal otherwise.
 */
public sealed interface ReadOutcome {

	/** The decoded model. */
	record Decoded(DocumentModel model) implements ReadOutcome {
		public Decoded {
			Objects.requireNonNull(model, "model");
		}
	}

	/** The read refused, with its reason. */
	record Failed(ReadRefusal reason) implements ReadOutcome {
		public Failed {
			Objects.requireNonNull(reason, "reason");
		}
	}

	/**
	 * A present model is decoded; an empty one answers with
	 * {@link StandardReadRefusal#UNHANDLED_CONTENT}.
	 */
	static ReadOutcome outcomeOf(Optional<DocumentModel> read) {
		// The explicit type argument widens Decoded to ReadOutcome so orElseGet can return a
		// Failed.
		return read
				.<ReadOutcome>map(Decoded::new)
				.orElseGet(() -> new Failed(StandardReadRefusal.UNHANDLED_CONTENT));
	}
}
