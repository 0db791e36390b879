package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The engine's settings: which types to look for, and each type's score and
 * auto-approve threshold.
 *
 * <p>{@code decidesTypes} is set whenever {@code types} is not empty; settings
 * that do not decide the types leave them to the defaults.
 */
public record DetectionSettings(
        Set<PiType> types, boolean decidesTypes, Map<PiType, Double> scores,
        Map<PiType, Double> autoApproveThresholds
) {

    /** The types of Commons 3.12; every other type travels in {@link ExtendedDetection}. */
    public static final Set<PiType> COMMONS_3_12_TYPES = Collections.unmodifiableSet(EnumSet.of(
            PiType.ADDRESS, PiType.BIRTH_DATE, PiType.DATE, PiType.DOCUMENT_ID,
            PiType.DOCUMENT_NUMBER, PiType.DRIVING_LICENSE, PiType.EMAIL_WITH_FULL_NAME,
            PiType.EMAIL, PiType.FULL_NAME, PiType.IBAN, PiType.IP, PiType.NATIONAL_ID,
            PiType.NRB, PiType.NUMBER, PiType.PARENT_NAME, PiType.PASSPORT,
            PiType.PAYMENT_CARD, PiType.PHONE_NUMBER, PiType.PUBLIC_EMAIL,
            PiType.PUBLIC_PHONE_NUMBER, PiType.PUBLIC_TAX_ID, PiType.TAX_ID,
            PiType.MORTGAGE_REGISTER, PiType.VIN, PiType.LICENSE_PLATE, PiType.REGON,
            PiType.KRS, PiType.WORD, PiType.FIRST_NAME, PiType.LAST_NAME, PiType.STREET,
            PiType.CITY, PiType.REGION, PiType.COUNTY, PiType.GENDER, PiType.NATIONALITY,
            PiType.POSTAL_CODE
    ));

    /** The score of a type that has no stored score. */
    public static final double UNSTORED_WEIGHT = 0.01d;

    /** The threshold of a type that has no stored threshold. */
    public static final double UNSTORED_THRESHOLD = 1.0d;

    /**
     * Collections are copied and made unmodifiable; null becomes empty, so callers never see null
     * or a shared mutable map.
     */
    public DetectionSettings {
        types = types == null ? Set.of() : Set.copyOf(types);
        // Forces the invariant: non-empty types always decide, so passing decidesTypes false with
        // types present still yields true.
        decidesTypes = decidesTypes || !types.isEmpty();
        scores = scores == null ? Map.of() : Map.copyOf(scores);
        autoApproveThresholds = autoApproveThresholds == null ? Map.of() : Map.copyOf(autoApproveThresholds);
    }

    /** No decision on the types and nothing stored. */
    public static DetectionSettings defaults() {
        return new DetectionSettings(Set.of(), false, Map.of(), Map.of());
    }

    /** Settings that decide the types; the given collections are copied. */
    public static DetectionSettings detecting(Set<PiType> types, Map<PiType, Double> scores,
            Map<PiType, Double> autoApproveThresholds) {
        return new DetectionSettings(types, true, scores, autoApproveThresholds);
    }

    /** The score of {@code type}, {@link #UNSTORED_WEIGHT} when none is stored. */
    public double score(PiType type) {
        // A missing type falls back to UNSTORED_WEIGHT, and that same value is the fallback if
        // normalizeOrDefault rejects the stored one.
        return RuntimeDetectionSettings.normalizeOrDefault(
                scores.getOrDefault(type, UNSTORED_WEIGHT), UNSTORED_WEIGHT);
    }

    /** The auto-approve threshold of {@code type}, {@link #UNSTORED_THRESHOLD} when none is stored. */
    public double threshold(PiType type) {
        // Same pattern as score: an absent threshold reads as 1.0, and so does one that
        // normalizeOrDefault rejects.
        return RuntimeDetectionSettings.normalizeOrDefault(
                autoApproveThresholds.getOrDefault(type, UNSTORED_THRESHOLD), UNSTORED_THRESHOLD);
    }

    /** Every type with its score. */
    public Map<PiType, Double> everyScore() {
        return RuntimeDetectionSettings.buildMap(this::score);
    }

    /** Every type with its threshold. */
    public Map<PiType, Double> everyThreshold() {
        return RuntimeDetectionSettings.buildMap(this::threshold);
    }

    /** The defaults with every type's current default score and threshold stored. */
    public static DetectionSettings storingCurrentDefaults() {
        // Builds from defaults(), so the types stay undecided while every score and threshold is
        // written out explicitly.
        return defaults().withScoring(RuntimeDetectionSettings.buildMap(RuntimeDetectionSettings::defaultWeight),
                RuntimeDetectionSettings.buildMap(RuntimeDetectionSettings::defaultThreshold));
    }

    /** These settings with every type's score and threshold stored. */
    public DetectionSettings storingEveryLevel() {
        // Resolves every type through score and threshold, so stored values keep and unstored ones
        // become UNSTORED_WEIGHT or UNSTORED_THRESHOLD.
        return withScoring(everyScore(), everyThreshold());
    }

    /** These types with other scores and thresholds. */
    public DetectionSettings withScoring(Map<PiType, Double> newScores, Map<PiType, Double> newThresholds) {
        return new DetectionSettings(types, decidesTypes, newScores, newThresholds);
    }

    /**
     * The released settings joined with the detection of the later types;
     * a missing part counts as the defaults or as none. Settings that do not
     * decide the types come to decide them only when a later type that is
     * not detected has to be left out of the default types.
     */
    public static DetectionSettings joined(DetectionSettings released, ExtendedDetection later) {
        DetectionSettings settings = released == null ? defaults() : released;
        ExtendedDetection detection = later == null ? ExtendedDetection.none() : later;
        // The later detection's values override released ones for the same type.
        Map<PiType, Double> joinedScores = merged(settings.scores(), detection.scoresByType());
        Map<PiType, Double> joinedThresholds = merged(settings.autoApproveThresholds(), detection.thresholdsByType());
        Set<PiType> laterTypes = detection.detectedTypes();
        // Deciding settings simply gain the later types; e.g. released {EMAIL} plus later {VIN}
        // gives {EMAIL, VIN}.
        if (settings.decidesTypes()) {
            Set<PiType> joinedTypes = EnumSet.noneOf(PiType.class);
            joinedTypes.addAll(settings.types());
            joinedTypes.addAll(laterTypes);
            return new DetectionSettings(joinedTypes, true, joinedScores, joinedThresholds);
        }
        // Undecided settings mean the applicable defaults, unless a later type among them is not
        // detected; then it must be removed explicitly.
        Set<PiType> defaultTypes = EnumSet.copyOf(RuntimeDetectionSettings.applicableTypes());
        // removeIf is true only when something was dropped; otherwise the settings stay undecided
        // so future default changes still apply.
        return defaultTypes.removeIf(type -> ExtendedDetection.LATER_TYPES.contains(type) && !laterTypes.contains(type))
                ? new DetectionSettings(defaultTypes, true, joinedScores, joinedThresholds)
                : new DetectionSettings(Set.of(), false, joinedScores, joinedThresholds);
    }

    /** Only what concerns {@link #COMMONS_3_12_TYPES}. */
    public DetectionSettings forReleasedVersions() {
        // Keeps decidesTypes, so deciding settings whose types are all later types become deciding
        // with an empty set, which the constructor allows.
        return new DetectionSettings(onlyReleased(types), decidesTypes, onlyReleased(scores),
                onlyReleased(autoApproveThresholds));
    }

    /** What these settings hold for {@link ExtendedDetection#LATER_TYPES}. */
    public ExtendedDetection beyondReleasedVersions() {
        // Undecided settings count every later type as detected; deciding ones only those in
        // types.
        return ExtendedDetection.of(ExtendedDetection.LATER_TYPES.stream()
                .filter(type -> !decidesTypes || types.contains(type))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(PiType.class))), scores, autoApproveThresholds);
    }

    /** Both maps in one; {@code later} wins on shared keys. */
    private static Map<PiType, Double> merged(Map<PiType, Double> released, Map<PiType, Double> later) {
        // EnumMap keeps key order by enum ordinal and accepts entries from any Map implementation.
        Map<PiType, Double> merged = new EnumMap<>(PiType.class);
        merged.putAll(released);
        merged.putAll(later);
        return merged;
    }

    private static Set<PiType> onlyReleased(Set<PiType> source) {
        return source.stream().filter(COMMONS_3_12_TYPES::contains)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(PiType.class)));
    }

    /**
     * Drops scores and thresholds of later types; those are written through ExtendedDetection
     * instead.
     */
    private static Map<PiType, Double> onlyReleased(Map<PiType, Double> source) {
        EnumMap<PiType, Double> kept = new EnumMap<>(PiType.class);
        source.forEach((type, value) -> {
            if (COMMONS_3_12_TYPES.contains(type)) kept.put(type, value);
        });
        return kept;
    }

    /** Serialization part: writes only {@link #forReleasedVersions()}. */
    static final class ReleasedPart extends StdConverter<DetectionSettings, DetectionSettings> {
        @Override
        public DetectionSettings convert(DetectionSettings value) {
            // Used as a Jackson converter so the released field never holds later types, which
            // older readers would not know.
            return value.forReleasedVersions();
        }
    }

}
