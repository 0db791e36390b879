/*
 * Collects the likelihood vectors added to each node during one scoring session and checks each
 * one as it arrives. When beliefs are needed, each node's factors go through the configured
 * combiner, are scaled so the largest entry is 1, and are asserted on the network query. Nodes
 * with an observed state are skipped. Each applyTo call passes every factor recorded so far, in
 * the order each node first received one.
 */
package com.torlavio.ai.binding;

import com.torlavio.graph.NetworkQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The per-node likelihood factors of one score() call.
 */
final class LikelihoodFactors {

    private final LikelihoodCombiner combiner;
    private final Map<BoundNode, List<double[]>> factorsByNode = new LinkedHashMap<>();

    LikelihoodFactors(LikelihoodCombiner combiner) {
        this.combiner = combiner;
    }

    /** Records a copy of one factor on {@code boundNode}; a null, wrong-length, negative or non-finite vector is refused. */
    void add(BoundNode boundNode, double[] likelihood) {
        validate(boundNode, likelihood, "Likelihood factor");
        // The clone keeps later changes to the caller's array from altering the recorded factor.
        factorsByNode.computeIfAbsent(boundNode, key -> new ArrayList<>()).add(likelihood.clone());
    }

    /**
     * Combines and asserts every recorded factor on the query, except on the nodes a state was
     * observed on.
     */
    void applyTo(NetworkQuery query, Set<BoundNode> excluded) {
        factorsByNode.forEach((boundNode, likelihoods) -> {
            if (!excluded.contains(boundNode)) {
                query.observeLikelihood(boundNode.getNode(), combine(boundNode, likelihoods));
            }
        });
    }

    double[] combine(BoundNode boundNode, List<double[]> likelihoods) {
        // The combiner gets an unmodifiable list, so it cannot add or remove stored factors.
        double[] combined = combiner.combine(boundNode, List.copyOf(likelihoods));
        // A combiner's output gets the same checks as its inputs: length, sign and finiteness.
        validate(boundNode, combined, "Combined likelihood");
        double max = maxOf(combined);
        // Under the default combiner, factors [1,0] and [0,1] multiply to [0,0] and are refused
        // here.
        if (max == 0) {
            throw new IllegalArgumentException(
                    "Likelihood factors on node " + boundNode.getLabel() + " combine to all zeros,"
                            + " which is impossible evidence; aimed " + describeAll(likelihoods));
        }
        // Scale so that the largest entry is 1.
        double[] normalized = new double[combined.length];
        // For example, combined [0.2, 0.5] has max 0.5 and becomes [0.4, 1].
        for (int index = 0; index < combined.length; index++) {
            normalized[index] = combined[index] / max;
        }
        return normalized;
    }

    static double maxOf(double[] values) {
        // Starting from 0 makes an empty or all-zero array return 0, which callers read as no
        // support.
        double max = 0;
        for (double value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    private static void validate(BoundNode boundNode, double[] values, String label) {
        if (values == null) {
            throw new IllegalArgumentException(label + " on node " + boundNode.getLabel() + " is null");
        }
        if (values.length != boundNode.getStates().size()) {
            throw new IllegalArgumentException(label + " on node " + boundNode.getLabel() + " has "
                    + values.length + " entries, expected one per state " + boundNode.getStates());
        }
        for (double entry : values) {
            // The negated comparison also rejects NaN, since NaN >= 0 is false.
            if (!(entry >= 0) || Double.isInfinite(entry)) {
                throw new IllegalArgumentException(label + " on node " + boundNode.getLabel()
                        + " has entry " + entry + ", expected finite and >= 0: " + Arrays.toString(values));
            }
        }
    }

    private static String describeAll(List<double[]> likelihoods) {
        return likelihoods.stream().map(Arrays::toString).toList().toString();
    }
}
