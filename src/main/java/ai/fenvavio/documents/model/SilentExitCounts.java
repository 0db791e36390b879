package ai.fenvavio.documents.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * How often each silent exit fired while the model was built.
 *
 * @param counts count per kind; a copy, so later increments never change it
 */
public record SilentExitCounts(Map<SilentExit, Long> counts) {

    public SilentExitCounts(Map<SilentExit, Long> counts) {
        Objects.requireNonNull(counts, "counts");
        // An EnumMap copy keeps the kinds in declaration order and detaches the record from the
        // builder's map; an empty input shares the immutable empty map.
        counts = counts.isEmpty() ? Map.of() : Collections.unmodifiableMap(new EnumMap<>(counts));
        this.counts = counts;
    }

    /**
     * Times {@code exit} fired; an absent kind is zero.
     *
     * @param exit the silent exit kind
     * @return count, zero when absent
     */
    public long countOf(SilentExit exit) {
        // A kind never counted reads as 0 rather than null.
        return counts.getOrDefault(exit, 0L);
    }
}
