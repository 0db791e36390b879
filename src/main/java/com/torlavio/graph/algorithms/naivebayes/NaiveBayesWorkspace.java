package com.torlavio.graph.algorithms.naivebayes;

import com.torlavio.graph.inference.QueryWorkspace;

/**
 * The inference workspace backing {@link NaiveBayesAssessor}: the scratch arrays, the
 * {@link NaiveBayesQuery}, and the validity flag. {@link #propagated()} marks it valid,
 * {@link #invalidate()} drops it.
 */
final class NaiveBayesWorkspace implements QueryWorkspace {

	private final NaiveBayesAssessor owner;

	private NaiveBayesQuery query;

	/** Scratch for {@link NaiveBayesQuery#query(double[])}. */
	private double[] classPosterior;

	/** Scratch for {@link NaiveBayesQuery#childPosterior}. */
	private double[] childBelief;

	/** The model version this workspace was built from, or -1. */
	private long modelVersion = -1;

	/** Whether the query currently holds the posterior for the bound evidence. */
	private boolean valid;

	/** Binds the workspace to its assessor. */
	NaiveBayesWorkspace(NaiveBayesAssessor owner) {
		this.owner = owner;
	}

	/** @return the assessor this workspace serves. */
	NaiveBayesAssessor getOwner() {
		return owner;
	}

	/** Recreates the query and the scratch arrays if the model version changed. */
	void syncTo(NaiveBayesModel model, long version) {
		// query == null covers a first sync whose version happens to equal the initial -1.
		if (modelVersion != version || query == null) {
			query = model.newQuery();
			classPosterior = new double[model.classOutcomes()];
			int maxOutcomes = 0;
			for (int child = 0; child < model.childCount(); child++) {
				maxOutcomes = Math.max(maxOutcomes, model.childOutcomes(child));
			}
			// Sized to the widest child or the class node, so one buffer serves any posterior.
			childBelief = new double[Math.max(maxOutcomes, model.classOutcomes())];
			modelVersion = version;
			// A rebuilt query holds no evidence or result, so the cached posterior no longer
			// applies.
			valid = false;
		}
	}

	/** @return the query. */
	NaiveBayesQuery getQuery() {
		return query;
	}

	/** @return the class posterior scratch. */
	double[] getClassPosterior() {
		return classPosterior;
	}

	/** @return the child posterior scratch. */
	double[] getChildBelief() {
		return childBelief;
	}

	/**
	 * Whether the cached posterior still holds: it was propagated, not invalidated since, and
	 * the model version is unchanged.
	 */
	boolean isValid(long currentModelVersion) {
		// The version comparison catches a model rebuilt after propagation, even with no
		// invalidate call.
		return valid && modelVersion == currentModelVersion;
	}

	/** Marks the posterior as holding. */
	void propagated() {
		valid = true;
	}

	@Override
	public void invalidate() {
		valid = false;
	}
}
