package com.torlavio.cerber.dictionary.context;

/** The stable node ids the packs and the language module agree on. */
public final class ContextNodeIds {

    private ContextNodeIds() {
    }

    public static final String SHAPE = "SHAPE";

    /** A quantised position, e.g. {@code OBS_PREV_1}, {@code OBS_NEXT_2}. */
    public static String observationNodeId(int offset) {
        // Offset 0 yields "OBS_NEXT_0"; -2 gives "OBS_PREV_2" and 2 gives "OBS_NEXT_2", so the
        // sign picks the prefix and only the magnitude is appended.
        return (offset < 0 ? "OBS_PREV_" : "OBS_NEXT_") + Math.abs(offset);
    }

    /** One marker class in one zone: {@code MARKER_<class>_<zone id>}. */
    public static String markerNodeId(MarkerClass markerClass, MarkerZone zone) {
        // Uses the enum constant name, not a display form, so renaming a MarkerClass constant
        // changes every derived node id.
        return "MARKER_" + markerClass.name() + "_" + zone.id();
    }
}
