package ai.torlavio.solutions.torlavio.sweeper.viewmodel.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;

import java.util.List;
import java.util.function.Supplier;

/**
 * What the "Pokaż wszystkie…" dialog shows, decided as data: nothing when
 * history is off or blocked, a busy notice while an eviction runs, else the
 * saved entries.
 */
public sealed interface Listing permits Listing.Empty, Listing.Entries, Listing.Blocked {

    /** The manager grid's rows: every saved file. */
    record Entries(List<ArchiveEntry> entries) implements Listing {}

    /** Nothing to show: history off, blocked or empty. */
    record Empty() implements Listing {}

    /** The listing is stopped mid-deletion. */
    record Blocked(String message) implements Listing {}

    /**
     * @param enabled      whether history is on
     * @param blocked      whether the listing is blocked
     * @param inProgress   whether eviction is running
     * @param freshEntries the store's current answer, read only when nothing blocks
     */
    static Listing decide(boolean enabled, boolean blocked, boolean inProgress, Supplier<List<ArchiveEntry>> freshEntries) {
        // When history is off or blocked, nothing is shown and the store is never read.
        if (!enabled || blocked) {
            return new Empty();
        }
        // A running eviction is checked before the read, so the dialog shows the busy text rather
        // than a list still being cut down.
        if (inProgress) {
            return new Blocked(HistoryDeletion.IN_PROGRESS_TEXT);
        }
        // The supplier is read only at this point; an empty answer yields Empty, not an empty
        // grid.
        List<ArchiveEntry> entries = freshEntries.get();
        return entries.isEmpty()
            ? new Empty()
            : new Entries(entries);
    }
}
