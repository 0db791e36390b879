package ai.fenvavio.documents.plan;

import java.util.Objects;

/**
 * Result of plan assembly: either a plan or a refusal.
 */
public sealed interface PlanOutcome {

	/** Refused; no plan exists. */
	record Refused(PlanRefusal reason) implements PlanOutcome {
		public Refused {
			// A refusal always carries its reason.
			Objects.requireNonNull(reason, "reason");
		}
	}

	/** The assembled plan. */
	record Planned(MaskPlan plan) implements PlanOutcome {
		public Planned {
			// A Planned outcome always holds a plan.
			Objects.requireNonNull(plan, "plan");
		}
	}
}
