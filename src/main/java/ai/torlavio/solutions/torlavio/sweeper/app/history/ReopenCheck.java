package ai.torlavio.solutions.torlavio.sweeper.app.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;

import java.io.IOException;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The last check of an opening from history: that the picked entry is still kept.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ReopenCheck {

    /**
     * Passes while {@code history} holds an entry with {@code picked}'s file id.
     *
     * @throws GoneFromHistory when no entry in {@code history} has {@code picked}'s file id
     */
    public static void requireStillKept(List<ArchiveEntry> history, ArchiveEntry picked) throws IOException {
        // Only file ids are compared; a kept entry with the same id counts even if its other
        // fields changed.
        if (history.stream().noneMatch(kept -> kept.fileId().equals(picked.fileId()))) {
            throw new GoneFromHistory(picked);
        }
    }

    /**
     * The picked entry left the history; the message names its file.
     */
    public static final class GoneFromHistory extends IOException {
        /**
         * Private, so only requireStillKept creates it; callers can catch this subtype apart from
         * other IOExceptions.
         */
        private GoneFromHistory(ArchiveEntry picked) {
            super("dokument " + picked.fileName() + " nie jest już w historii");
        }
    }
}
