/*
 * Keeps the stored score weight and threshold of each personal PiType in the root node and moves
 * them to and from RuntimeDetectionSettings. applyToConfig runs on load: it handles a leftover
 * 0.01 weight first, then pushes the weights and thresholds into the config. loadFromConfig stages
 * the config's current values before a save, and clearEntries commits them after the save
 * succeeds.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.setting;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;

import java.util.EnumMap;
import java.util.Map;
import java.util.prefs.Preferences;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class ScoreWeightStore {

    static final String SCORE_KEY_PREFIX = "score_";

    private static final String OWN_THRESHOLD_KEY_PREFIX = "ownThreshold_";

    /** The weight an earlier version stored as its default. */
    private static final double DEFAULT_OWN_THRESHOLD = 0.01;

    private final Preferences preferences;
    private final RuntimeDetectionSettings config;

    /**
     * All three maps use the same score_ and ownThreshold_ keys per type. legacyWeights reads the
     * score_ key with 0.01 as its default.
     */
    private final Map<PiType, PreferenceSetting<Double>> weights = new EnumMap<>(PiType.class);
    private final Map<PiType, PreferenceSetting<Double>> legacyWeights = new EnumMap<>(PiType.class);
    private final Map<PiType, PreferenceSetting<Double>> ownThresholds = new EnumMap<>(PiType.class);

    ScoreWeightStore(Preferences preferences, RuntimeDetectionSettings config) {
        this.preferences = preferences;
        this.config = config;
        for (PiType type : RuntimeDetectionSettings.PERSONAL_TYPES) {
            String key = SCORE_KEY_PREFIX + type.name();
            weights.put(type, PreferenceSetting.scaledDoubleSetting(preferences, key,
                    RuntimeDetectionSettings.defaultWeight(type)));
            // An exact double comparison. A type whose default weight is already 0.01 gets no
            // legacy entry, because its stored 0.01 already equals today's default.
            if (RuntimeDetectionSettings.defaultWeight(type) != DEFAULT_OWN_THRESHOLD) {
                legacyWeights.put(type, PreferenceSetting.scaledDoubleSetting(preferences, key,
                        DEFAULT_OWN_THRESHOLD));
            }
            ownThresholds.put(type, PreferenceSetting.scaledDoubleSetting(preferences,
                    OWN_THRESHOLD_KEY_PREFIX + type.name(), RuntimeDetectionSettings.defaultThreshold(type)));
        }
    }

    /** Writes the stored weights and thresholds into the live settings. */
    void applyToConfig() {
        // Runs before the weights pass, so that pass reads the score_ key after the legacy entry
        // has applied dropDefault. A stored 0.01 counts only when the key is really present.
        legacyWeights.forEach((type, setting) -> {
            if (preferences.get(SCORE_KEY_PREFIX + type.name(), null) != null
                    && setting.reload() == DEFAULT_OWN_THRESHOLD) {
                log.info("Weight of {}: the 0.01 an earlier version stored as its default reads as today's default.",
                        type);
                setting.dropDefault();
            }
        });
        // Each reload is written into the config, then dropDefault is applied to the same entry.
        weights.forEach((type, setting) -> {
            config.setWeight(type, setting.reload());
            setting.dropDefault();
        });
        ownThresholds.forEach((type, setting) -> {
            config.setThreshold(type, setting.reload());
            setting.dropDefault();
        });
    }

    /** Loads every weight and threshold from the live settings into the fields. */
    void loadFromConfig() {
        // Stages values only; nothing is committed until clearEntries runs.
        weights.forEach((type, setting) -> setting.set(config.getWeight(type)));
        ownThresholds.forEach((type, setting) -> setting.set(config.getThreshold(type)));
    }

    /** Commits the staged values; called once the preference writes have succeeded. */
    void clearEntries() {
        // legacyWeights entries are not committed here.
        weights.values().forEach(PreferenceSetting::commit);
        ownThresholds.values().forEach(PreferenceSetting::commit);
    }
}
