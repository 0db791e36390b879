package ai.fenvavio.documents.save;

import java.util.List;
import java.util.Objects;

/**
 * A leftover search's answer: the found runs, copied, or a refusal.
 */
public sealed interface LeftoverOutcome {

	/** The runs found; empty means none were found. */
	record Found(List<LeftoverEntry> leftovers) implements LeftoverOutcome {
		public Found(List<LeftoverEntry> leftovers) {
			// Copying rejects null entries and keeps later caller changes out of the result.
			this.leftovers = List.copyOf(Objects.requireNonNull(leftovers, "leftovers"));
		}

		/** Counts only; the runs themselves stay out of the string form. */
		@Override
		public String toString() {
			return "Found[" + leftovers.size() + " leftovers]";
		}
	}

	/** Nothing was searched; the refusal names why. */
	record Refused(LeftoverRefusal reason) implements LeftoverOutcome {
		public Refused {
			// A refusal means no search ran, which is different from a Found that is empty.
			Objects.requireNonNull(reason, "reason");
		}
	}
}
