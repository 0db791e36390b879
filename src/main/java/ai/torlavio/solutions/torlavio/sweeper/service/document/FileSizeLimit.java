package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;

import java.util.Optional;

/** The largest file a reader takes, in bytes. */
public record FileSizeLimit(long bytes) {

    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    public static FileSizeLimit ofMegabytes(int megabytes) {
        // The int is widened to long before multiplying, so 4096 MB gives 4294967296 bytes without
        // overflow.
        return new FileSizeLimit(megabytes * BYTES_PER_MEGABYTE);
    }

    /** The refusal message when the file is past the limit; a file exactly at it passes. */
    public Optional<String> checkSize(String fileName, long actual) {
        if (actual <= bytes) {
            return Optional.empty();
        }
        // The limit is shown in whole megabytes, rounded down.
        return Optional.of(SaveNotices.tooLargeMessage(fileName, bytes / BYTES_PER_MEGABYTE + " MB"));
    }
}
