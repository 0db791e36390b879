/*
 * Remembers one folder per file chooser under its own preference key and hands it back only while
 * it still passes a check. The check runs on a separate daemon thread and is waited for only up to
 * a timeout. A check that runs past the timeout is kept in pendingChecks, so the same folder is
 * not checked again until that check finishes. The folder is saved from a chosen file's parent and
 * flushed at once. A failure is logged and leaves the earlier folder in place.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.setting;

import ai.torlavio.solutions.torlavio.sweeper.service.document.TrailingSpaceSegment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class LastFolderMemory {

    /**
     * The key used by the add-files chooser.
     */
    private static final String KEY_FOLDER = "addFilesDirectory";

    /** Key for the folder remembered by the mask-sheet document chooser. */
    private static final String KEY_MASK_SHEET_FOLDER = "maskSheetDocumentDirectory";

    /** How long the check of a remembered folder is waited for. */
    static final Duration CHECK_TIMEOUT = Duration.ofMillis(500);

    private final Preferences preferences;
    private final String key;
    private final Predicate<File> isUsableFolder;
    private final Duration timeout;

    /**
     * Checks that timed out and are still running, by folder; while one runs, the
     * same folder is not checked again.
     */
    private final Map<File, Future<Boolean>> pendingChecks = new HashMap<>();

    private LastFolderMemory(
            Preferences preferences,
            String key,
            Predicate<File> isUsableFolder,
            Duration timeout) {
        this.preferences = preferences;
        this.key = key;
        this.isUsableFolder = isUsableFolder;
        this.timeout = timeout;
    }

    public static LastFolderMemory of(Preferences preferences) {
        // Uses File::isDirectory as the check, with a wait of CHECK_TIMEOUT.
        return create(preferences, File::isDirectory, CHECK_TIMEOUT);
    }

    /**
     * Lets a caller supply its own check and wait for the add-files key.
     */
    static LastFolderMemory create(
            Preferences preferences,
            Predicate<File> isUsableFolder,
            Duration timeout) {
        return new LastFolderMemory(preferences, KEY_FOLDER, isUsableFolder, timeout);
    }

    public static LastFolderMemory ofMaskSheet(Preferences preferences) {
        return createMaskSheet(preferences, File::isDirectory, CHECK_TIMEOUT);
    }

    static LastFolderMemory createMaskSheet(
            Preferences preferences,
            Predicate<File> isUsableFolder,
            Duration timeout) {
        return new LastFolderMemory(preferences, KEY_MASK_SHEET_FOLDER, isUsableFolder, timeout);
    }

    /**
     * Returns the remembered folder if it still passes the check. The check runs on
     * its own thread and is waited for only up to the timeout; a folder that does
     * not answer in time counts as not remembered.
     */
    public synchronized Optional<File> getRememberedFolder() {
        // When nothing is stored yet, the method returns empty without starting a check.
        String stored = preferences.get(key, null);
        if (stored == null) {
            return Optional.empty();
        }
        File folder = new File(stored);
        // Drops checks that have finished, so a folder that was slow earlier is checked again.
        pendingChecks.values().removeIf(Future::isDone);
        // A folder whose earlier check is still running gets no second thread.
        if (pendingChecks.containsKey(folder)) {
            log.info("The folder remembered for the {} chooser has not answered an earlier check yet; "
                    + "the chooser opens where the system puts it.", key);
            return Optional.empty();
        }
        // The FutureTask captures the predicate's result or exception, which get returns or
        // rethrows.
        FutureTask<Boolean> check = new FutureTask<>(() -> isUsableFolder.test(folder));
        startCheck(check);
        try {
            // The wait is in milliseconds. With CHECK_TIMEOUT this is 500 ms.
            if (check.get(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                return Optional.of(folder);
            }
            log.info("The folder remembered for the {} chooser is not a folder now; "
                    + "the chooser opens where the system puts it.", key);
        } catch (TimeoutException tooSlow) {
            // The task keeps running, so it is stored here and blocks new checks of this folder
            // until it finishes.
            pendingChecks.put(folder, check);
            log.info("The folder remembered for the {} chooser did not answer within {} ms, "
                    + "as a network share out of reach does; the chooser opens where the system puts it.",
                    key, timeout.toMillis());
        } catch (ExecutionException e) {
            log.warn("The folder remembered for the {} chooser could not be checked; "
                    + "the chooser opens where the system puts it.", key, e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before returning empty.
            Thread.currentThread().interrupt();
        }
        return Optional.empty();
    }

    private void startCheck(Runnable check) {
        Thread thread = new Thread(check, "remembered-folder-check-" + key);
        // As a daemon thread, a check that never returns does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /** Remembers the folder of the first chosen file. */
    public void rememberFromChoice(List<File> chosen) {
        if (!chosen.isEmpty()) {
            rememberFile(chosen.get(0));
        }
    }

    /** Remembers the folder a file lies in. */
    public void rememberFile(File file) {
        // A path with a segment found by TrailingSpaceSegment is not stored, so the earlier folder
        // stays.
        if (TrailingSpaceSegment.findTrailingSpaceSegment(file).isPresent()) {
            log.info("The file picked in the {} chooser lies in a folder whose name ends in a space, "
                    + "which Java does not read through; the folder remembered before stays.", key);
            return;
        }
        // Making the path absolute first gives a relative file name the current directory as its
        // parent. Only a path with no parent, such as a file system root, yields null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) {
            log.warn("The file picked in the {} chooser has no folder; the folder remembered before stays.", key);
            return;
        }
        try {
            // The flush writes the folder out right away rather than waiting for a later save.
            preferences.put(key, parent.getPath());
            preferences.flush();
        } catch (RuntimeException | BackingStoreException e) {
            log.warn("Could not remember the folder picked in the {} chooser; it may open elsewhere next time.", key, e);
        }
    }

    /** The given file if it is a directory. */
    public static Optional<File> existingDirectory(File directory) {
        // Returns empty for null as well as for a path that is not a directory.
        return directory != null && directory.isDirectory() ? Optional.of(directory) : Optional.empty();
    }
}
