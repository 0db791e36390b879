package com.torlavio.ai.bnmodels.context;

import com.torlavio.ai.binding.BoundNode;
import com.torlavio.ai.binding.BoundState;
import com.torlavio.ai.binding.ModelBinding;
import com.torlavio.ai.contract.ShapeContract;
import com.torlavio.cerber.dictionary.context.ContextModelView;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The typed face of a context model: a model loaded against a
 * {@link ShapeContract}, with the contract's target node and every other node
 * of the model as an observation node.
 *
 * <p>Scoring takes evidence built by this model's own {@link EvidenceBuilder}
 * and returns the target's posterior.
 */
public final class TypedContextModel {

	public static final ShapeContract WORD_STAR = ShapeContract.of("word_star", "1", "WORD_TYPE",
			ContextNodeVocabulary.INSTANCE);

	public static final ShapeContract NAME_STAR = ShapeContract.of("name_star", "1", "NAME_TYPE",
			NameNodeVocabulary.INSTANCE);

	private final ModelBinding binding;

	private final BoundNode target;

	private final Map<String, BoundNode> children;

	private TypedContextModel(ModelBinding binding) {
		this.binding = binding;
		// The target is looked up by the contract's target id; every other node of the binding
		// becomes an observation node.
		target = binding.node(contract().targetId());
		Map<String, BoundNode> observationNodes = new LinkedHashMap<>();
		// Insertion order follows the binding's node list, which fixes the order observationNodes
		// reports.
		binding.nodeNames().stream().filter(name -> !name.equals(target.getLabel()))
				.forEach(name -> observationNodes.put(name, binding.node(name)));
		children = Collections.unmodifiableMap(observationNodes);
	}

	/** Opens a model against {@code contract}. */
	public static TypedContextModel load(Path path, String key, ShapeContract contract) throws IOException {
		Objects.requireNonNull(contract, "Contract is null");
		return new TypedContextModel(ModelBinding.open(path, key, contract));
	}

	public ShapeContract contract() {
		return (ShapeContract) binding.getContract();
	}

	public String targetNode() {
		return target.getLabel();
	}

	public List<String> targetStates() {
		return target.getStates();
	}

	/** The observation nodes the model carries, in the order the binding lists them. */
	public List<String> observationNodes() {
		// A fresh list each call, so callers may modify it without touching the model.
		return new ArrayList<>(children.keySet());
	}

	public boolean has(String node) {
		return children.containsKey(node);
	}

	/** The states {@code node} has. */
	public List<String> statesOf(String node) {
		return child(node).getStates();
	}

	/** The geometry the model declares; empty when it declares none. */
	public ContextGeometry geometry() {
		// Read anew from the binding's properties on every call.
		return ContextGeometry.readFrom(binding.getProperties());
	}

	/**
	 * The geometry, required to be present. A consumer that would rather fall
	 * back to its defaults calls {@link #geometry} instead.
	 */
	public ContextGeometry requireGeometry() {
		ContextGeometry geometry = geometry();
		if (geometry.isEmpty()) {
			throw new IllegalStateException("Model " + binding.getPath()
					+ " declares no geometry, so how far it looked cannot be read from it; "
					+ "rebuild it with a ContextGeometry");
		}
		return geometry;
	}

	public EvidenceBuilder evidence() {
		return new EvidenceBuilder(this);
	}

	/**
	 * Computes the target's posterior from evidence built by this model. Evidence
	 * built by another model is rejected.
	 */
	public Result score(Evidence evidence) {
		Objects.requireNonNull(evidence, "Evidence is null");
		// Identity, not equality: evidence counts as this model's only if built against this very
		// binding instance, so another load of the same file is rejected too.
		if (evidence.binding != binding) {
			throw new IllegalArgumentException("Evidence built by " + evidence.binding
					+ " cannot score the model loaded as " + binding);
		}
		return binding.query(session -> {
			// Observations are applied before the target likelihood, and beliefs are read only
			// after both are in the session.
			evidence.observations.values().forEach(session::observe);
			evidence.targetLikelihood.ifPresent(likelihood -> session.addLikelihood(target, likelihood));
			return new Result(target.getStates(), session.beliefs(target));
		});
	}

	private BoundNode child(String node) {
		BoundNode child = children.get(node);
		if (child == null) {
			// Unknown nodes fail here, so a typo in an observation surfaces when observe is called
			// rather than at scoring.
			throw new IllegalArgumentException("Model " + binding.getContract().id()
					+ " has no observation node " + node);
		}
		return child;
	}

	@Override
	public String toString() {
		return "TypedContextModel[" + binding.getContract().id() + ", " + target + ", "
				+ children.size() + " observation nodes, " + binding.getPath() + "]";
	}

	/**
	 * Collects evidence against the model that built it. Observations naming a
	 * node the model does not have throw as they are made: the caller reads the
	 * vocabulary off {@link TypedContextModel#observationNodes} and
	 * {@link TypedContextModel#statesOf}.
	 */
	public static final class EvidenceBuilder implements ContextModelView {

		private final TypedContextModel model;

		/**
		 * Keyed by node, so observing a node again replaces its earlier state instead of adding a
		 * second observation.
		 */
		private final Map<String, BoundState> observations = new LinkedHashMap<>();

		private double[] targetLikelihood;

		private EvidenceBuilder(TypedContextModel model) {
			this.model = model;
		}

		@Override
		public boolean has(String node) {
			return model.has(node);
		}

		@Override
		public List<String> statesOf(String node) {
			return model.statesOf(node);
		}

		/** Records the observation that {@code node} was in {@code state}. */
		@Override
		public void observe(String node, String state) {
			// The state is resolved now, so an unknown node or state fails at observe time.
			observations.put(node, model.child(node).stateOf(state));
		}

		/**
		 * Soft evidence on the target, one value per target state.
		 *
		 * @throws IllegalArgumentException for the wrong number of values, a
		 *     negative or non-finite value, or all zeros (impossible evidence)
		 */
		public EvidenceBuilder targetLikelihood(double... perTargetState) {
			Objects.requireNonNull(perTargetState, "Likelihood is null");
			List<String> targetStates = model.targetStates();
			if (perTargetState.length != targetStates.size()) {
				throw new IllegalArgumentException("Likelihood has " + perTargetState.length
						+ " entries but target " + model.targetNode() + " has states " + targetStates);
			}
			boolean anyPositive = false;
			for (double value : perTargetState) {
				if (!Double.isFinite(value) || value < 0.0) {
					throw new IllegalArgumentException("Likelihood entries must be finite and >= 0, found " + value);
				}
				// Entries need not sum to 1; only all zeros is rejected, since it would rule out
				// every target state.
				anyPositive |= value > 0.0;
			}
			if (!anyPositive) {
				throw new IllegalArgumentException("Likelihood is all zeros, which is impossible evidence");
			}
			// Cloned so later edits to the caller's array do not change the evidence; a later call
			// replaces an earlier likelihood.
			targetLikelihood = perTargetState.clone();
			return this;
		}

		public Evidence build() {
			// Evidence copies the observations, so the builder can keep adding without changing
			// evidence already built.
			return new Evidence(model.binding, observations, targetLikelihood);
		}
	}

	/** Evidence bound to the model that built it. */
	public static final class Evidence {

		private final ModelBinding binding;

		private final Map<String, BoundState> observations;

		private final Optional<double[]> targetLikelihood;

		private Evidence(ModelBinding binding, Map<String, BoundState> observations, double[] targetLikelihood) {
			this.binding = binding;
			this.observations = Map.copyOf(observations);
			// A null likelihood becomes empty, meaning no soft evidence on the target.
			this.targetLikelihood = Optional.ofNullable(targetLikelihood).map(double[]::clone);
		}

		@Override
		public String toString() {
			return "TypedContextModel.Evidence[" + observations.values() + ", targetLikelihood="
					+ targetLikelihood.map(Arrays::toString).orElse("none") + "]";
		}
	}

	/** The target's posterior, read by name. */
	public static final class Result {

		private final List<String> states;

		private final double[] posterior;

		private Result(List<String> states, double[] posterior) {
			this.states = states;
			this.posterior = posterior;
		}

		public double[] posterior() {
			return posterior.clone();
		}

		public double posteriorOf(String state) {
			// The posterior is indexed in the order of the target's states as given at
			// construction.
			int index = states.indexOf(state);
			if (index < 0) {
				throw new IllegalArgumentException("Target has no state " + state + "; it has " + states);
			}
			return posterior[index];
		}

		@Override
		public String toString() {
			return "TypedContextModel.Result[" + states + "=" + Arrays.toString(posterior) + "]";
		}
	}
}
