package ai.fenvavio.documents.internal.notice;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.plan.PlanCountedCodes;
import ai.fenvavio.documents.plan.StandardNoticeCode;

import java.util.Objects;

/**
 * Holds a format's own notice counts: occurrences of codes that are neither standard
 * notice codes nor counted by the plan. Not thread-safe.
 */
public final class FormatCounter {

    private final PlanCountedCodes plan;

    private final NoticeCounts counts = new NoticeCounts();

    /**
     * Wraps the {@link PlanCountedCodes} that tells which codes the plan counts itself.
     */
    public FormatCounter(PlanCountedCodes planCounted) {
        this.plan = Objects.requireNonNull(planCounted, "planCounted");
    }

    /**
     * Counts one occurrence of a format-owned code the plan does not count. Standard
     * codes and codes the plan counts are refused.
     */
    public void count(NamedCode code) {
        Objects.requireNonNull(code, "code");
        // Standard codes and codes the plan counts are tallied elsewhere; counting them here too
        // would report the same occurrence twice.
        if (code instanceof StandardNoticeCode || plan.isCounted(code)) {
            throw new MaskingException(
                    "A format counts only codes of its own that its plan does not count");
        }
        // A null code is rejected above, before the plan is asked about it.
        counts.add(code, 1);
    }

    /**
     * Returns the counts recorded so far.
     */
    public NoticeCounts getCounts() {
        // The live accumulator is returned rather than a copy, so a later clear or count shows
        // through to the caller.
        return counts;
    }

    /**
     * Resets all recorded counts.
     */
    public void clear() {
        counts.clear();
    }

}
