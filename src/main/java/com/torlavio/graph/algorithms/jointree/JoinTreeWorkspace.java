package com.torlavio.graph.algorithms.jointree;

import com.torlavio.graph.inference.QueryWorkspace;

import java.util.List;

/**
 * Everything one evaluation of a network writes while it is being propagated,
 * for the algorithm that created it.
 * <p>
 * A clique's potential with evidence applied and the messages through each
 * separator live here instead of in fields on the cliques and separators, so
 * that several evaluations can run on the same compiled network.
 * <p>
 * Created by {@link JoinTreeAlgorithm#newWorkspace()}, with buffers sized once
 * for the whole forest and addressed by clique and separator id.
 */
public final class JoinTreeWorkspace implements QueryWorkspace {

	private final JoinTreeAlgorithm owner;

	/** Evidence-applied clique potentials, addressed by {@link Clique#getId()}. */
	private final Potential[] cliquePotentials;

	/**
	 * One message slot per separator, addressed by {@link SepSet#getId()}, each
	 * with a spare of the same shape that {@link #swapSepSet(SepSet)} exchanges
	 * with it. Both buffers are owned by this workspace, so nothing is shared
	 * between workspaces.
	 */
	private final Potential[] sepSetPotentials;
	private final Potential[] sepSetSpares;

	/**
	 * Per tree, the binary exponent accumulated while rescaling potentials with
	 * {@link Potential#rescaleToUnitMass()} during propagation.
	 */
	private final int[] scaleExponents;

	/**
	 * True while the messages stored in this workspace were computed against the
	 * {@link JoinTreeAlgorithm#modelVersion} it last propagated (see
	 * {@link #isPropagated(long)}), and have not been invalidated since.
	 */
	private boolean propagated;

	/**
	 * -1 matches no version the algorithm returns, since versions start at 0 and only increase.
	 */
	private long modelVersion = -1;

	/**
	 * Buffers are sized by the counts from numberTheForest, so every clique and separator id is a
	 * valid index.
	 */
	JoinTreeWorkspace(JoinTreeAlgorithm owner, List<JoinTree> joinTrees, int cliqueCount, int sepSetCount) {
		this.owner = owner;
		this.cliquePotentials = new Potential[cliqueCount];
		this.sepSetPotentials = new Potential[sepSetCount];
		this.sepSetSpares = new Potential[sepSetCount];
		// One exponent per tree, indexed by tree id.
		this.scaleExponents = new int[joinTrees.size()];
		for (var jt : joinTrees) {
			// Fresh buffers of the same shapes, filled with ones -- the algorithm's
			// own potentials are not written by queries.
			for (var c : jt.getCliques()) {
				cliquePotentials[c.getId()] = c.getOriginalPotential().emptyCopy(1.0);
			}
			for (var ss : jt.getSepSets()) {
				sepSetPotentials[ss.getId()] = new Potential(ss.getShape(), 1.0);
				sepSetSpares[ss.getId()] = new Potential(ss.getShape(), 1.0);
			}
		}
	}

	JoinTreeAlgorithm getOwner() {
		return owner;
	}

	Potential cliquePotential(Clique c) {
		return cliquePotentials[c.getId()];
	}

	Potential sepSetPotential(SepSet ss) {
		return sepSetPotentials[ss.getId()];
	}

	Potential sepSetSpare(SepSet ss) {
		return sepSetSpares[ss.getId()];
	}

	/**
	 * Exchanges the message stored for a separator with its spare. Only
	 * references move; the two buffers stay owned by this workspace.
	 */
	void swapSepSet(SepSet ss) {
		int id = ss.getId();
		Potential sep = sepSetPotentials[id];
		sepSetPotentials[id] = sepSetSpares[id];
		sepSetSpares[id] = sep;
	}

	int scaleExponent(int treeId) {
		return scaleExponents[treeId];
	}

	void setScaleExponent(int treeId, int exponent) {
		scaleExponents[treeId] = exponent;
	}

	boolean isPropagated(long version) {
		return propagated && modelVersion == version;
	}

	/** Marks this workspace as calibrated against the given model version. */
	void propagated(long version) {
		this.propagated = true;
		this.modelVersion = version;
	}

	@Override
	public void invalidate() {
		// Keeps the stored version; only propagating again sets the flag back.
		this.propagated = false;
	}

}
