package ai.torlavio.solutions.torlavio.sweeper.app;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.extern.slf4j.Slf4j;

/**
 * Marks one running Sweeper as the program using its data directory.
 *
 * <p>Only the instance holding this lock runs the start-up sweep; any other
 * run leaves the working copies alone.
 *
 * <p>The lock is released by the operating system when the process ends,
 * whether it exits normally, crashes, or is killed.
 */
@Slf4j
final class AppDataLock {

    private static final String LOCK_FILE = "instance.lock";

    private final FileChannel channel;
    private final FileLock lock;

    private AppDataLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Tries to take the lock for this application data directory.
     *
     * <p>Any failure is logged and yields an instance that is not
     * {@linkplain #sole() sole}.
     */
    static AppDataLock take(Path appDataRoot) {
        try {
            Files.createDirectories(appDataRoot);
            // The file is created if absent and never deleted; only the lock on it marks
            // ownership, not its existence.
            FileChannel channel = FileChannel.open(appDataRoot.resolve(LOCK_FILE),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null at once when another process holds the lock, instead of
            // blocking start-up.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                log.info("Another Sweeper is using {} — this run will leave its working copies alone.",
                        appDataRoot);
            }
            // The channel is kept open even when no lock was taken, and the lock lives only as
            // long as this channel stays open.
            return new AppDataLock(channel, lock);
        } catch (IOException | RuntimeException e) {
            log.warn("Could not claim {}; treating this run as one of several and skipping the start-up sweep.",
                    appDataRoot, e);
            // Both fields null makes sole() false, so a failure here is treated the same as
            // another instance being present.
            return new AppDataLock(null, null);
        }
    }

    /** Whether this instance is the only Sweeper using the data directory. */
    boolean sole() {
        // All four checks must hold; closing the channel or releasing the lock later turns this
        // false.
        return lock != null && lock.isValid() && channel != null && channel.isOpen();
    }
}
