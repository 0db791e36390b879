package ai.fenvavio.documents.internal.notice;

import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.NamedCode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accumulates notice counts per {@link NamedCode}; duplicate codes merge by summing.
 * {@link #toList} yields the entries as {@link MaskPlan.NoticeCount}s.
 */
public final class NoticeCounts {

    private final Map<NamedCode, Integer> counts = new LinkedHashMap<>();

    /**
     * Adds a positive count to the code's existing total; counts of zero or less are
     * ignored, and an overflowing total throws.
     */
    public void add(NamedCode code, int count) {
        // Zero and negative counts are dropped, so a code never enters the map with a zero or
        // negative total.
        if (count > 0) {
            // addExact throws ArithmeticException on overflow instead of wrapping; for example
            // Integer.MAX_VALUE plus 1 fails.
            counts.merge(code, count, Math::addExact);
        }
    }

    /**
     * Adds a list of counts.
     */
    public void addAll(List<MaskPlan.NoticeCount> list) {
        list.forEach(notice -> add(notice.code(), notice.count()));
    }

    /**
     * Adds another accumulator's counts.
     */
    public void mergeFrom(NoticeCounts other) {
        // Each entry goes through add, so overflow checks and the positive-count rule apply to
        // merged totals too.
        other.counts.forEach(this::add);
    }

    /**
     * Forgets all counts.
     */
    public void clear() {
        counts.clear();
    }

    /**
     * Returns the accumulated counts as immutable entries, in first-added order.
     */
    public List<MaskPlan.NoticeCount> toList() {
        List<MaskPlan.NoticeCount> result = new ArrayList<>();
        counts.forEach((code, count) -> result.add(new MaskPlan.NoticeCount(code, count)));
        // The returned list cannot be modified, and later adds do not change it.
        return List.copyOf(result);
    }

    @Override
    public String toString() {
        return "NoticeCounts" + counts;
    }

}
