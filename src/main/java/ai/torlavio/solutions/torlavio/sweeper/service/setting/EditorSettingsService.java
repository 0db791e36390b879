/*
 * Moves editor settings between the live ExportSettings, MaskingSettings and
 * RuntimeDetectionSettings objects and the preference store. save stages values into the fields,
 * thread counts and weight store, then flushes. It commits the staged values only when every step
 * succeeded. load builds a fresh ExportSettings from the stored values and writes mask,
 * detection-type and weight values straight into the shared config objects. It also logs any
 * score_ key that names no PiType.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.setting;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EditorSettingsService {

    private static final String LAST_DIRECTORY_KEY = "lastDirectory";

    /** Old score_<PiType> keys that no longer map to a known type are leftovers from an
     *  earlier version; they are ignored and warned about once per name. */
    private static final String SCORE_KEY_PREFIX = "score_";
    /**
     * Static, so a stale name is warned about once per JVM across all instances. The concurrent
     * set makes add safe from any thread.
     */
    private static final Set<String> staleScoreKeys = ConcurrentHashMap.newKeySet();

    private final Preferences preferences;
    private final MaskingSettings maskConfig;
    private final RuntimeDetectionSettings piTypeConfig;
    private final OcrThreadPreferences threadCounts;
    private final ScoreWeightStore weightStore;
    private final EditorSettingsFields fields;

    public EditorSettingsService(
            Preferences preferences,
            MaskingSettings maskConfig,
            RuntimeDetectionSettings piTypeConfig) {
        this.preferences = preferences;
        this.maskConfig = maskConfig;
        this.piTypeConfig = piTypeConfig;
        this.weightStore = new ScoreWeightStore(preferences, piTypeConfig);
        this.threadCounts = OcrThreadPreferences.of(preferences);
        // The fields read and write a child node of this same root.
        this.fields = new EditorSettingsFields(preferences);
    }

    /**
     * Returns false without committing anything when staging or either flush throws.
     */
    public boolean save(ExportSettings settings) {
        try {
            writeToFields(settings);
            preferences.flush();
            fields.flush();
        } catch (RuntimeException | BackingStoreException ex) {
            log.error("The store did not take the editor's settings; they apply in this editor until it closes.", ex);
            return false;
        }
        // The commits come after both flushes succeed, so a failed write never updates the cached
        // values.
        threadCounts.commit();
        fields.saveAll();
        weightStore.clearEntries();
        log.info("Editor settings saved — {} detected type(s).",
                RuntimeDetectionSettings.applicableTypes().stream().filter(piTypeConfig::isEnabled).count());
        return true;
    }

    /**
     * keepHistory is staged here like the others, though its entry lives in the root node.
     */
    private void writeToFields(ExportSettings settings) {
        threadCounts.stage(settings.getPageCount());
        fields.hiddenTextLayer.set(settings.isPreserveStructure());
        fields.pdfDpi.set(settings.getDpi());
        fields.pdfQuality.set(settings.getJpegQuality());
        fields.pageSize.set(settings.getPageSize());
        fields.pageOrientation.set(settings.getPageOrientation());
        fields.bakeManualRotation.set(settings.isFitToPage());
        fields.outputPrefix.set(settings.getOutputNaming().prefix());
        fields.outputSuffix.set(settings.getOutputNaming().suffix());
        fields.keepHistory.set(settings.isOpenAfterExport());
        RuntimeDetectionSettings.applicableTypes()
                .forEach(type -> fields.ownTypeField(type).set(piTypeConfig.isEnabled(type)));
        // Copies the current weights and thresholds from piTypeConfig into the weight store before
        // the flush.
        weightStore.loadFromConfig();
        writeMaskFields();
    }

    /** Stores the last used folder; load() reads it back. */
    public void rememberDirectory(File directory) {
        // A null folder leaves the stored path as it was.
        if (directory != null) {
            preferences.put(LAST_DIRECTORY_KEY, directory.getAbsolutePath());
        }
    }

    private void writeMaskFields() {
        for (String extension : MaskingSettings.SUPPORTED_EXTENSIONS) {
            fields.maskCharField(extension).set(maskConfig.settingsFor(extension).getMaskChar());
        }
        fields.metadataInCopy.set(maskConfig.getMetadataChoice());
    }

    /**
     * Has side effects beyond the return value: it replaces the mask characters, metadata choice,
     * enabled types, weights and thresholds in the shared config.
     */
    public ExportSettings load() {
        ExportSettings settings = new ExportSettings();
        String lastDirectory = preferences.get(LAST_DIRECTORY_KEY, null);
        if (lastDirectory != null) {
            settings.setOutputFile(new File(lastDirectory));
        }
        // getThreads also drops any count that was staged but not committed.
        settings.setPageCount(threadCounts.getThreads());
        settings.setPreserveStructure(fields.hiddenTextLayer.reload());
        settings.setDpi(fields.pdfDpi.reload());
        settings.setJpegQuality(fields.pdfQuality.reload());
        settings.setPageSize(fields.pageSize.reload());
        settings.setPageOrientation(fields.pageOrientation.reload());
        settings.setFitToPage(fields.bakeManualRotation.reload());
        settings.setOutputNaming(new OutputNaming(fields.outputPrefix.reload(), fields.outputSuffix.reload()));
        settings.setOpenAfterExport(fields.keepHistory.reload());
        // Mask and type settings go into the config objects, not into the returned ExportSettings.
        writeMaskConfig();
        writeDetectedTypes();
        loadDerivedAndStale();
        return settings;
    }

    private void writeMaskConfig() {
        for (String extension : MaskingSettings.SUPPORTED_EXTENSIONS) {
            maskConfig.settingsFor(extension).setMaskChar(fields.maskCharField(extension).reload());
        }
        maskConfig.setMetadataChoice(fields.metadataInCopy.reload());
    }

    private void writeDetectedTypes() {
        piTypeConfig.setEnabledTypes(RuntimeDetectionSettings.applicableTypes().stream()
                .filter(type -> fields.ownTypeField(type).reload())
                .collect(Collectors.toSet()));
    }

    private void loadDerivedAndStale() {
        // The weight store applies its values to piTypeConfig before the stale-key scan runs.
        weightStore.applyToConfig();
        cleanStaleScores();
    }

    /** Warns about score_ keys that name no known PiType. */
    private void cleanStaleScores() {
        try {
            // Only the root node's own keys are scanned. For example, the key "score_FOO" passes
            // "FOO" to checkScoreKey.
            for (String key : preferences.keys()) {
                if (key.startsWith(SCORE_KEY_PREFIX)) {
                    checkScoreKey(key.substring(SCORE_KEY_PREFIX.length()));
                }
            }
        } catch (RuntimeException | BackingStoreException ex) {
            log.warn("Could not enumerate preference keys to check for stale score_* entries", ex);
        }
    }

    private void checkScoreKey(String name) {
        try {
            PiType.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            // add returns false for a name already seen, so the warning is skipped.
            if (staleScoreKeys.add(name)) {
                log.warn("Unknown PiType score in prefs: {}; it is a leftover from an older build and is ignored.", name);
            }
        }
    }
}
