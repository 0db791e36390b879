package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.internal.notice.NoticeCounts;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.plan.StandardNoticeCode;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Part-level handling notices collected while a plan edits the package. */
final class PlanNotices {

  private PlanNotices() {}

  /**
   * Each removed or replaced part raises one notice: the plan's own notice for the part, else parts
   * removed or parts replaced. A notice other than the standard ones counts once per part.
   */
  static NoticeCounts build(
      final Map<String, NamedCode> notices,
      final Set<String> dropped,
      final Set<String> replaced) {
    // Sorted by part name, so the extra codes are added in a stable order.
    final Map<String, NamedCode> outcomes = new TreeMap<>();
    for (final String name : dropped) {
      outcomes.put(
          name,
          notices.getOrDefault(
              name, StandardNoticeCode.PARTS_REMOVED));
    }
    // A name that is both dropped and replaced keeps the replaced outcome, because the second loop
    // writes over the first.
    for (final String name : replaced) {
      outcomes.put(
          name,
          notices.getOrDefault(
              name, StandardNoticeCode.PARTS_REPLACED));
    }
    final NoticeCounts counts = new NoticeCounts();
    // Both standard counts are always added, even when they are zero.
    counts.add(
        StandardNoticeCode.PARTS_REMOVED,
        countNotice(outcomes, StandardNoticeCode.PARTS_REMOVED));
    counts.add(
        StandardNoticeCode.PARTS_REPLACED,
        countNotice(outcomes, StandardNoticeCode.PARTS_REPLACED));
    // A plan notice that is one of the standard codes is already counted above and is skipped
    // here.
    outcomes.values().stream()
        .filter(code -> !(code instanceof StandardNoticeCode))
        .forEach(code -> counts.add(code, 1));
    return counts;
  }

  private static int countNotice(final Map<String, NamedCode> outcomes, final NamedCode notice) {
    return (int) outcomes.values().stream().filter(notice::equals).count();
  }
}
