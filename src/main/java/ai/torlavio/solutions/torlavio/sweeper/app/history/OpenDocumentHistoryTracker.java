package ai.torlavio.solutions.torlavio.sweeper.app.history;

import java.io.File;
import java.util.Objects;
import java.util.Set;

/**
 * Which history entry the open document's capture received, and whether that entry has since
 * been removed. Only the last captured document is remembered.
 */
public final class OpenDocumentHistoryTracker {

    /**
     * Guarded by this object's monitor; the three fields change together.
     */
    private File document;
    private String fileId;
    private boolean left;

    /**
     * Remembers the entry {@code document} was archived under.
     */
    public synchronized void inHistory(File document, String fileId) {
        this.document = document;
        this.fileId = fileId;
        // A new capture resets left, so an earlier removal no longer counts against the newly
        // archived document.
        left = false;
    }

    /**
     * Notices the removal of those entries. Identifiers naming nothing change nothing.
     */
    public synchronized void entriesRemoved(Set<String> removedFileIds) {
        if (fileId != null && removedFileIds.contains(fileId)) {
            left = true;
        }
    }

    /**
     * Whether {@code loaded} is the document whose entry has already left the history.
     */
    public synchronized boolean leftHistory(File loaded) {
        // Compared with File.equals, which compares path names and does not resolve them, so two
        // spellings of one path do not match.
        return left && loaded != null && Objects.equals(document, loaded);
    }
}
