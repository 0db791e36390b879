package com.torlavio.ai.binding;

import com.torlavio.graph.NetworkQuery;

import java.util.HashSet;
import java.util.Set;

public final class ScoringSession {

    private final ModelBinding binding;
    private final NetworkQuery query;
    private final LikelihoodFactors factors;
    /**
     * Nodes given a state. Their likelihood factors are not asserted.
     */
    private final Set<BoundNode> observed = new HashSet<>();
    private boolean open = true;
    /**
     * True means the beliefs reflect all evidence so far. Any new evidence clears it, and the next
     * belief read asserts and propagates again.
     */
    private boolean dirty;

    ScoringSession(ModelBinding binding, NetworkQuery query, LikelihoodCombiner combiner) {
        this.binding = binding;
        this.query = query;
        factors = new LikelihoodFactors(combiner);
    }
    public void observe(BoundState boundState) {
        checkNode(boundState.getNode());
        query.observe(boundState.getNode().getNode(), boundState.getIndex());
        observed.add(boundState.getNode());
        dirty = false;
    }

    /** A single factor for {@code node}, combined with any others at assert time. */
    public void addLikelihood(BoundNode boundNode, double... likelihood) {
        checkNode(boundNode);
        factors.add(boundNode, likelihood);
        dirty = false;
    }

    /**
     * Makes the given vector act as the root's prior: its ratio to the prior read from the file
     * is added as a likelihood factor.
     */
    public void applyRatio(BoundNode boundNode, double... ratio) {
        checkNode(boundNode);
        // This checks that the node is a root and that the ratio has one entry per state. Both are
        // needed before dividing entry by entry.
        boundNode.setPrior(ratio);
        double[] prior = boundNode.getPrior();
        double[] rest = new double[prior.length];
        for (int index = 0; index < prior.length; index++) {
            // For example, a prior of {0.2, 0.8} and a target of {0.5, 0.5} give {2.5, 0.625}. The
            // file's prior times this equals the target.
            rest[index] = ratio[index] / prior[index];
        }
        addLikelihood(boundNode, rest);
    }

    public double belief(BoundState boundState) {
        checkNode(boundState.getNode());
        propagate();
        return query.belief(boundState.getNode().getNode(), boundState.getIndex());
    }

    public double[] beliefs(BoundNode boundNode) {
        checkNode(boundNode);
        propagate();
        // The clone keeps callers from changing the query's internal array.
        return query.beliefs(boundNode.getNode()).clone();
    }

    /** Called when the score() call returns; a session used afterwards is a logic error. */
    void close() {
        open = false;
    }

    private void propagate() {
        if (!dirty) {
            factors.applyTo(query, observed);
            query.updateBeliefs();
            dirty = true;
        }
    }

    /**
     * Every public call goes through here, so a closed session refuses everything, including
     * reads.
     */
    private void checkNode(BoundNode boundNode) {
        if (!open) {
            throw new IllegalStateException("Scoring used after its score() call returned");
        }
        if (boundNode.getBinding() != binding) {
            throw new IllegalArgumentException("Node " + boundNode.getLabel()
                    + " belongs to a different model binding");
        }
    }
}
