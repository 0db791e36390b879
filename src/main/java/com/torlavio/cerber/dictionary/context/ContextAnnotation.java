package com.torlavio.cerber.dictionary.context;

/**
 * Everything the extractor knows about one token, up front: whether it is a known marker and, failing that, the
 * strongest dictionary fact about it.
 * <p>
 * Nothing in here needs to know anything about any label, which is why this output is computed once per document and
 * shared by every candidate rather than being recomputed by each of them.
 */
public record ContextAnnotation(Observation observation, MarkerClass markerClass) {

    /**
     * NONE is the only class that means the token is not a marker.
     */
    public boolean isMarker() {
        return markerClass != MarkerClass.NONE;
    }
}
