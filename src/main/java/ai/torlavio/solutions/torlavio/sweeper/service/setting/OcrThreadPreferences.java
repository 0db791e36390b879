package ai.torlavio.solutions.torlavio.sweeper.service.setting;

import ai.torlavio.solutions.torlavio.sweeper.util.Parallelism;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class OcrThreadPreferences {

    /**
     * The count is stored together with the default in force at that time; both keys are written
     * and removed as a pair.
     */
    private static final String KEY_THREADS = "ocrThreads";

    /** The default at the time the count was stored, so a reader can tell a copied
     *  default from a count the user chose. */
    private static final String KEY_THREADS_DEFAULT = "ocrThreadsDefault";

    private final Preferences preferences;
    private final int maxThreads;
    private final int cores;
    private Integer cachedThreads;
    /** A staged value that `commit()` promotes to the cache. */
    private Integer pendingThreads;

    private OcrThreadPreferences(Preferences preferences, int maxThreads, int cores) {
        this.preferences = preferences;
        this.maxThreads = maxThreads;
        this.cores = cores;
    }

    /** The default is capped at the number of cores. */
    public static OcrThreadPreferences of(Preferences preferences) {
        return create(preferences, Parallelism.availableCores());
    }

    static OcrThreadPreferences create(Preferences preferences, int cores) {
        return new OcrThreadPreferences(preferences, cores, cores);
    }

    /** The default is capped at 12 threads. */
    public static OcrThreadPreferences ofFixedCap(Preferences preferences) {
        return createFixedCap(preferences, Parallelism.availableCores());
    }

    static OcrThreadPreferences createFixedCap(Preferences preferences, int cores) {
        return new OcrThreadPreferences(preferences, 12, cores);
    }

    public int getThreads() {
        // A fresh read drops any staged count, so a commit after this does not overwrite what was
        // just read.
        pendingThreads = null;
        cachedThreads = readThreads();
        return cachedThreads;
    }

    private int readThreads() {
        String stored = preferences.get(KEY_THREADS, null);
        if (stored == null) {
            return Parallelism.workersFor(cores);
        }
        Integer parsed = PreferenceSetting.parseInteger(stored);
        if (parsed == null) {
            PreferenceSetting.warnUnreadable(KEY_THREADS, stored);
            return Parallelism.workersFor(cores);
        }
        // A stored count with no default beside it comes from an earlier version and is checked
        // against today's effectiveDefault instead.
        boolean hadCurrentKey = preferences.get(KEY_THREADS_DEFAULT, null) != null;
        int storedLegacyDefault = preferences.getInt(KEY_THREADS_DEFAULT, effectiveDefault());
        // A count equal to the default it was stored under counts as no choice and follows today's
        // default, Parallelism.workersFor(cores). For example, stored 7 under default 7 reads as 4
        // on a machine with 12 cores.
        if (parsed == storedLegacyDefault) {
            if (!hadCurrentKey) {
                log.info("OCR threads: {} was an earlier version's default, not a choice; using today's default of {}.",
                        parsed, Parallelism.workersFor(cores));
            }
            return Parallelism.workersFor(cores);
        }
        // A count the user chose is still clamped to today's cores.
        return Parallelism.clamp(parsed, cores);
    }

    /** Saves the count and reports whether the store took it. */
    public boolean setThreads(int threads) {
        try {
            stage(threads);
            preferences.flush();
        } catch (RuntimeException | BackingStoreException ex) {
            log.error("The store did not take the OCR thread count; it applies until the program closes.", ex);
            return false;
        }
        commit();
        return true;
    }

    /** Writes the count to the store without flushing; a count equal to the cached one is skipped. */
    void stage(int threads) {
        int clamped = Parallelism.clamp(threads, cores);
        // A count equal to the cached one skips the write and stages nothing, so commit leaves the
        // cache as it is.
        if (cachedThreads != null && cachedThreads == clamped) {
            return;
        }
        cachedThreads = null;
        // A count equal to today's default is removed rather than stored, so it keeps following
        // the default.
        if (clamped == Parallelism.workersFor(cores)) {
            clearStored();
        } else {
            preferences.putInt(KEY_THREADS, clamped);
            // The default is stored beside the count so a later run can tell a choice from a
            // copied default.
            preferences.putInt(KEY_THREADS_DEFAULT, Parallelism.workersFor(cores));
        }
        pendingThreads = clamped;
    }

    void commit() {
        if (pendingThreads != null) {
            cachedThreads = pendingThreads;
            pendingThreads = null;
        }
    }

    /** Removes a stored count that equals the stored or the current default. */
    void reload() {
        String stored = preferences.get(KEY_THREADS, null);
        Integer parsed = stored == null ? null : PreferenceSetting.parseInteger(stored);
        if (parsed != null && isDefaultValue(parsed)) {
            clearStored();
        }
    }

    private boolean isDefaultValue(int value) {
        return value == preferences.getInt(KEY_THREADS_DEFAULT, effectiveDefault())
                || value == Parallelism.workersFor(cores);
    }

    private void clearStored() {
        preferences.remove(KEY_THREADS_DEFAULT);
        preferences.remove(KEY_THREADS);
    }

    /** One fewer than the cores, at least one and at most the cap. */
    private int effectiveDefault() {
        // For example, 8 cores give 7; 1 core gives 1; 16 cores under the fixed cap of 12 give 12.
        return Math.min(maxThreads, Math.max(1, cores - 1));
    }
}
