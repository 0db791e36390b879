package com.torlavio.ai.binding;

import java.util.Arrays;
import java.util.List;

/**
 * Combines the likelihood factors an evidence source put on one node into the single vector
 * asserted there.
 */
@FunctionalInterface
public interface LikelihoodCombiner {

    /**
     * The default combiner: each factor is scaled by its own maximum (an all-zero factor
     * contributes zeros) and the scaled factors are multiplied entry by entry.
     */
    LikelihoodCombiner DEFAULT_COMBINER = (node, likelihoods) -> {
        // One entry per state of the node. Every entry starts at 1, so that multiplying the
        // factors in any order gives the same product.
        double[] combined = new double[node.getStates().size()];
        Arrays.fill(combined, 1);
        for (double[] likelihood : likelihoods) {
            double max = LikelihoodFactors.maxOf(likelihood);
            for (int index = 0; index < combined.length; index++) {
                // Scaling by the maximum keeps each factor in [0, 1]. For example, {2, 4} becomes
                // {0.5, 1}. A factor whose maximum is 0 zeroes every entry, and the combined
                // vector is then refused later.
                combined[index] *= max == 0 ? 0 : likelihood[index] / max;
            }
        }
        return combined;
    };

    /**
     * @param node        the node the factors were put on
     * @param likelihoods the factors of this node, in the order they were added; non-empty
     * @return the one likelihood vector to assert on the node
     */
    double[] combine(BoundNode node, List<double[]> likelihoods);
}
