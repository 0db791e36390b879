package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

/**
 * What a history file's first bytes say about it. Shared by every caller that
 * has to tell a save from a wiped or missing file, so they all classify a file
 * the same way.
 */
@Slf4j
enum ContainerHead {
    /** At least one of the sampled bytes is non-zero: the file holds a save. */
    SAVE,
    /** Every sampled byte is zero (or the file is empty): the file was wiped. */
    WIPED,
    /** No file at the path. */
    MISSING,
    /** Reading the file failed for another reason: it cannot be trusted */UNREADABLE;

    /**
     * Sixteen bytes is enough to tell a zero-filled file from a real save without reading the
     * whole container; a file shorter than that is judged on the bytes it has.
     */
    private static final int HEAD_BYTES = 16;

    static ContainerHead of(Path container) {
        try (InputStream in = Files.newInputStream(container)) {
            for (byte b : in.readNBytes(HEAD_BYTES)) {
                if (b != 0) {
                    return SAVE;
                }
            }
            // An empty file reaches this line too, since readNBytes then returns no bytes, so it
            // counts as wiped.
            return WIPED;
        } catch (NoSuchFileException ignored) {
            // Caught before IOException because NoSuchFileException is a subclass of it; swapping
            // the two catches would report a missing file as unreadable.
            return MISSING;
        } catch (IOException e) {
            // Only the exception's class name and a masked file name are logged, so no embedded id
            // reaches the log.
            log.warn("Could not read history file {} to check what it holds ({}).",
                    HistoryIds.maskEmbeddedIds(container.getFileName()),
                    e.getClass().getSimpleName());
            return UNREADABLE;
        }
    }
}
