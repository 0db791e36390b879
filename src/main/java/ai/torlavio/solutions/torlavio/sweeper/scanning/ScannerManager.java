package ai.torlavio.solutions.torlavio.sweeper.scanning;

import com.torlavio.cerbers.scanner.AiContentScanner;
import com.torlavio.cerbers.scanner.Settings;
import com.torlavio.filescanner.filescan.FileSystemScanner;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Process-wide holder for the one {@link FileSystemScanner} and its cancellation
 * signal.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ScannerManager {

    /**
     * Null until initialize runs; getScanner refuses to hand it out before then.
     */
    private static FileSystemScanner scanner;
    /**
     * One instance for the whole process, so the scanner built in initialize and callers of
     * getCancellation share the same per-thread signals.
     */
    private static final ThreadLocalCancellation cancellation = new ThreadLocalCancellation();

    /**
     * Initializes the single shared {@link FileSystemScanner}, constructing the
     * engine {@link AiContentScanner} from the dictionary and scanner settings
     * held by {@link Settings}.
     */
    public static void initialize() {
        // Reads the dictionary and settings at call time; changes to Settings afterwards reach the
        // scanner only if initialize is called again.
        AiContentScanner aiContentScanner =
                new AiContentScanner(Settings.INSTANCE.getWordDictionary(), Settings.INSTANCE.getScannerSettings());

        scanner = new FileSystemScanner(aiContentScanner, cancellation);
    }

    /** Cancellation signal for the scans driven through this class's one scanner. */
    public static ThreadLocalCancellation getCancellation() {
        return cancellation;
    }

    public static FileSystemScanner getScanner() {
        if (scanner == null) {
            throw new IllegalStateException("ScannerManager not initialized.");
        }

        return scanner;
    }
}
