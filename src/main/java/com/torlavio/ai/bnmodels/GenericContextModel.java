/*
 * Wraps a bound model file that has one target node and context nodes laid out by a
 * ContextModelSpec, and scores evidence against it. load opens the binding with the spec's
 * contract and the checks from preconditions; one of these checks compares the spans the file
 * declares with the spec's spans. Callers get an EvidenceBuilder from evidence(spec) and add
 * observations keyed by the node id the spec gives for a feature and offset; build() freezes them
 * into Evidence. score first checks that the evidence's contract equals the spec's. In a single
 * binding query it then applies the optional target prior and each observation in insertion order,
 * and reads the target's true and false beliefs into a Result.
 */
package com.torlavio.ai.bnmodels;

import com.torlavio.ai.binding.ModelCheck;
import com.torlavio.ai.binding.ModelBinding;
import com.torlavio.ai.binding.ScoringSession;
import com.torlavio.ai.binding.BoundNode;
import com.torlavio.ai.binding.BoundState;
import com.torlavio.ai.bnmodels.context.ContextFeature;
import com.torlavio.ai.bnmodels.context.ContextGeometry;
import com.torlavio.ai.bnmodels.context.ContextModelSpec;
import com.torlavio.ai.bnmodels.context.ContextSpan;
import com.torlavio.ai.contract.Contract;
import com.torlavio.ai.contract.FixedListContract;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * A model with one target node and context nodes whose reach is described by a
 * {@link ContextModelSpec}.
 */
public final class GenericContextModel {

    private static final String TRUE = "true";
    private static final String FALSE = "false";
    /**
     * Floor used by clamp: a probability of 0 becomes 1e-10 and 1 becomes 1 - 1e-10, so no soft
     * observation gives either state a weight of exactly zero.
     */
    private static final double EPSILON = 1e-10;

    private final ModelBinding binding;
    private final ContextModelSpec spec;
    private final BoundNode target;
    private final BoundState targetTrue;
    private final BoundState targetFalse;

    /**
     * Resolves the target node and its "true" and "false" states once, so score can read beliefs
     * without looking them up on every query.
     */
    private GenericContextModel(final ModelBinding binding, final ContextModelSpec spec) {
        this.binding = binding;
        this.spec = spec;
        this.target = binding.node(spec.targetNodeId());
        this.targetTrue = target.stateOf(TRUE);
        this.targetFalse = target.stateOf(FALSE);
    }

    /**
     * Load and check the file against {@code spec}.
     *
     * @param file the model file.
     * @param key  the key the file is opened with.
     * @param spec the reach the file is expected to declare.
     * @throws IOException when the file cannot be read.
     */
    public static GenericContextModel load(final Path file, final String key, final ContextModelSpec spec)
            throws IOException {
        // Checked before use, because the spec supplies both the contract and the checks passed to
        // the binding.
        Objects.requireNonNull(spec, "Spec is null");
        return new GenericContextModel(
                ModelBinding.open(file, key, spec.contract(), preconditions(spec)), spec);
    }

    /**
     * The checks the binding runs on the file when it is loaded.
     *
     * @param spec the reach the file is expected to declare.
     */
    public static ModelCheck[] preconditions(final ContextModelSpec spec) {
        // The checks are, in order: contract surface coverage, a positive prior on the target
        // root, one only-parent check per context node, and the reach comparison.
        Objects.requireNonNull(spec, "Spec is null");
        final List<ModelCheck> out = new ArrayList<>();
        out.add(ModelCheck.surfaceCovered(spec.contract()));
        out.add(ModelCheck.rootWithPositivePrior(spec.targetNodeId()));
        // Each context node id must have the target as its only parent; an empty id list adds no
        // check here.
        spec.contextNodeIds()
                .forEach(id -> out.add(ModelCheck.onlyParent(id, spec.targetNodeId())));
        // The description embeds the spec's spans, so a failed check names the expected reach; the
        // lambda returns a mismatch message or empty.
        out.add(ModelCheck.custom(
                "the reach the file declares is " + spec.geometry().spans(),
                properties -> reachMismatch(spec, properties)));
        return out.toArray(ModelCheck[]::new);
    }

    private static Optional<String> reachMismatch(final ContextModelSpec spec,
            final Map<String, String> properties) {
        final Map<String, ContextSpan> declared;
        try {
            // A failure to parse the declared geometry becomes the check's message instead of
            // escaping from the check.
            declared = ContextGeometry.readFrom(properties).spans();
        } catch (final IllegalStateException e) {
            return Optional.of(e.getMessage());
        }
        // A file that declares no spans is not contradicted here.
        if (declared.isEmpty()) {
            return Optional.empty();
        }
        // Only features the spec lists are compared, so extra spans in the file pass. The first
        // mismatch wins: if the file declares spans only for "a" and the spec has "b", the message
        // is "no span for feature b, but spans for [a]".
        for (final ContextFeature feature : spec.features()) {
            final ContextSpan found = declared.get(feature.id());
            if (!spec.span(feature).equals(found)) {
                return Optional.of(found == null
                        ? "no span for feature " + feature.id() + ", but spans for " + declared.keySet()
                        : "feature " + feature.id() + " reaching " + found);
            }
        }
        return Optional.empty();
    }

    public Contract contract() {
        return binding.getContract();
    }

    public ContextModelSpec spec() {
        return spec;
    }

    /** The reach as the file itself declares it. */
    public ContextGeometry geometry() {
        // Parsed anew from the binding's properties on each call. Because the load check accepts a
        // file that declares no spans, this can hold no spans while spec().geometry() has some.
        return ContextGeometry.readFrom(binding.getProperties());
    }

    /**
     * The builder takes node ids from the spec and stamps the spec's contract into the Evidence,
     * which score later compares.
     */
    public static EvidenceBuilder evidence(final ContextModelSpec spec) {
        return new EvidenceBuilder(spec);
    }

    /**
     * Score the evidence.
     *
     * @throws IllegalArgumentException when the evidence was built for a different contract.
     */
    public Result score(final Evidence evidence) {
        Objects.requireNonNull(evidence, "Evidence is null");
        // Evidence from a different spec could name node ids this binding lacks, so it is rejected
        // before any query runs.
        if (!evidence.contract.equals(spec.contract())) {
            throw new IllegalArgumentException("Evidence built for " + evidence.contract.toString()
                    + " cannot score a model of " + spec.contract().toString());
        }

        // All steps share one scoring session s, and the Result the lambda returns is what query
        // hands back.
        return binding.query(s -> {
            // A prior p is applied as the ratio [p, 1 - p] over the target's true and false
            // states; for p = 0.3 that is true 0.3 and false 0.7.
            evidence.targetPrior.ifPresent(
                    p -> s.applyRatio(target, likelihood(target, p, 1.0D - p)));
            // Positions iterate in insertion order, and each observation resolves its context node
            // by id.
            evidence.positions.forEach((nodeId, observation) ->
                    observation.apply(s, target, binding.node(nodeId)));
            return new Result(s.belief(targetTrue), s.belief(targetFalse));
        });
    }

    /**
     * Places the values by where "true" and "false" sit in the node's state list, so the file's
     * state order does not matter; with states [false, true], (0.8, 0.2) yields [0.2, 0.8]. The
     * array has two slots, so the node must have exactly those two states.
     */
    private static double[] likelihood(final BoundNode node, final double givenTarget, final double givenNotTarget) {
        final double[] out = new double[2];
        out[node.getStates().indexOf(TRUE)] = givenTarget;
        out[node.getStates().indexOf(FALSE)] = givenNotTarget;
        return out;
    }

    /**
     * The three observation kinds differ in which node receives evidence and in whether it is soft
     * or hard.
     */
    private sealed interface Observation permits TargetLikelihood, Uncertain, Certain {
        void apply(ScoringSession s, BoundNode target, BoundNode node);
    }

    private record TargetLikelihood(double givenTarget, double givenNotTarget) implements Observation {
        @Override
        public void apply(final ScoringSession s, final BoundNode target, final BoundNode node) {
            // The likelihood goes on the target node itself, not on the context node, after
            // clamping; (1.0, 0.0) is applied as (1 - 1e-10, 1e-10).
            s.addLikelihood(target, likelihood(target, clamp(givenTarget), clamp(givenNotTarget)));
        }
    }

    private record Uncertain(double confidence) implements Observation {
        @Override
        public void apply(final ScoringSession s, final BoundNode target, final BoundNode node) {
            // Soft evidence on the context node: confidence c for true and 1 - c for false, so 0.9
            // gives [0.9, 0.1] after clamping.
            final double c = clamp(confidence);
            s.addLikelihood(node, likelihood(node, c, 1.0D - c));
        }
    }

    private record Certain(boolean present) implements Observation {
        @Override
        public void apply(final ScoringSession s, final BoundNode target, final BoundNode node) {
            // Hard evidence fixing the context node's state; unlike the other kinds, it is not
            // clamped.
            s.observe(node.stateOf(present ? TRUE : FALSE));
        }
    }

    /** Collects observations keyed by the id of the node that carries them. */
    public static final class EvidenceBuilder {

        private final ContextModelSpec spec;
        private OptionalDouble targetPrior = OptionalDouble.empty();
        /**
         * Keyed by node id, so a second observation for the same feature and offset replaces the
         * first but keeps the first one's place in the iteration order.
         */
        private final Map<String, Observation> positions = new LinkedHashMap<>();

        private EvidenceBuilder(final ContextModelSpec spec) {
            this.spec = Objects.requireNonNull(spec, "Spec is null");
        }

        public EvidenceBuilder targetPrior(final double prior) {
            requireProbability(prior, "Target prior");
            this.targetPrior = OptionalDouble.of(prior);
            return this;
        }

        public EvidenceBuilder observe(final ContextFeature feature, final int offset, final double support) {
            requireProbability(support, "Support");
            // Shorthand for a complementary pair: a support of 0.9 means 0.9 given the target and
            // 0.1 otherwise.
            return observe(feature, offset, support, 1.0D - support);
        }

        public EvidenceBuilder observe(final ContextFeature feature, final int offset,
                final double givenTarget, final double givenNotTarget) {
            // Each value must lie in [0, 1], but the two need not sum to one.
            requireProbability(givenTarget, "P(observation | target)");
            requireProbability(givenNotTarget, "P(observation | not target)");
            positions.put(spec.nodeId(feature, offset), new TargetLikelihood(givenTarget, givenNotTarget));
            return this;
        }

        public EvidenceBuilder observeUncertain(final ContextFeature feature, final int offset, final double confidence) {
            requireProbability(confidence, "Confidence");
            positions.put(spec.nodeId(feature, offset), new Uncertain(confidence));
            return this;
        }

        public EvidenceBuilder observeCertain(final ContextFeature feature, final int offset, final boolean present) {
            positions.put(spec.nodeId(feature, offset), new Certain(present));
            return this;
        }

        /**
         * Evidence copies the positions, so later builder calls do not change Evidence that has
         * already been built.
         */
        public Evidence build() {
            return new Evidence(spec.contract(), targetPrior, positions);
        }
    }

    /** An immutable statement of what was seen. */
    public static final class Evidence {

        private final FixedListContract contract;
        private final OptionalDouble targetPrior;

        /** Node id to observation. Unobserved nodes are absent. */
        private final Map<String, Observation> positions;

        private Evidence(final FixedListContract contract, final OptionalDouble targetPrior,
                final Map<String, Observation> positions) {
            this.contract = contract;
            this.targetPrior = targetPrior;
            // The copy keeps insertion order, which fixes the order in which score applies the
            // observations.
            this.positions = Collections.unmodifiableMap(new LinkedHashMap<>(positions));
        }

        @Override
        public String toString() {
            return "GenericContextModel.Evidence[" + contract.toString()
                    + ", targetPrior=" + targetPrior + ", " + positions + "]";
        }
    }

    /** Posterior beliefs for the target. */
    public static final class Result {

        /**
         * Belief in the target's "true" state; notPosterior holds its "false" state.
         */
        private final double posterior;
        private final double notPosterior;

        private Result(final double posterior, final double notPosterior) {
            this.posterior = posterior;
            this.notPosterior = notPosterior;
        }

        public double posterior() {
            return posterior;
        }

        public double[] targetBeliefs() {
            // A new array on each call, ordered {true, false}, so callers may change it without
            // affecting this Result.
            return new double[] {posterior, notPosterior};
        }

        @Override
        public String toString() {
            return "GenericContextModel.Result[posterior=" + posterior + "]";
        }
    }

    private static void requireProbability(final double value, final String what) {
        // Written as a negated range test so that NaN fails too, since every comparison with NaN
        // is false.
        if (!(value >= 0.0D && value <= 1.0D)) {
            throw new IllegalArgumentException(what + " outside [0, 1]: " + value);
        }
    }

    /** Keeps a probability strictly inside (0, 1). */
    private static double clamp(final double value) {
        // For example, 0.0 becomes 1e-10, 0.5 stays 0.5 and 1.0 becomes 1 - 1e-10.
        return Math.min(Math.max(value, EPSILON), 1.0D - EPSILON);
    }
}
