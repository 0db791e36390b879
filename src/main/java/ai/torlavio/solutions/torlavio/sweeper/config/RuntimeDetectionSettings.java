/*
 * Keeps detection settings in volatile fields, and every setter replaces a field with a newly
 * built set or map, so a reader sees one whole value. Weights and thresholds are stored only for
 * PERSONAL_TYPES and pass through normalizeOrDefault, which puts them in [0,1] at four decimals.
 * classify combines the enabled types, the hit's category and the per-type threshold into a
 * BoxState. toScanSettings hands a copy of the weights and the allowed words to ScanSettings.
 */
package ai.torlavio.solutions.torlavio.sweeper.config;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Runtime view of detection settings: enabled types, weights and thresholds.
 */
@Slf4j
public class RuntimeDetectionSettings {

    public static final double DEFAULT_WEIGHT = 0.01d;

    private static final double MAX_WEIGHT = 1.0d;

    /**
     * setEnabledTypes drops these types, setEnabledTypesKeepingExcluded always keeps them, and
     * applicableTypes leaves them out.
     */
    private static final Set<PiType> EXCLUDED_TYPES = EnumSet.of(
            PiType.WORD, PiType.NUMBER,
            PiType.PUBLIC_EMAIL, PiType.PUBLIC_PHONE_NUMBER,
            PiType.PUBLIC_TAX_ID, PiType.IP, PiType.PASSPORT,
            PiType.DRIVING_LICENSE, PiType.LICENSE_PLATE, PiType.DOCUMENT_NUMBER);

    public static final Set<PiType> PERSONAL_TYPES = Collections.unmodifiableSet(
            EnumSet.of(PiType.FIRST_NAME, PiType.LAST_NAME,
                    PiType.STREET, PiType.CITY, PiType.REGION, PiType.COUNTY, PiType.ORGANIZATION));

    public static final Set<PiType> ORGANIZATION_TYPES = Collections.unmodifiableSet(
            EnumSet.of(PiType.ORGANIZATION));

    /** Per-entity default weights. */
    private static final Map<PiType, Double> DEFAULT_WEIGHTS = Map.of(
            PiType.FIRST_NAME, 0.1d,
            PiType.LAST_NAME, 0.1d,
            PiType.COUNTY, 0.3d);

    /**
     * Starts with every PiType, excluded ones included, until a setter replaces it. The Lombok
     * getter hands out the stored set itself, not a copy.
     */
    @Getter
    private volatile Set<PiType> enabledTypes = EnumSet.allOf(PiType.class);

    private volatile Map<PiType, Double> weights = buildMap(RuntimeDetectionSettings::defaultWeight);

    private volatile Map<PiType, Double> thresholds = buildMap(RuntimeDetectionSettings::defaultThreshold);

    private volatile List<String> allowedWords = List.of();

    /**
     * Every type's default threshold is 1.0, so with defaults a review hit is approved only when
     * its score rounds to 10000 basis points: 0.99996 is approved, 0.9999 is not.
     */
    public static double defaultThreshold(PiType type) {
        return MAX_WEIGHT;
    }

    /**
     * FIRST_NAME and LAST_NAME default to 0.1, COUNTY to 0.3, and every other type to
     * DEFAULT_WEIGHT, 0.01.
     */
    public static double defaultWeight(PiType piType) {
        return DEFAULT_WEIGHTS.getOrDefault(piType, DEFAULT_WEIGHT);
    }

    public static boolean isDefaultWeight(PiType piType, double weight) {
        return weight == defaultWeight(piType);
    }

    public static boolean isDefaultThreshold(PiType piType, double threshold) {
        return threshold == defaultThreshold(piType);
    }

    /**
     * A type missing from source, or mapped to NaN, gets DEFAULT_WEIGHT rather than
     * defaultWeight(piType), so a missing FIRST_NAME yields 0.01. Other values are clamped and
     * rounded.
     */
    public static double weightOf(Map<PiType, Double> source, PiType piType) {
        return normalizeOrDefault(source.getOrDefault(piType, DEFAULT_WEIGHT), DEFAULT_WEIGHT);
    }

    /**
     * A missing or NaN entry falls back to the type's own default threshold.
     */
    public static double thresholdOf(Map<PiType, Double> source, PiType piType) {
        double fallback = defaultThreshold(piType);
        return normalizeOrDefault(source.getOrDefault(piType, fallback), fallback);
    }

    /**
     * Fills an unmodifiable EnumMap with one entry per PERSONAL_TYPES member. Stored maps are only
     * built here or by withValue with a personal key, so they never hold other keys.
     */
    public static Map<PiType, Double> buildMap(ToDoubleFunction<PiType> valueOf) {
        EnumMap<PiType, Double> result = new EnumMap<>(PiType.class);
        PERSONAL_TYPES.forEach(type -> result.put(type, valueOf.applyAsDouble(type)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Copy-on-write: a reader holding the previous map keeps an unchanged snapshot while the field
     * receives the new one.
     */
    private static Map<PiType, Double> withValue(Map<PiType, Double> source, PiType key, double value) {
        EnumMap<PiType, Double> copy = new EnumMap<>(PiType.class);
        copy.putAll(source);
        copy.put(key, value);
        return Collections.unmodifiableMap(copy);
    }

    public static Set<PiType> applicableTypes() {
        // EnumSet.copyOf turns the Set-typed constant into the EnumSet that complementOf needs.
        // Each call returns a new mutable set, which defaultEnabledTypes then edits.
        return EnumSet.complementOf(EnumSet.copyOf(EXCLUDED_TYPES));
    }

    public static Set<PiType> defaultEnabledTypes() {
        Set<PiType> defaults = applicableTypes();
        defaults.removeAll(ORGANIZATION_TYPES);
        return defaults;
    }

    public void setEnabledTypes(Set<PiType> types) {
        // Copies into a new EnumSet, so later changes to the caller's set do not reach the stored
        // one, and excluded types are dropped.
        EnumSet<PiType> updated = EnumSet.noneOf(PiType.class);
        types.stream()
                .filter(type -> !EXCLUDED_TYPES.contains(type))
                .forEach(updated::add);
        this.enabledTypes = updated;
    }

    public void setEnabledTypesKeepingExcluded(Set<PiType> types) {
        // Seeded with all EXCLUDED_TYPES, so {CITY} yields every excluded type plus CITY.
        EnumSet<PiType> updated = EnumSet.copyOf(EXCLUDED_TYPES);
        types.stream()
                .filter(type -> !EXCLUDED_TYPES.contains(type))
                .forEach(updated::add);
        this.enabledTypes = updated;
    }

    public void enableAllTypes() {
        this.enabledTypes = EnumSet.allOf(PiType.class);
    }

    /**
     * Absent or NaN entries fall back as in weightOf and thresholdOf, out-of-range values are
     * clamped, and keys outside PERSONAL_TYPES are ignored.
     */
    public void setWeights(Map<PiType, Double> source, Map<PiType, Double> thresholdSource) {
        this.weights = buildMap(type -> weightOf(source, type));
        this.thresholds = buildMap(type -> thresholdOf(thresholdSource, type));
    }

    private Map<PiType, Double> copyWeights() {
        EnumMap<PiType, Double> copy = new EnumMap<>(PiType.class);
        // Reads the volatile field once so every entry comes from the same map. ScanSettings
        // receives this mutable copy.
        Map<PiType, Double> current = this.weights;
        PERSONAL_TYPES.forEach(type -> copy.put(type, current.getOrDefault(type, DEFAULT_WEIGHT)));
        return copy;
    }

    public void setAllowedWords(List<String> words) {
        allowedWords = List.copyOf(words);
    }

    /**
     * Only weights and allowed words reach ScanSettings; enabled types and thresholds are used by
     * classify instead.
     */
    public ScanSettings toScanSettings() {
        ScanSettings scanSettings = new ScanSettings();
        scanSettings.setWeights(copyWeights());
        scanSettings.setTemplateCodes(allowedWords);
        return scanSettings;
    }

    public boolean isEnabled(PiType type) {
        return enabledTypes.contains(type);
    }

    public Set<PiType> getPersonalTypes() {
        return PERSONAL_TYPES;
    }

    public double getWeight(PiType type) {
        return weights.getOrDefault(type, DEFAULT_WEIGHT);
    }

    /**
     * Calls for non-personal types are ignored. For CITY, 1.5 stores 1.0 and NaN stores 0.01.
     */
    public void setWeight(PiType type, double weight) {
        if (PERSONAL_TYPES.contains(type)) {
            weights = withValue(weights, type, normalizeOrDefault(weight, defaultWeight(type)));
        }
    }

    public Set<PiType> getNameLocationTypes() {
        return PERSONAL_TYPES;
    }

    public double getThreshold(PiType type) {
        return thresholds.getOrDefault(type, defaultThreshold(type));
    }

    public void setThreshold(PiType type, double threshold) {
        if (PERSONAL_TYPES.contains(type)) {
            thresholds = withValue(thresholds, type, normalizeOrDefault(threshold, defaultThreshold(type)));
        }
    }

    /**
     * Decides the initial state of a hit. Review hits scored below their threshold stay {@code INDETERMINATE}.
     */
    public BoxState classify(Hit hit) {
        PiType type = hit.getType();
        Category category = hit.getHitCategory().getCategory();
        // Checked first, so a disabled type is rejected even when its category is AI_ANONYMIZED.
        if (!isEnabled(type)) {
            return BoxState.REJECTED;
        }
        if (category == Category.AI_ANONYMIZED) {
            return BoxState.APPROVED;
        }
        // Comparison is in basis points: with threshold 0.85 and score 0.84996, both round to
        // 8500, so the hit is APPROVED. Other categories, and non-personal types, fall through to
        // INDETERMINATE.
        if (category == Category.REVIEW && getNameLocationTypes().contains(type)) {
            double threshold = getThreshold(type);
            if (toBasisPoints(hit.getScore()) >= toBasisPoints(threshold)) {
                return BoxState.APPROVED;
            }
        }
        return BoxState.INDETERMINATE;
    }

    /** Scales to an integer so values are compared at four-decimal precision. */
    private static long toBasisPoints(double value) {
        return Math.round(value * 10_000d);
    }

    /** Clamps to [0,1] and rounds to four decimals; NaN cannot be compared, so it keeps the given fallback. */
    public static double normalizeOrDefault(double value, double fallback) {
        if (Double.isNaN(value)) {
            log.warn("A weight or threshold that is not a number is ignored, using {}", fallback);
            return fallback;
        }
        // Clamps first, then rounds half up: 1.7 gives 1.0, -0.2 gives 0.0 and 0.123456 gives
        // 0.1235. The NaN fallback is returned without clamping.
        return BigDecimal.valueOf(Math.max(0d, Math.min(MAX_WEIGHT, value)))
                .setScale(4, RoundingMode.HALF_UP)
                .doubleValue();
    }
}
