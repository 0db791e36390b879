package com.torlavio.cerber.dictionary.context;

import java.util.Arrays;

/**
 * The evidence about one candidate's context.
 *
 * @param observations
 *            one per requested offset
 * @param markers
 *            indexed as {@code markers[markerClassOrdinal][markerZoneOrdinal]}
 */
public record ContextFeatures(Observation[] observations, boolean[][] markers, Shape shape) {

    public boolean hasAnyMarker() {
        // True if any class was seen in any zone.
        for (boolean[] cls : markers) {
            for (boolean present : cls) {
                if (present) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ContextFeatures" + Arrays.toString(observations) + " shape=" + shape
                + (hasAnyMarker() ? " +markers" : "");
    }
}
