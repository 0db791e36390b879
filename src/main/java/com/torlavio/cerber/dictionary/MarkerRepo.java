/*
 * Keeps marker strings grouped by MarkerType, with optional per-marker MarkerInfo. Two views are
 * kept: markers answers membership questions for isMarker, getMarkerTypes and getByType, while
 * markerMap and markerInfos answer getMarkerInfo. addMarker updates both views, but setMarker
 * touches only markers, so getMarkerInfo returns null for strings added that way.
 */
package com.torlavio.cerber.dictionary;

import static java.util.Objects.requireNonNull;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

public class MarkerRepo implements Serializable {
    @Serial
    private static final long serialVersionUID = 6084180906627344474L;

    private final Map<MarkerType, Set<String>> markers = new EnumMap<>(MarkerType.class);

    /**
     * Maps a marker string to, per type, an index into markerInfos, or -1 when addMarker got no
     * MarkerInfo.
     */
    private final Map<String, Map<MarkerType, Integer>> markerMap = new HashMap<>();
    private final List<MarkerInfo> markerInfos = new ArrayList<>();

    private static final String MARKER_TYPE_NULL = "Marker type is null";
    public static final double NEUTRAL_LIFT = 1.0;

    @Data
    public static class MarkerInfo implements Serializable {
        @Serial
        private static final long serialVersionUID = 2L;

        private boolean pre = true;
        private boolean post = true;
        private double preLift = NEUTRAL_LIFT;
        private double postLift = NEUTRAL_LIFT;

        /**
         * Resets the lift of a disabled side to NEUTRAL_LIFT; with pre false and preLift 1.5,
         * preLift becomes 1.0.
         */
        public void normalizeLifts() {
            if (!pre)
                preLift = NEUTRAL_LIFT;

            if (!post)
                postLift = NEUTRAL_LIFT;
        }

    }

    public static final MarkerInfo DEFAULT_MARKER_INFO = new MarkerInfo();

    /**
     * Seeds an empty set for each type, so lookups by type find a set from the start.
     */
    public MarkerRepo() {
        for (MarkerType markerType : MarkerType.values()) {
            markers.put(markerType, new HashSet<>());
        }
    }

    public void setMarker(MarkerType markerType, String markerString) {
        requireNonNull(markerType, MARKER_TYPE_NULL);
        requireNonNull(markerString, "Marker value is null");
        // Only this method rejects blank strings; addMarker accepts them.
        if (markerString.isBlank())
            throw new IllegalStateException("Marker value is blank");
        final var set = markers.computeIfAbsent(markerType, k -> new HashSet<>());
        set.add(markerString);
    }

    public boolean isMarker(MarkerType markerType, String markerString) {
        requireNonNull(markerType, MARKER_TYPE_NULL);
        final var typeBucket = markers.getOrDefault(markerType, Set.of());
        return typeBucket.contains(markerString);
    }

    public MarkerInfo getMarkerInfo(String markerString, MarkerType markerType) {
        requireNonNull(markerString, "Marker string is null");
        requireNonNull(markerType, MARKER_TYPE_NULL);
        // Null means the marker was never given through addMarker, or not for this type.
        if (!markerMap.containsKey(markerString))
            return null;
        if (!markerMap.get(markerString).containsKey(markerType))
            return null;
        int markerInfoId = markerMap.get(markerString).get(markerType);
        // -1 marks a marker added without its own info
        if (markerInfoId == -1)
            return DEFAULT_MARKER_INFO;
        return markerInfos.get(markerInfoId);
    }

    /**
     * Checks the type sets in enum order and creates the result set only on the first match; with
     * no match it returns the immutable Set.of().
     */
    public Set<MarkerType> getMarkerTypes(String markerString) {
        Set<MarkerType> result = null;

        for (var markerType : MarkerType.values()) {
            if (markers.getOrDefault(markerType, Set.of()).contains(markerString)) {
                if (result == null) {
                    result = new HashSet<>();
                }

                result.add(markerType);
            }
        }

        if (result == null) {
            result = Set.of();
        }

        return result;
    }

    public Set<String> getByType(MarkerType markerType) {
        return markers.getOrDefault(markerType, Set.of());
    }

    public void addMarker(MarkerType markerType, String marker) {
        addMarker(markerType, marker, null);
    }

    public void addMarker(MarkerType markerType, String marker, MarkerInfo markerInfo) {
        requireNonNull(marker, "Marker is null");
        requireNonNull(markerType, "Marker type is null");

        markers.putIfAbsent(markerType, new HashSet<>());
        markers.get(markerType).add(marker);

        final int markerInfoId;
        // Each info gets the next list index as its id, so infos are never shared or reused;
        // adding the same marker and type again replaces the stored id, and getMarkerInfo then
        // returns the newest info or the default if none was given.
        if (markerInfo != null) {
            markerInfoId = markerInfos.size();
            markerInfos.add(markerInfo);
        } else {
            markerInfoId = -1;
        }

        markerMap.putIfAbsent(marker, new EnumMap<>(MarkerType.class));
        markerMap.get(marker).put(markerType, markerInfoId);
    }
}
