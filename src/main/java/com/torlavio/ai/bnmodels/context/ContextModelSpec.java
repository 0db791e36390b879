package com.torlavio.ai.bnmodels.context;

import com.torlavio.ai.contract.Contract;
import com.torlavio.ai.contract.FixedListContract;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What a context model is made of: a binary target node with its prior, the declared features with
 * the span each one reaches, and the naming that turns a feature at an offset into a node id. The
 * node contract is derived from these.
 * <p>
 * Features and nodes are not the same thing: the feature is the value observed, the node is this
 * model's name for it at a given offset.
 *
 * @see ContextNodeVocabulary
 */
public final class ContextModelSpec {

    public static final String DEFAULT_TARGET_NODE = "WORD_OF_TYPE";

    public static final double DEFAULT_TARGET_PRIOR = 0.5;

    /**
     * The legacy model: the marker and type features, each over a symmetric span of five.
     */
    public static final ContextModelSpec LEGACY = builder("generic_context_legacy", "1")
            .feature(StandardFeature.MARKER, ContextSpan.symmetric(5))
            .feature(StandardFeature.TYPE, ContextSpan.symmetric(5))
            .build();

    private final String contractName;

    private final String contractVersion;

    private final String targetNodeId;

    private final double targetPrior;

    private final NodeNaming naming;

    private final Map<String, ContextFeature> features;

    private final Map<String, ContextSpan> spans;

    private final FixedListContract contract;

    /**
     * The spec checks that its node ids are distinct and do not collide with the target, and only
     * then derives the contract, so a bad naming fails at build time.
     */
    private ContextModelSpec(final Builder builder) {

        contractName = builder.contractName;
        contractVersion = builder.contractVersion;
        targetNodeId = builder.targetNodeId;
        targetPrior = builder.targetPrior;
        naming = builder.naming;
        // Copies are taken so that the builder can still be changed afterwards without affecting a
        // spec already built.
        features = Collections.unmodifiableMap(new LinkedHashMap<>(builder.features));
        spans = Collections.unmodifiableMap(new LinkedHashMap<>(builder.spans));
        // Naming is only trusted through this check: two features or offsets that map to the same
        // id would otherwise declare one contract node twice.
        final var contextIds = contextNodeIds();
        if (contextIds.stream().distinct().count() != contextIds.size()) {
            throw new IllegalStateException("Node naming produces duplicate ids for " + this);
        }
        if (contextIds.contains(targetNodeId)) {
            throw new IllegalStateException("Node naming collides with the target node " + targetNodeId);
        }
        // The target is declared first, then the context nodes in contextNodeIds order; every node
        // has the states "true" and "false".
        final var contractBuilder = FixedListContract.builder(contractName, contractVersion)
                .declareNode(targetNodeId, "true", "false");
        contextIds.forEach(nodeId -> contractBuilder.declareNode(nodeId, "true", "false"));
        contract = contractBuilder.build();
    }

    public static Builder builder(final String contractName, final String contractVersion) {

        return new Builder(contractName, contractVersion);
    }

    public FixedListContract contract() {

        return contract;
    }

    public String targetNodeId() {

        return targetNodeId;
    }

    public double targetPrior() {

        return targetPrior;
    }

    public Collection<ContextFeature> features() {

        // Returns a snapshot in declaration order; changing it does not alter the spec.
        return List.copyOf(features.values());
    }

    public boolean declares(final ContextFeature feature) {

        return features.containsKey(Objects.requireNonNull(feature, "Feature is null").id());
    }

    /**
     * Throws for an undeclared feature and never returns null; the lookup uses only the id, so a
     * different instance with the same id matches.
     */
    public ContextSpan span(final ContextFeature feature) {

        final var span = spans.get(Objects.requireNonNull(feature, "Feature is null").id());
        if (span == null) {
            throw new IllegalArgumentException("Feature " + feature.id() + " is not declared, declared features: " + features.keySet());
        }
        return span;
    }

    /**
     * The network node a feature's value at a signed offset becomes: the naming's spelling, inside
     * the span the feature declared.
     */
    public String nodeId(final ContextFeature feature, final int offset) {

        final var span = span(feature);
        // Offset 0 is always rejected here, because covers excludes the candidate.
        if (!span.covers(offset)) {
            throw new IllegalArgumentException("Offset " + offset + " is outside the span " + span + " of feature " + feature.id());
        }
        return naming.nodeId(feature, offset);
    }

    /**
     * Every context node of the model, features in declaration order and each feature's offsets
     * in ascending order.
     */
    public List<String> contextNodeIds() {

        return features.values().stream()
                .flatMap(feature -> span(feature).offsets().mapToObj(offset -> naming.nodeId(feature, offset)))
                .toList();
    }

    /**
     * Equals contextNodeIds().size(): span size counts left plus right, and 0 is never among the
     * offsets.
     */
    public int contextNodeCount() {

        return spans.values().stream().mapToInt(ContextSpan::size).sum();
    }

    /**
     * The geometry of the model: its own spans.
     */
    public ContextGeometry geometry() {

        return ContextGeometry.ofSpans(new LinkedHashMap<>(spans));
    }

    @Override
    public String toString() {

        final var result = new StringBuilder("ContextModelSpec{").append(contractName).append('/').append(contractVersion)
                .append(", target=").append(targetNodeId).append(", prior=").append(targetPrior);
        // Prints each feature as id plus span, for example "MARKER[-5, +5]".
        features.values().forEach(feature -> result.append(", ").append(feature.id()).append(span(feature)));
        return result.append('}').toString();
    }

    public static final class Builder {

        private final String contractName;

        private final String contractVersion;

        private String targetNodeId = DEFAULT_TARGET_NODE;

        private double targetPrior = DEFAULT_TARGET_PRIOR;

        private NodeNaming naming = NodeNaming.LEGACY;

        private final Map<String, ContextFeature> features = new LinkedHashMap<>();

        private final Map<String, ContextSpan> spans = new LinkedHashMap<>();

        private Builder(final String contractName, final String contractVersion) {

            this.contractName = Contract.requireName(contractName, "Contract name");
            this.contractVersion = Contract.requireVersion(contractVersion, "Contract version");
        }

        public Builder targetNode(final String nodeId) {

            Objects.requireNonNull(nodeId, "Target node id is null");
            if (nodeId.isBlank()) {
                throw new IllegalArgumentException("Target node id is blank");
            }
            targetNodeId = nodeId;
            return this;
        }

        /**
         * The initial P(true) of the binary target, inside [0, 1]; anything else is rejected.
         */
        public Builder targetPrior(final double prior) {

            // Written as a negated range test so that NaN also fails, since every comparison with
            // NaN is false.
            if (!(prior >= 0.0d && prior <= 1.0d)) {
                throw new IllegalArgumentException("Target prior outside [0, 1]: " + prior);
            }
            targetPrior = prior;
            return this;
        }

        public Builder naming(final NodeNaming naming) {

            this.naming = Objects.requireNonNull(naming, "Node naming is null");
            return this;
        }

        public Builder feature(final ContextFeature feature, final ContextSpan span) {

            Objects.requireNonNull(feature, "Feature is null");
            Objects.requireNonNull(span, "Span is null");
            final var id = feature.id();
            // putIfAbsent leaves the first declaration in place when a duplicate is rejected, so
            // its span is not overwritten.
            if (features.putIfAbsent(id, feature) != null) {
                throw new IllegalArgumentException("Feature " + id + " is declared twice");
            }
            spans.put(id, span);
            return this;
        }

        public Builder feature(final ContextFeature feature, final int left, final int right) {

            return feature(feature, ContextSpan.of(left, right));
        }

        public ContextModelSpec build() {

            // A spec needs at least one feature; otherwise the target would have no context nodes.
            if (features.isEmpty()) {
                throw new IllegalStateException("No feature declared for target " + targetNodeId);
            }
            return new ContextModelSpec(this);
        }
    }

    /**
     * The spelling of a feature's value at a signed offset.
     */
    @FunctionalInterface
    public interface NodeNaming {

        String nodeId(ContextFeature feature, int offset);

        /**
         * The legacy spelling: {@code <feature>_PREV_<n>} before the candidate,
         * {@code <feature>_NEXT_<n>} after it.
         */
        NodeNaming LEGACY = (feature, offset) -> feature.id() + (offset < 0 ? "_PREV_" : "_NEXT_") + Math.abs(offset);
    }
}
