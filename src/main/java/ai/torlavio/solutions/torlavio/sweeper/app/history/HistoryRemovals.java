package ai.torlavio.solutions.torlavio.sweeper.app.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;

/**
 * Starting removals from the project's history: clearing it or dropping one entry.
 */
public interface HistoryRemovals {

    /**
     * Deletes every entry of the project's history.
     */
    void clear();

    /**
     * Deletes one history entry.
     *
     * @param entry history entry to delete
     */
    void remove(ArchiveEntry entry);
}
