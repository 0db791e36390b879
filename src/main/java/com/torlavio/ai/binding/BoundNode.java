package com.torlavio.ai.binding;

import com.torlavio.graph.Node;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BoundNode {

    private final ModelBinding binding;
    private final Node node;
    private final String label;
    /**
     * Keyed by state name. Each BoundState holds the position of its state in the file's outcome
     * order.
     */
    private final Map<String, BoundState> stateMap;
    private final List<String> outcomes;
    /** Non-null exactly when the node is a root ({@link #setPrior} relies on it). */
    private final double[] prior;

    BoundNode(ModelBinding binding, Node node) {
        this.binding = binding;
        this.node = node;
        this.label = node.getLabel();
        Map<String, BoundState> states = new LinkedHashMap<>();
        List<String> domain = node.getOutcomes();
        for (int index = 0; index < domain.size(); index++) {
            states.put(domain.get(index), new BoundState(this, domain.get(index), index));
        }
        stateMap = Map.copyOf(states);
        outcomes = List.copyOf(domain);
        // The prior is cloned at bind time. It is the file's prior for the life of the binding and
        // is never overwritten.
        prior = node.getParentsSize() == 0 ? node.getCpt().clone() : null;
    }

    /** The surface label. */
    public String getLabel() {
        return label;
    }
    public List<String> getStates() {
        return outcomes;
    }

    /** The state named {@code state}. */
    public BoundState stateOf(String state) {
        BoundState boundState = stateMap.get(state);
        if (boundState == null) {
            throw new IllegalArgumentException("Node " + label + " has no state " + state
                    + "; it has " + outcomes);
        }
        return boundState;
    }

    /** The root's prior as read from the file; {@code null} for a node with parents. */
    double[] getPrior() {
        return prior;
    }

    /** Checks that {@code values} can stand as this root's prior; it does not store them. */
    void setPrior(double[] values) {
        // A null prior means the node had parents at bind time.
        if (prior == null) {
            throw new IllegalArgumentException("Node " + label + " has parents, so it has no prior to rewrite");
        }
        // Only the length and null are checked here. Values are checked when the vector is used as
        // a likelihood.
        if (values == null || values.length != prior.length) {
            throw new IllegalArgumentException("Prior for node " + label + " needs one entry per state "
                    + outcomes);
        }
    }

    ModelBinding getBinding() {
        return binding;
    }

    Node getNode() {
        return node;
    }

    @Override
    public String toString() {
        return label + outcomes;
    }
}
