package ai.torlavio.solutions.torlavio.sweeper.viewmodel.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;

import java.util.List;

/**
 * What applying new history caps leads to, decided as data: nothing, a busy
 * notice, or a deletion of the entries the new caps evict.
 */
public sealed interface HistoryDeletion permits HistoryDeletion.Deletion, HistoryDeletion.Busy, HistoryDeletion.Idle {

    /** Shown when caps are applied while a deletion is still running. */
    String IN_PROGRESS_TEXT =
        "Trwa usuwanie z historii — poczekaj, aż się skończy, i zastosuj ponownie.";

    /** Applying would delete these entries. */
    record Deletion(HistoryCapsDecision.Allowed allowed, List<ArchiveEntry> entries)
        implements HistoryDeletion {}

    /** Applying would refuse, the caps are unchanged, or nothing would be evicted. */
    record Idle() implements HistoryDeletion {}

    /** Eviction is already running; the deletion must not be double-driven. */
    record Busy(String message) implements HistoryDeletion {}

    /** Asks the store for the entries a cap reduction actually evicts — empty when nothing would be deleted. */
    @FunctionalInterface
    interface EntryLister {

        List<ArchiveEntry> of(int maxEntries, long maxBytes);
    }

    /**
     * The whole verdict for one apply, given what apply decided, the caps
     * the store has now, whether eviction is already running, and the
     * store's answer.
     *
     * @param decision   what apply read off the card
     * @param current    the store's current entry cap
     * @param currentMax the store's current byte cap
     * @param inProgress whether eviction is already running
     * @param lister     the store's answer, evaluated only when a deletion would run
     */
    static HistoryDeletion plan(
        HistoryCapsDecision decision,
        int current,
        long currentMax,
        boolean inProgress,
        EntryLister lister
    ) {
        // Only an allowed decision whose caps really differ goes further; a refusal or unchanged
        // caps fall through to Idle.
        if (decision instanceof HistoryCapsDecision.Allowed allowed && allowed.differs(current, currentMax)) {
            // The busy check comes before the lister call, so the store is never asked while an
            // eviction is still running.
            if (inProgress) {
                return new Busy(IN_PROGRESS_TEXT);
            }
            // The lister receives the new caps in bytes, not megabytes.
            List<ArchiveEntry> evicted = lister.of(allowed.entries(), allowed.bytes());
            // Lowered caps that evict nothing yield Idle, so no deletion runs with an empty list.
            return evicted.isEmpty()
                ? new Idle()
                : new Deletion(allowed, evicted);
        }
        return new Idle();
    }
}
