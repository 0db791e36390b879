package com.torlavio.graph.inference;

import com.torlavio.graph.NetworkQuery;
import com.torlavio.graph.Node;

import java.io.Serial;
import java.io.Serializable;
import java.util.function.BiConsumer;

/**
 * Structural state lives here; per-query state goes in a QueryWorkspace, so the workspace
 * overloads can run one query without touching the shared evidence.
 */
public interface PosteriorAssessor extends Serializable {

	@Serial
	long serialVersionUID = -8513382881289023403L;

	QueryWorkspace newWorkspace();

	/**
	 * Computes beliefs into the given workspace only; the no-argument form works on this
	 * assessor's own query.
	 */
	void updateBeliefs(NetworkQuery query, QueryWorkspace workspace);

	void forEachPosterior(QueryWorkspace workspace, BiConsumer<Node, double[]> consumer);

	/**
	 * Like the no-argument form, this reads the result left in the workspace by updateBeliefs.
	 */
	double getProbabilityOfEvidence(QueryWorkspace workspace);

	double getLogProbabilityOfEvidence(QueryWorkspace workspace);

	boolean isInvalid(QueryWorkspace workspace);

	boolean isInvalid();

	/**
	 * Executes a consumer for each node and posterior probability in the graph, for each outcome.
	 *
	 * @param consumer A consumer which runs for each node in the network.
	 */
	void forEachPosterior(BiConsumer<Node, double[]> consumer);

	/**
	 * Run propagating belief updates for this inference (or it won't give any posterior probabilities)
	 * Alternatively, call {@link #updateBeliefs(NetworkQuery, QueryWorkspace)} to evaluate beliefs for a particular (frozen) query/workspace.
	 */
	void updateBeliefs();

	/**
	 * @return The probability of the specified evidence, given the network.  Returns NaN if impossible finding.
	 */
	double getProbabilityOfEvidence();

	/**
	 * @return The log probability of the specified evidence, given the network.
	 * 		   Returns NaN if impossible finding.
	 */
	double getLogProbabilityOfEvidence();

	/**
	 * Notifications that mark cached state stale after a CPT or evidence change; the next update
	 * recomputes it.
	 */
	void distributionUpdated(Node node);

	void distributionAllUpdated();

	void evidenceChanged(Node node);

	void evidenceAllChanged();
}
