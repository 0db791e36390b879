package com.torlavio.graph.distributions;

import com.torlavio.graph.Info;
import com.torlavio.graph.Node;

import java.io.Serializable;
import java.util.List;

/**
 * The distribution of a node: which outcomes it has and the CPT linking it to its parents.
 * This base class does <em>not</em> hold the CPT values itself. What is shared is the contract:
 * the outcome list, the node back-reference, CPT-shape invalidation ({@link #invalidate()},
 * {@link #isSpecified()}) and the optional per-outcome {@link Info}.
 *
 * @see com.torlavio.graph.Node
 * @see DistributionDiscrete
 * @see DistributionCpt
 */
public abstract class Distribution implements Serializable {

    private static final long serialVersionUID = -3936305044326587220L;

    /**
     * Transient because a node is not serialised with its distribution; it is null after
     * deserialisation until rebind is called.
     */
    protected transient Node node;

    /**
     * Binds the distribution to its node. The node reference is transient and, after
     * deserialisation, has to be re-bound through {@link #rebind(Node)}.
     */
    protected Distribution(Node node) {
        // Rejected at construction, so subclasses may dereference node without null checks.
        if (node == null) {
            throw new IllegalArgumentException("Creating distribution for null node");
        }
        this.node = node;
    }

    /**
     * Re-binds the node reference, e.g. after deserialisation.
     */
    public void rebind(final Node node) {
        // Rejecting null here preserves the same non-null invariant after deserialisation.
        if (node == null) {
            throw new IllegalArgumentException("Rebinding distribution to null node");
        }
        this.node = node;
    }

    /** @return the distribution type. */
    public abstract Node.DistributionType getType();

    /** @return the list of valid node outcomes linked to a {@link Distribution}. */
    public abstract List<String> getOutcomes();

    /** @return the number of node outcomes */
    public abstract int getOutcomesSize();

    /** @return the CPT values. */
    public abstract double[] getCpt();

    /** Sets the CPT values, replacing the existing ones. */
    public abstract void setCpt(double[] cpt);

    /**
     * @param indices the child state followed by the parents states, in the parents list order.
     * @return the probability of the child state for a given parents state.
     */
    public abstract double getProbability(int[] indices);

    /**
     * @param idx the index in the CPT
     * @return the probability at the given index.
     */
    public abstract double getProbability(int idx);

    /** Drops the CPT mapping, which will have to be specified again. */
    public abstract void invalidate();

    /** @return whether the CPT mapping is specified. */
    public abstract boolean isSpecified();

    /** @return the position of the given outcome. */
    public abstract int getOutcomeIndex(String outcome);

    /**
     * Returns the {@link Info} linked to a particular node outcome.
     *
     * @param outcomeIdx the node state index
     * @return the {@link Info} linked to the given node outcome.
     */
    public abstract Info getOutcomeInfo(int outcomeIdx);

    /** Sets the {@link Info} object linked to the node outcome. */
    public abstract void setOutcomeInfo(int outcomeIdx, Info info);

    /**
     * Callback when a new parent is added to a node
     *
     * @param parent the new parent.
     */
    public void onAddParent(final Node parent) {
        // The CPT mapping must be invalidated, as a new parent changes the CPT layout.
        invalidate();
    }

}
