package com.torlavio.ai.binding;

import com.torlavio.ai.contract.FixedListContract;
import com.torlavio.graph.Network;
import com.torlavio.graph.Node;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * A {@link ModelBinding} precondition over the raw network, for what the contract cannot say:
 * a root's prior, a node's parentage, the file's network properties.
 */
public final class ModelCheck {

    private final String description;
    private final Function<Network, Optional<String>> violation;
    /**
     * Refusals are reported in the order of this reason, so a check that used an earlier reason
     * would be reported first.
     */
    private final ModelFileRefusedException.Reason reason;

    /**
     * A check built this way reports PRECONDITION_FAILED.
     */
    private ModelCheck(String description, Function<Network, Optional<String>> violation) {
        this(description, violation, ModelFileRefusedException.Reason.PRECONDITION_FAILED);
    }

    private ModelCheck(String description, Function<Network, Optional<String>> violation,
            ModelFileRefusedException.Reason reason) {
        this.description = description;
        this.violation = violation;
        this.reason = reason;
    }
    /**
     * The named node is a root with a strictly positive prior over all its states.
     *
     * @param nodeId root node identifier
     */
    public static ModelCheck rootWithPositivePrior(String nodeId) {
        Objects.requireNonNull(nodeId, "Node id is null");
        return new ModelCheck("node " + nodeId + " is a root with a strictly positive prior", network -> {
            Node node = network.getNode(nodeId);
            if (node == null) {
                return Optional.of("node " + nodeId + " is missing");
            }
            if (node.getParentsSize() != 0) {
                // A root is a node with no parents. Any parent makes the file's CPT a conditional
                // table, not a prior.
                return Optional.of("node " + nodeId + " has " + node.getParentsSize() + " parents, expected a root");
            }
            double[] prior = node.getCpt();
            for (int index = 0; index < prior.length; index++) {
                // Written as !(x > 0) so that a NaN prior also counts as a violation. Zero is
                // refused as well.
                if (!(prior[index] > 0)) {
                    return Optional.of("node " + nodeId + " has prior " + prior[index] + " on state "
                            + node.getOutcomes().get(index) + ", expected > 0");
                }
            }
            return Optional.empty();
        });
    }

    /**
     * The named node has the named one as its only parent.
     *
     * @param nodeId child node identifier
     * @param parentId expected sole parent
     */
    public static ModelCheck onlyParent(String nodeId, String parentId) {
        Objects.requireNonNull(nodeId, "Node id is null");
        Objects.requireNonNull(parentId, "Parent id is null");
        return new ModelCheck("node " + nodeId + " has only the parent " + parentId, network -> {
            Node node = network.getNode(nodeId);
            if (node == null) {
                return Optional.of("node " + nodeId + " is missing");
            }
            List<String> parents = node.getParents().stream().map(Node::getLabel).toList();
            // The list must equal exactly [parentId]. No parents, a different parent, or extra
            // parents all fail.
            return parents.equals(List.of(parentId))
                    ? Optional.empty()
                    : Optional.of("node " + nodeId + " has parents " + parents);
        });
    }
    /**
     * Every node in the file is on the surface of the given fixed-list contract.
     *
     * @param contract fixed-list contract whose node set the file must not exceed
     * @return surface check
     */
    public static ModelCheck surfaceCovered(FixedListContract contract) {
        Objects.requireNonNull(contract, "Contract is null");
        return new ModelCheck("every node of the file is on the surface of " + contract.id(),
                network -> network.getAllNodes().stream().map(Node::getLabel)
                        .filter(label -> !contract.nodes().containsKey(label))
                        .sorted().findFirst().map(label -> "node " + label + ", which the spec does not cover"),
                ModelFileRefusedException.Reason.PARTIAL_SPEC);
    }

    /**
     * Escape hatch for a precondition no predefined check can name; the description is what a
     * refusal reports, so write it as the thing that must hold.
     *
     * @param description what must hold, as a refusal will report it
     * @param violation properties to {@link Optional#of(Object) problem}, otherwise empty
     * @return custom check
     */
    public static ModelCheck custom(String description, Function<Map<String, String>, Optional<String>> violation) {
        Objects.requireNonNull(description, "Description is null");
        Objects.requireNonNull(violation, "Violation is null");
        // The custom function sees only an immutable copy of the network properties, never the
        // network itself.
        return new ModelCheck(description, network -> violation.apply(Map.copyOf(network.getNetworkProperties())));
    }
    /** Reason stamped on a refusal raised by this check. */
    ModelFileRefusedException.Reason getReason() {
        return reason;
    }

    /** The described problem when the raw network violates this precondition. */
    Optional<String> check(Network network) {
        return violation.apply(network);
    }

    @Override
    public String toString() {
        return description;
    }
}
