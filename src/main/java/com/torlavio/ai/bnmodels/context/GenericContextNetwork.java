package com.torlavio.ai.bnmodels.context;

import com.torlavio.ai.IBayesianNetwork;
import com.torlavio.ai.ModelProvenance;
import com.torlavio.ai.TorlavioBayesianNetwork;

import java.util.Objects;

/**
 * Builds a context network from a {@link ContextModelSpec}: a binary target that is the parent of
 * every binary context node.
 * <p>
 * The network is untrained: the target carries the spec's prior and every context node a neutral
 * CPT. The spec is recorded in the provenance note and its geometry in the network properties.
 */
public final class GenericContextNetwork {

    /**
     * P(true), P(false) of a context node under each state of the target, all undecided.
     */
    private static final double[] NEUTRAL_CONTEXT_CPT = {0.5d, 0.5d, 0.5d, 0.5d};

    private GenericContextNetwork() {
    }

    /**
     * A new network is built on every call. Node and arc order follow contextNodeIds; the geometry
     * is written and the network compiled last.
     */
    public static IBayesianNetwork build(final ContextModelSpec spec) {

        Objects.requireNonNull(spec, "Spec is null");
        final IBayesianNetwork net = new TorlavioBayesianNetwork();
        final var target = spec.targetNodeId();
        net.addNode(target, IBayesianNetwork.NodeType.CPT, "true", "false");
        for (final var nodeId : spec.contextNodeIds()) {
            net.addNode(nodeId, IBayesianNetwork.NodeType.CPT, "true", "false");
            net.addArc(target, nodeId);
            // A neutral CPT of the node under every state of the target: the node carries no
            // information until it is trained.
            net.setCpt(nodeId, NEUTRAL_CONTEXT_CPT.clone());
        }
        // The target row is {prior, 1 - prior}; a prior of 0.5 gives {0.5, 0.5}.
        net.setCpt(target, new double[]{spec.targetPrior(), 1.0d - spec.targetPrior()});
        ModelProvenance.attach(
                net, target, GenericContextNetwork.class,
                "Spec: " + spec,
                "State: built from a spec, untrained — every context node carries a neutral CPT.");
        spec.geometry().writeTo(net);
        net.compile();
        return net;
    }
}
