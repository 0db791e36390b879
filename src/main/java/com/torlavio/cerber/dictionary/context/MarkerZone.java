package com.torlavio.cerber.dictionary.context;

/**
 * One position-indexed receptive-field zone: "is there a marker of a given class
 * somewhere between {@code from} and {@code to}, relative to the candidate?".
 *
 * <p>Offsets are SIGNED word offsets - negative is to the left. A zone may not
 * span offset 0: the candidate itself is not context.</p>
 */
public record MarkerZone(String id, int from, int to) {

    /** Zones never reach beyond this distance. */
    public static final int MAX_DISTANCE = 64;

    /**
     * Both ends must sit on the same side of the candidate: from=-3,to=-1 is valid, while
     * from=-1,to=2 or any bound of 0 is rejected.
     */
    public MarkerZone {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Marker zone needs an id");
        }
        if (from > to) {
            throw new IllegalArgumentException(
                    "Marker zone " + id + " has from=" + from + " after to=" + to);
        }
        if (from == 0 || to == 0 || (from < 0 && to > 0)) {
            throw new IllegalArgumentException(
                    "Marker zone " + id + " must not span offset 0 (the candidate itself)");
        }
        // Bounds are inclusive, so ±64 is allowed and ±65 is not.
        if (Math.abs(from) > MAX_DISTANCE || Math.abs(to) > MAX_DISTANCE) {
            throw new IllegalArgumentException("Marker zone " + id + " exceeds +/-" + MAX_DISTANCE);
        }
    }

    /**
     * Both ends are inclusive, matching slots().
     */
    public boolean covers(int offset) {
        return offset >= from && offset <= to;
    }

    /** Number of offsets this zone covers. */
    public int slots() {
        // For example, from=-3,to=-1 gives 3 slots.
        return to - from + 1;
    }
}
