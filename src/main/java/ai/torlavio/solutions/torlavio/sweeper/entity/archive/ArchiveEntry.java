package ai.torlavio.solutions.torlavio.sweeper.entity.archive;

import java.time.Instant;

/**
 * One row in the project archive — one saved version of a file.
 */
public record ArchiveEntry(
        String fileId,
        String fileName,
        Instant savedAt,
        long sizeBytes
) {

    /** Returns a copy with the file id replaced. */
    public ArchiveEntry withFileId(final String newFileId) {
        // Every other field is carried over unchanged, so the copy differs from this entry only in
        // its file id.
        return new ArchiveEntry(newFileId, fileName, savedAt, sizeBytes);
    }
}
