package com.torlavio.graph.distributions;

import com.torlavio.graph.Info;
import com.torlavio.graph.Node;
import com.torlavio.graph.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * Shared plumbing for the {@link Distribution}s whose outcomes are discrete states.
 *
 * <p>It holds the declared outcome list, the per-outcome {@link Info} and the CPT
 * <em>shape</em> - the dimension sizes/offsets of the child × parents grid plus the raw
 * {@code data} array - so shape-only helpers ({@link #isSpecified()}, {@link #invalidate()})
 * can work on it. The probability reads/writes stay in {@link DistributionCpt}.
 *
 * @see DistributionCpt
 */
public abstract class DistributionDiscrete extends Distribution {
    private static final long serialVersionUID = -386945699879045555L;

    @Getter
    private final List<String> outcomes;

    // Per-outcome info, allocated on the first set.
    private List<Info> outcomeInfos;

    /**
     * The offsets and sizes of all dimensions in the multidimensional CPT, once the distribution
     * is specified (see {@link DistributionCpt#updateDimensions()}).
     */
    protected int[] dimensionsSizes;
    protected int[] dimensionsOffset;

    /** The CPT array, owned and read by {@link DistributionCpt}; {@code null} until specified. */
    protected double[] data;

    /**
     * Creates the shared discrete state: the declared outcomes and their validated labels, with no
     * CPT shape yet.
     *
     * @param outcomes the node outcomes
     * @param node     the distribution's node
     */
    protected DistributionDiscrete(List<String> outcomes, Node node) {
        super(node);

        if (outcomes == null) {
            throw new IllegalArgumentException("Adding null outcomes for node " + node.getLabel());
        }
        // Fewer than two outcomes is rejected, so every discrete node has at least two states.
        if (outcomes.size() < 2) {
            throw new IllegalArgumentException("Adding outcomes with less that 2 values for node " + node.getLabel());
        }

        String errmsg = Utils.validateLabelList(outcomes);
        if (errmsg != null) {
            throw new IllegalStateException(errmsg);
        }
        // Copied, so later changes to the caller's list do not alter the outcomes.
        this.outcomes = new ArrayList<>(outcomes);
    }

    @Override
    public void invalidate() {
        dimensionsSizes = null;
        dimensionsOffset = null;
        data = null;
    }

    @Override
    public boolean isSpecified() {
        // Both fields are required, because invalidate clears them together.
        return data != null && dimensionsSizes != null;
    }

    @Override
    public int getOutcomesSize() {
        return getOutcomes().size();
    }

    @Override
    public int getOutcomeIndex(String outcome) {
        int idx = 0;
        for (String o : outcomes) {
            if (o.equals(outcome)) {
                return idx;
            }
            idx++;
        }
        // Unknown outcomes, including null, return -1 instead of throwing.
        return -1;
    }

    @Override
    public Info getOutcomeInfo(int outcomeIdx) {
        if (outcomeInfos == null) {
            // Before any info has been set, every outcome reads as null, even for an out-of-range
            // index.
            return null;
        }
        return outcomeInfos.get(outcomeIdx);
    }

    @Override
    public void setOutcomeInfo(int outcomeIdx, Info info) {
        if (outcomeInfos == null) {
            // Pre-filled with nulls so that set works at any valid index.
            outcomeInfos = new ArrayList<>(Collections.nCopies(outcomes.size(), null));
        }
        outcomeInfos.set(outcomeIdx, info);
    }

}
