package com.torlavio.ai.bnmodels.context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The declaration of a two-level context star network: one target node and at least one child,
 * each child conditioned on the target. Node ids are unique; the target's CPT is a prior and each
 * child's CPT has one row per target state.
 *
 * @param modelName       the model name, required and not blank.
 * @param provenanceLines the lines of the provenance note.
 * @param target          the parent of every child.
 * @param children        the child nodes.
 */
public record StarNetworkSpec(
        String modelName,
        List<String> provenanceLines,
        StarNode target,
        List<StarNode> children
) {

    public StarNetworkSpec {

        if (modelName == null || modelName.isBlank()) {
            throw new IllegalArgumentException("Spec needs a model name");
        }
        Objects.requireNonNull(target, "target is null");
        Objects.requireNonNull(children, "children are null");
        if (children.isEmpty()) {
            throw new IllegalArgumentException("A star network with no children cannot learn anything from context");
        }
        // Null provenance lines become an empty list. The children are copied after the null and
        // empty checks.
        provenanceLines = List.copyOf(provenanceLines == null ? List.of() : provenanceLines);
        children = List.copyOf(children);
        // The target's id is added first, so a child that reuses the target's id counts as a
        // duplicate too.
        final Set<String> ids = new HashSet<>();
        ids.add(target.id());
        for (final var child : children) {
            if (!ids.add(child.id())) {
                throw new IllegalArgumentException("Duplicate node id: " + child.id());
            }
        }
        // The target is checked with a single conditioning row, as a prior. Each child gets one
        // row per target state, for example two rows for a true/false target.
        target.validateCpt(1);
        for (final var child : children) {
            child.validateCpt(target.states().size());
        }
    }

    /**
     * The target first, then the children in order.
     */
    public List<StarNode> allNodes() {

        final List<StarNode> result = new ArrayList<>(children.size() + 1);
        result.add(target);
        result.addAll(children);
        return result;
    }

    public List<String> childIds() {

        return children.stream().map(StarNode::id).toList();
    }
}
