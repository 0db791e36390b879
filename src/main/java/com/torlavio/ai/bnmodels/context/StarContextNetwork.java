package com.torlavio.ai.bnmodels.context;

import com.torlavio.ai.IBayesianNetwork;
import com.torlavio.ai.ModelProvenance;
import com.torlavio.ai.TorlavioBayesianNetwork;

import java.util.Objects;

/**
 * Turns a {@link StarNetworkSpec} into a compiled two-level star network: the target is the parent
 * of every child, the target carries its prior and each child a CPT over the target's states. The
 * spec's provenance lines are attached as the provenance note.
 *
 * @see StarNetworkSpec
 */
public final class StarContextNetwork {

    private StarContextNetwork() {
    }

    public static IBayesianNetwork build(final StarNetworkSpec spec) {

        return build(spec, ContextGeometry.empty());
    }

    /**
     * The {@code geometry} is written into the network properties before compilation.
     */
    public static IBayesianNetwork build(final StarNetworkSpec spec, final ContextGeometry geometry) {

        Objects.requireNonNull(spec, "spec is null");
        Objects.requireNonNull(geometry, "geometry is null");
        final IBayesianNetwork net = new TorlavioBayesianNetwork();
        // Provenance is attached before any node is added.
        ModelProvenance.attach(net, spec.modelName(), StarContextNetwork.class,
                spec.provenanceLines().toArray(new String[0]));
        addNode(net, spec.target());
        for (final var child : spec.children()) {
            addNode(net, child);
            net.addArc(spec.target().id(), child.id());
        }
        // CPTs are set only after every node and arc exists, so each child's CPT can refer to the
        // target's states.
        net.setCpt(spec.target().id(), spec.target().cpt());
        for (final var child : spec.children()) {
            net.setCpt(child.id(), child.cpt());
        }
        geometry.writeTo(net);
        net.compile();
        return net;
    }

    private static void addNode(final IBayesianNetwork net, final StarNode node) {

        // Name, description and position are optional and are left unset when null.
        net.addNode(node.id(), IBayesianNetwork.NodeType.CPT, node.states().toArray(new String[0]));
        if (node.name() != null) {
            net.setNodeName(node.id(), node.name());
        }
        if (node.description() != null) {
            net.setNodeDescription(node.id(), node.description());
        }
        if (node.position() != null) {
            net.setNodePosition(node.id(), node.position());
        }
    }
}
