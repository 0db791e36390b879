package ai.torlavio.solutions.torlavio.sweeper.scanning;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ScanVersions;
import ai.torlavio.solutions.torlavio.sweeper.util.AppVersion;

import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.Settings;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Builds the version stamp written into {@link ScanVersions}: the application
 * version, the engine version, and the version and serial number of the loaded
 * dictionary.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ScanVersionsProvider {

    /** Set on the first warning, so a run with no dictionary is logged once, not per scan. */
    private static final AtomicBoolean warned = new AtomicBoolean();

    /**
     * Versions for a scan run against whatever dictionary is currently loaded.
     */
    public static ScanVersions currentVersions() {
        return versionsFor(Settings.INSTANCE.getWordDictionary());
    }

    /**
     * Same stamp, built from the given dictionary, which may be {@code null}
     * when none is loaded.
     */
    static ScanVersions versionsFor(WordDictionary dictionary) {
        // The compareAndSet lets only the first caller with no dictionary log, even when scans run
        // on several threads at once.
        if (dictionary == null && warned.compareAndSet(false, true)) {
            log.warn("No dictionary is loaded, so files scanned in this run are recorded without a dictionary version.");
        }

        // Missing application or engine versions are stored as null rather than failing the scan;
        // the trailing list always starts empty.
        return new ScanVersions(
                AppVersion.getAppVersion().orElse(null),
                AppVersion.getEngineVersion().orElse(null),
                dictionary == null ? null : dictionary.getVersion(),
                dictionary == null ? null : dictionary.getSerialNumber(),
                List.of());
    }
}
