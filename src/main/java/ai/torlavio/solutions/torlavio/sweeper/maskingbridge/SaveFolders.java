package ai.torlavio.solutions.torlavio.sweeper.maskingbridge;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The folders masked copies are written into before they go to their destination, one
 * folder per session. Each folder holds a lock file that its session keeps locked, so a
 * sweep removes only folders nobody holds.
 */
@RequiredArgsConstructor
@Slf4j
public final class SaveFolders {

    private static final String FOLDER_PREFIX = "save-";
    private static final String LOCK_FILE = "save.lock";
    private static final String PART_FILE = "masked.part";

    /** Folders whose lock a session in this process holds; the sweep does not probe them. */
    private static final Set<Path> HELD = ConcurrentHashMap.newKeySet();

    private final Path root;

    /**
     * Opens a new session's folder, holding its lock until the lease closes.
     *
     * @return the lease on the fresh folder
     * @throws IOException if the folder cannot be created or locked
     */
    public FolderLease openSession() throws IOException {
        // The root is created if needed; each session then gets its own new folder under a random
        // name starting with "save-".
        Files.createDirectories(root);
        final Path folder = Files.createTempDirectory(root, FOLDER_PREFIX);
        // CREATE_NEW fails if a lock file is already there, so no session takes over an existing
        // folder's lock.
        synchronized (SaveFolders.class) {
            final FileChannel lock = FileChannel.open(folder.resolve(LOCK_FILE),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            try {
                lock.lock();
                HELD.add(folder.toAbsolutePath().normalize());
                return new FolderLease(folder, lock);
            } catch (final IOException | RuntimeException e) {
                lock.close();
                throw e;
            }
        }
    }

    /**
     * Sweeps the folders left by earlier runs: a folder whose lock is held, or whose
     * state cannot be told, stays.
     */
    public void sweepStale() {
        if (!Files.isDirectory(root)) {
            return;
        }
        // Only entries starting with "save-" are looked at, so other content under the root is
        // left alone.
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(root, FOLDER_PREFIX + "*")) {
            for (final Path folder : folders) {
                if (isFree(folder)) {
                    removeFolder(folder);
                }
            }
        } catch (final IOException | RuntimeException e) {
            log.warn("Could not sweep the masked copies an earlier run left ({}); they stay until the next start.",
                    e.getClass().getSimpleName());
        }
    }

    /**
     * Whether no session holds the folder's lock, found by trying to take it.
     *
     * @param folder the folder to ask about
     * @return {@code true} only if the lock could be taken
     */
    private static synchronized boolean isFree(final Path folder) {
        // A folder held in this process is not probed: closing a probe channel can release that lock.
        if (HELD.contains(folder.toAbsolutePath().normalize())) {
            return false;
        }
        // The lock file is opened without CREATE, so a missing lock file throws
        // NoSuchFileException instead of making a new one.
        try (FileChannel channel = FileChannel.open(folder.resolve(LOCK_FILE), StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            // tryLock returns null when another process holds the lock; the lock is released again
            // when the block closes.
            return lock != null;
        } catch (final OverlappingFileLockException | NoSuchFileException e) {
            // Held within this process, or the lock file is gone.
            return false;
        } catch (final IOException e) {
            log.warn("Could not tell whether a masked copy's folder is in use ({}); it stays.",
                    e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Removes the masked copy, the lock file and the folder.
     *
     * @param folder the folder to remove
     */
    private static void removeFolder(final Path folder) {
        try {
            // The files are deleted before the folder because a folder that still holds files
            // cannot be deleted.
            Files.deleteIfExists(folder.resolve(PART_FILE));
            Files.deleteIfExists(folder.resolve(LOCK_FILE));
            Files.deleteIfExists(folder);
        } catch (final IOException e) {
            log.warn("Could not remove a masked copy's folder ({}); the next start tries again.",
                    e.getClass().getSimpleName());
        }
    }

    /**
     * A session's hold on its folder's lock.
     */
    public final class FolderLease implements AutoCloseable {

        private final Path folder;
        private final FileChannel lock;

        private FolderLease(final Path folder, final FileChannel lock) {
            this.folder = folder;
            this.lock = lock;
        }

        /**
         * Where the save is written before it goes to its destination.
         *
         * @return the masked copy's path in the session folder
         */
        public Path maskedFile() {
            return folder.resolve(PART_FILE);
        }

        /**
         * Ends the session: releases the lock, then removes the folder.
         */
        @Override
        public void close() {
            try {
                // The lock is released first, so a sweep running at the same moment may find the
                // folder free and remove it as well.
                lock.close();
            } catch (final IOException e) {
                log.warn("Could not release the lock of a masked copy's folder ({}).",
                        e.getClass().getSimpleName());
            }
            HELD.remove(folder.toAbsolutePath().normalize());
            // The folder is removed even when releasing the lock failed.
            removeFolder(folder);
        }
    }
}
