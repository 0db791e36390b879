package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The detection of the types outside {@link DetectionSettings#COMMONS_3_12_TYPES}:
 * which of them to look for, with their scores and auto-approve thresholds.
 *
 * <p><b>Names, not enums.</b> A name this build does not know is kept in the
 * record and only left out of the typed views; unknown fields are ignored
 * ({@code @JsonIgnoreProperties(ignoreUnknown = true)}, as with
 * {@link AppliedTemplate}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ExtendedDetection(
        Set<String> types, Map<String, Double> scores, Map<String, Double> autoApproveThresholds
) {

    /** The field key of this record. */
    public static final String FIELD = "extendedDetection";

    /** Every type outside {@link DetectionSettings#COMMONS_3_12_TYPES}. */
    public static final Set<PiType> LATER_TYPES = Collections.unmodifiableSet(
            EnumSet.complementOf(EnumSet.copyOf(DetectionSettings.COMMONS_3_12_TYPES)));

    public ExtendedDetection {
        // A TreeSet makes the order of names stable; null names are dropped.
        types = types == null ? Set.of()
                : types.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.collectingAndThen(Collectors.toCollection(TreeSet::new),
                        Collections::unmodifiableSet));
        scores = withoutNulls(scores);
        autoApproveThresholds = withoutNulls(autoApproveThresholds);
    }

    public static ExtendedDetection none() {
        return new ExtendedDetection(Set.of(), Map.of(), Map.of());
    }

    /** The later types among {@code detected} and their values, by name. */
    static ExtendedDetection of(
            Set<PiType> detected, Map<PiType, Double> scores, Map<PiType, Double> thresholds
    ) {
        // Enum types in the released set are dropped, so they never enter this record.
        var names = detected.stream()
                .filter(LATER_TYPES::contains)
                .map(Enum::name)
                .collect(Collectors.toSet());
        return new ExtendedDetection(names, byName(scores), byName(thresholds));
    }

    /** The later types this build knows that are in the record. */
    public Set<PiType> detectedTypes() {
        var result = EnumSet.noneOf(PiType.class);
        // Names this build cannot resolve, or that name released types, are skipped but stay in
        // types.
        types.forEach(name -> typeNamed(name).ifPresent(result::add));
        return result;
    }

    /** The known types with their scores. */
    public Map<PiType, Double> scoresByType() {
        return byType(scores);
    }

    /** The known types with their auto-approve thresholds. */
    public Map<PiType, Double> thresholdsByType() {
        return byType(autoApproveThresholds);
    }

    /** The names in the record that are not a later type this build knows, sorted. */
    public Set<String> unknownNames() {
        // Collects unresolved names from all three fields, with duplicates merged.
        return Stream.of(types.stream(), scores.keySet().stream(), autoApproveThresholds.keySet().stream())
                .flatMap(names -> names)
                .filter(name -> typeNamed(name).isEmpty())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private static Optional<PiType> typeNamed(String name) {
        try {
            var type = PiType.valueOf(name);
            // A released type name also counts as unknown here, since this record only holds later
            // types.
            return LATER_TYPES.contains(type) ? Optional.of(type) : Optional.empty();
        } catch (IllegalArgumentException unknown) {
            return Optional.empty();
        }
    }

    private static Map<PiType, Double> byType(Map<String, Double> source) {
        var result = new EnumMap<PiType, Double>(PiType.class);
        source.forEach((name, value) -> typeNamed(name).ifPresent(type -> result.put(type, value)));
        return result;
    }

    private static Map<String, Double> byName(Map<PiType, Double> source) {
        var result = new TreeMap<String, Double>();
        source.forEach((type, value) -> {
            // Released types are dropped, matching of.
            if (LATER_TYPES.contains(type)) result.put(type.name(), value);
        });
        return result;
    }

    /** A sorted, unmodifiable copy without null keys or values; empty for null. */
    private static Map<String, Double> withoutNulls(Map<String, Double> source) {
        if (source == null) return Map.of();
        var result = new TreeMap<String, Double>();
        source.forEach((key, value) -> {
            // TreeMap rejects null keys, so they are filtered first; null values would break the
            // typed views.
            if (key != null && value != null) result.put(key, value);
        });
        return Collections.unmodifiableMap(result);
    }

}
