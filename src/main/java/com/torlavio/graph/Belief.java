/*
 * Holds a posterior distribution; setBeliefs stores a copy of the array.
 */
package com.torlavio.graph;

class Belief {

	private double[] posterior; // posterior marginal distributions

	double[] getBeliefs() {
		return posterior;
	}

	void setBeliefs(double[] posteriors) {
		posterior = posteriors.clone();
	}
}
