package com.torlavio.graph.algorithms.jointree;

import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.NetworkQuery;
import com.torlavio.graph.Node;
import com.torlavio.graph.inference.InconsistentEvidenceException;
import com.torlavio.graph.inference.JoinTreeConstruction;
import com.torlavio.graph.inference.PosteriorAssessor;
import com.torlavio.graph.inference.QueryWorkspace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exact inference over a forest of join trees, one per connected component of the moral graph.
 * Clique potentials built from the distributions are shared by all workspaces; evidence, messages
 * and beliefs live in each workspace.
 */
public class JoinTreeAlgorithm implements PosteriorAssessor, Serializable {

	private static final Logger log = LoggerFactory.getLogger(JoinTreeAlgorithm.class);

	private static final long serialVersionUID = -8260360138300928807L;

	private final BayesianNetwork net;
	private final List<JoinTree> joinTrees;
	private final Map<Node, Clique> nodeToClique;
	private final Map<Clique, List<Node>> cliqueToNodes;

	/**
	 * Cliques whose potentials must be rebuilt from their nodes' distributions.
	 * When this set is empty and {@link #fullPotentialRebuild} is false, the
	 * cached potentials are reused and only the propagation step is re-run.
	 */
	private final Set<Clique> dirtyCliques;

	/**
	 * When true, the next rebuild recomputes every tree's potentials instead of only the dirty
	 * cliques. It starts true so the first rebuild covers everything.
	 */
	private boolean fullPotentialRebuild;

	/**
	 * True while the shared clique potentials (identical in every workspace) hold
	 * the current model, i.e. every pending distribution change has already been
	 * rebuilt into them. What is {@code synchronized} is the <em>rebuild</em>
	 * itself, which mutates those shared potentials.
	 */
	private volatile boolean potentialsValid;

	/**
	 * Counter of completed potentials rebuilds. Each call to
	 * {@link #ensurePotentials()} that actually rebuilt bumps this counter; a
	 * {@link JoinTreeWorkspace} that has propagated a given version is not
	 * propagated again until the version moves on.
	 */
	private volatile long modelVersion;

	/** Total number of cliques across the forest, assigned by {@link #numberTheForest()}. */
	private int cliqueCount;

	/** Total number of separators across the forest, assigned by {@link #numberTheForest()}. */
	private int sepSetCount;

	/** Number of trees in the forest, assigned by {@link #numberTheForest()}. */
	private int treeCount;

	private final JoinTreeConstruction construction;

	/**
	 * Uses {@link JoinTreeConstruction#AUTO}. See
	 * {@link #JoinTreeAlgorithm(BayesianNetwork, JoinTreeConstruction)}.
	 */
	public JoinTreeAlgorithm(BayesianNetwork net) {
		this(net, JoinTreeConstruction.AUTO);
	}

	public JoinTreeAlgorithm(BayesianNetwork net, JoinTreeConstruction construction) {
		this.net = net;
		this.construction = construction;
		this.joinTrees = new ArrayList<>();
		this.nodeToClique = new HashMap<>();
		this.cliqueToNodes = new HashMap<>();
		this.dirtyCliques = new HashSet<>();
		this.fullPotentialRebuild = true;
		this.potentialsValid = false;
		this.modelVersion = 0L;
	}

	/**
	 * Builds the forest, the node and clique maps and the ids, then primes. Calling it twice would
	 * add a second copy of every tree to the same lists.
	 */
	public PosteriorAssessor create() {
		var moralGraph = Graph.createMoral(net);
		var connectedComponents = moralGraph.splitIntoGraphs();
		for (var g : connectedComponents) {
			var jt = new JoinTree(this, g, construction);
			joinTrees.add(jt);
			nodeToClique.putAll(jt.getNodeToCliqueMapping());
		}
		// reverse map Clique -> list of Node
		for (var ent : nodeToClique.entrySet()) {
			// A clique may hold several nodes' distributions; cliques that hold none get no entry
			// here.
			cliqueToNodes.computeIfAbsent(ent.getValue(), c -> new ArrayList<>()).add(ent.getKey());
		}
		// Assign query-independent identities once, so a workspace's buffers can be
		// indexed by id instead of hashed.
		numberTheForest();
		// Priming has to wait for the ids: workspace buffers are sized by the clique and separator
		// counts.
		prime();
		return this;
	}

	/**
	 * Assigns a global id to every tree, clique and separator across the whole
	 * forest. The clique and separator ids are used as array indices, so they are
	 * unique and dense.
	 */
	private void numberTheForest() {
		// Numbering runs on through the trees, so ids are unique across the forest. For example,
		// two trees with 3 and 2 cliques get clique ids 0-2 and 3-4.
		int nextCliqueId = 0;
		int nextSepSetId = 0;
		int nextTreeId = 0;
		for (var jt : joinTrees) {
			jt.setId(nextTreeId++);
			for (var clique : jt.getCliques()) {
				clique.setId(nextCliqueId++);
			}
			for (var sepSet : jt.getSepSets()) {
				sepSet.setId(nextSepSetId++);
			}
			// Separator shapes are built only after the ids of this tree are assigned.
			jt.buildSepSetShapes();
		}
		cliqueCount = nextCliqueId;
		sepSetCount = nextSepSetId;
		treeCount = nextTreeId;
	}

	public List<Node> getAllNodes() {
		return net.getAllNodes();
	}

	BayesianNetwork getNetwork() {
		return net;
	}

	List<JoinTree> getJoinTrees() {
		return joinTrees;
	}

	/**
	 * Computes beliefs once for the default query, so a freshly created algorithm is already
	 * calibrated.
	 */
	private void prime() {
		try {
			NetworkQuery proposition = net.defaultQuery();
			updateBeliefs(proposition, proposition.workspaceFor(this));
		} catch (RuntimeException e) {
			// A network may be compiled before its distributions are complete, so
			// priming must not make create() throw. Leave the potentials invalid and
			// let ensurePotentials() rebuild them, and so report any problem, later.
			potentialsValid = false;
			fullPotentialRebuild = true;
			dirtyCliques.clear();
		}
	}

	/**
	 * Creates per-evaluation scratch space shaped for this network. See
	 * {@link JoinTreeWorkspace}.
	 */
	@Override
	public JoinTreeWorkspace newWorkspace() {
		ensurePotentials();
		return new JoinTreeWorkspace(this, joinTrees, cliqueCount, sepSetCount);
	}

	/**
	 * Applies the proposition's evidence and propagates it through the
	 * workspace. When the model has not changed since this workspace last
	 * propagated, the passes are skipped and the workspace keeps serving queries
	 * from the stored beliefs. Everything this writes lives in the workspace.
	 */
	@Override
	public void updateBeliefs(NetworkQuery proposition, QueryWorkspace wsp) {
		JoinTreeWorkspace ws = workingSpace(wsp);
		final long version = ensurePotentials();
		// If the potentials were not rebuilt since this workspace last propagated, its stored
		// messages still hold and nothing is recomputed.
		if (ws.isPropagated(version)) {
			return; // network didn't change, nothing to be done
		}
		for (var jt : joinTrees) {
			jt.applyEvidenceAndPassMessages(proposition, ws);
		}
		// Records the version returned before propagation, not re-read afterwards.
		ws.propagated(version);
	}

	/**
	 * Rebuilds the shared potentials from the current model, if they are stale,
	 * and returns the version of the model they now hold. Potentials are shared
	 * by every workspace; the monitor below keeps two threads from rebuilding
	 * them at once. A returned version that equals the workspace's last
	 * propagated version is what tells {@link #updateBeliefs(NetworkQuery, QueryWorkspace)}
	 * that no recalibration is needed.
	 */
	private long ensurePotentials() {
		// Fast path without the lock: reading a volatile flag that was set last, after every write
		// of the rebuild.
		if (potentialsValid) {
			return modelVersion;
		}
		synchronized (this) {
			// Check again: another thread may have rebuilt while we were waiting
			// for the monitor.
			if (!potentialsValid) {
				// A full rebuild covers the dirty cliques as well, so the dirty set is ignored in
				// that case.
				if (fullPotentialRebuild) {
					updatePotentialsFromNodes();
				} else {
					rebuildDirtyCliques();
				}
				// Rescale every clique's original potential after the rebuild.
				for (var jt : joinTrees) {
					for (var clique : jt.getCliques()) {
						// Every clique is rescaled, even when only a few were rebuilt.
						clique.scaleOriginal();
					}
				}
				dirtyCliques.clear();
				fullPotentialRebuild = false;
				// Bumping the version makes every existing workspace stale, so each one propagates
				// again on its next use.
				modelVersion++;
				// Set last, so the lock-free path never sees a version that is valid but only half
				// built.
				potentialsValid = true;
			}
			return modelVersion;
		}
	}

	/**
	 * Computes beliefs with the default proposition, on its own workspace.
	 */
	@Override
	public void updateBeliefs() {
		NetworkQuery proposition = net.defaultQuery();
		updateBeliefs(proposition, proposition.workspaceFor(this));
	}

	/**
	 * The default proposition's own workspace, for the parameterless
	 * convenience used through {@link #isInvalid()}, {@link #getProbabilityOfEvidence()}
	 * and {@link #forEachPosterior(BiConsumer)} -- same-thread use only. Not
	 * safe from another thread: two readers sharing it would stomp each other's
	 * calibration.
	 */
	private JoinTreeWorkspace defaultWorkspace() {
		return workingSpace(net.defaultQuery().workspaceFor(this));
	}

	private JoinTreeWorkspace workingSpace(QueryWorkspace wsp) {
		// Any workspace made by another algorithm, including an earlier compile of the same
		// network, is rejected.
		if (wsp instanceof JoinTreeWorkspace ws && ws.getOwner() == this) {
			return ws;
		}
		throw new IllegalArgumentException("This workspace belongs to a different compilation of the network. Ask the query for a fresh one after every compile().");
	}


	@Override
	public synchronized void distributionUpdated(Node node) {
		// A null node means any distribution may have changed.
		if (node == null) {
			distributionAllUpdated();
			return;
		}
		var c = nodeToClique.get(node);
		if (c == null) {
			throw new IllegalStateException("No clique for node " + node.getLabel());
		}
		// Only the clique the node was assigned to holds its distribution, so only that clique
		// needs a rebuild.
		dirtyCliques.add(c);
		potentialsValid = false;
	}

	/**
	 * Every distribution may have changed, so every potential is rebuilt.
	 */
	@Override
	public synchronized void distributionAllUpdated() {
		fullPotentialRebuild = true;
		dirtyCliques.clear();
		potentialsValid = false;
	}

	/**
	 * Each dirty clique is reset and then multiplied by all the distributions it holds. A partial
	 * reset would multiply a distribution in twice.
	 */
	private void rebuildDirtyCliques() {
		for (var c : dirtyCliques) {
			c.initializePotential(this);
			for (var node : cliqueToNodes.getOrDefault(c, List.of())) {
				c.initializePotentialFromNode(node);
			}
		}
	}

	/**
	 * Evidence changed in the default proposition: invalidate the default
	 * workspace. Other workspaces are unaffected -- a proposition keeps its own
	 * evidence.
	 */
	@Override
	public void evidenceChanged(Node n) {
		if (n == null) {
			evidenceAllChanged();
			return;
		}
		defaultWorkspace().invalidate();
	}

	@Override
	public void evidenceAllChanged() {
		defaultWorkspace().invalidate();
	}

	/**
	 * Rebuilds the potentials of every tree from the nodes' distributions.
	 */
	public void updatePotentialsFromNodes() {
		for (var jt : joinTrees) {
			jt.initializePotentials(this);
		}
	}

	public void applyEvidenceAndPassMessages() {
		NetworkQuery proposition = net.defaultQuery();
		JoinTreeWorkspace ws = workingSpace(proposition.workspaceFor(this));
		for (var jt : joinTrees) {
			jt.applyEvidenceAndPassMessages(proposition, ws);
		}
		// Marks the workspace with the current version without checking that the potentials are
		// valid.
		ws.propagated(modelVersion);
	}

	public Node getNode(int nodeId) {
		return net.getNode(nodeId);
	}

	@Override
	public boolean isInvalid() {
		return isInvalid(defaultWorkspace());
	}

	@Override
	public boolean isInvalid(QueryWorkspace wsp) {
		// Invalid when a rebuild is pending or this workspace has not propagated the current
		// version.
		return !potentialsValid || !workingSpace(wsp).isPropagated(modelVersion);
	}

	/**
	 * Beliefs for the default proposition, on its default workspace.
	 */
	@Override
	public void forEachPosterior(BiConsumer<Node, double[]> sink) {
		forEachPosterior(defaultWorkspace(), sink);
	}

	/**
	 * Marginalizes each clique's (workspace-local) beliefs on its target
	 * nodes, see {@link Potential#marginalsOf}. Normalization happens in the
	 * fresh marginal arrays: workspace potentials stay raw.
	 */
	@Override
	public void forEachPosterior(QueryWorkspace wsp, BiConsumer<Node, double[]> sink) {
		JoinTreeWorkspace ws = workingSpace(wsp);
		if (isInvalid(ws)) {
			throw new IllegalStateException("Beliefs are not valid");
		}
		// Posteriors are read from the clique that holds each node's distribution, so every node
		// is reported once.
		for (var en : cliqueToNodes.entrySet()) {
			var targets = targetsOf(en.getValue());
			if (targets.isEmpty()) {
				continue;
			}
			var marginals = ws.cliquePotential(en.getKey()).marginalsOf(targets);
			for (int i = 0; i < targets.size(); i++) {
				var node = targets.get(i);
				normalize(marginals[i], node);
				sink.accept(node, marginals[i]);
			}
		}
	}

	@Override
	public double getProbabilityOfEvidence() {
		return getProbabilityOfEvidence(defaultWorkspace());
	}

	@Override
	public double getProbabilityOfEvidence(QueryWorkspace wsp) {
		JoinTreeWorkspace ws = workingSpace(wsp);
		if (isInvalid(ws)) {
			throw new IllegalStateException("Beliefs are not valid");
		}
		double pe = 1.0;
		for (var jt : joinTrees) {
			// The trees cover disjoint components, so the probability of the evidence is the
			// product over trees.
			pe *= jt.probabilityOfEvidence(ws);
		}
		return pe;
	}

	/**
	 * Log-domain sibling of {@link #getProbabilityOfEvidence()}, for evidence
	 * too improbable to be a finite double.
	 */
	@Override
	public double getLogProbabilityOfEvidence() {
		return getLogProbabilityOfEvidence(defaultWorkspace());
	}

	@Override
	public double getLogProbabilityOfEvidence(QueryWorkspace wsp) {
		JoinTreeWorkspace ws = workingSpace(wsp);
		if (isInvalid(ws)) {
			throw new IllegalStateException("Beliefs are not valid");
		}
		double logPe = 0.0;
		for (var jt : joinTrees) {
			// The log form sums over trees in place of the product, so it stays finite where the
			// product would underflow.
			logPe += jt.logProbabilityOfEvidence(ws);
		}
		return logPe;
	}

	/**
	 * Returns the list it was given when every node is a target, and a filtered copy otherwise.
	 */
	private static List<Node> targetsOf(List<Node> nodes) {
		for (var n : nodes) {
			if (!n.isTarget()) {
				var targets = new ArrayList<Node>(nodes.size());
				for (var node : nodes) {
					if (node.isTarget()) {
						targets.add(node);
					}
				}
				return targets;
			}
		}
		return nodes; // all targets already
	}

	private static void normalize(double[] posterior, Node node) {
		double sum = 0.0;
		for (double value : posterior) {
			sum += value;
		}
		// Can only happen when the joint probability of the evidence is zero
		// (zero-probability observations): no posterior exists. Fail with a
		// descriptive error instead of returning a vector of NaNs.
		if (sum == 0.0) {
			throw new InconsistentEvidenceException("The evidence set on this network has probability zero, so there is no posterior for node "
					+ node.getLabel() + ". Check for contradictory observations.");
		}
		// Exact equality only; a sum near 1 is still divided.
		if (sum == 1.0) {
			return;
		}
		for (int i = 0; i < posterior.length; i++) {
			posterior[i] = posterior[i] / sum;
		}
	}
}
