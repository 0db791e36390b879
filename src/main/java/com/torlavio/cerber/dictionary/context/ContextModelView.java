package com.torlavio.cerber.dictionary.context;

import java.util.List;

/**
 * The slice of the model the extractors are allowed to touch: asking which nodes exist, which states a node carries,
 * and moving one of them.
 */
public interface ContextModelView {

    /**
     * Whether the model has a node with this id; callers check this before observing.
     */
    boolean has(String nodeId);

    /** The states a node carries. */
    List<String> statesOf(String nodeId);

    /** Move a node to what was found. */
    void observe(String nodeId, String state);
}
