package ai.fenvavio.documents.save;

import ai.fenvavio.documents.model.SilentExitCounts;
import ai.fenvavio.documents.plan.MaskPlan;

import java.util.List;
import java.util.Objects;

/**
 * What a save hands back: its counts and notices, or a refusal.
 */
public sealed interface SaveResult {

	/** A completed save: its silent-exit counts and notices. */
	record Completed(SilentExitCounts silentExits, List<MaskPlan.NoticeCount> notices)
			implements SaveResult {
		public Completed(SilentExitCounts silentExits, List<MaskPlan.NoticeCount> notices) {
			// Both are null-checked; the notices are copied into an unmodifiable list before being
			// stored.
			Objects.requireNonNull(silentExits, "silentExits");
			this.notices = List.copyOf(Objects.requireNonNull(notices, "notices"));
			this.silentExits = silentExits;
		}
	}

	/** The save refused, with its reason. */
	record Failed(SaveRefusal reason) implements SaveResult {
		public Failed {
			// A failed save always names its reason.
			Objects.requireNonNull(reason, "reason");
		}
	}
}
