/*
 * Declares what a node of a discrete network offers: setting its outcome labels, filling a
 * probability table or distribution parameters from an array or a list, reading probabilities by
 * outcome indices, by outcome labels or by a single outcome index, and attaching info to the node
 * itself and to each outcome, by label or by index. Most setters come in array and list forms.
 */
package com.torlavio.graph;

import java.util.List;

public interface BayesianNode {

	void setOutcomes(List<String> nodeOutcomesLabels);

	void setOutcomes(String[] nodeOutcomesLabels);

	void setCpt(double[] table);

	void setCpt(List<Double> table);

	void setDistributionParameters(double[] table);

	void setDistributionParameters(List<Double> table);

	void setDistributionParameters(double[] noisyParams, int[] param);

	void setDistributionParameters(List<Double> noisyParams, List<Integer> param);

	void setBaselineOutcome(int baselineOutcome);

	int getBaselineOutcome();

	Node.DistributionType getDistributionType();

	List<String> getOutcomes();

	int getOutcomesSize();

	double getProbability(int[] outcomesIdx);

	double getProbability(String[] outcomeLabels);

	double getProbability(int outcomeIdx);

	double[] getDistributionParameters();

	List<Integer> getParentStrengths(int outcomeIdx);

	/// This node's own info.
	Info getInfo();

	/// The info of one of this node's outcomes.
	Info getOutcomeInfo(String outcomeLabel);

	void setOutcomeInfo(String outcomeLabel, Info info);

	Info getOutcomeInfo(int outcomeIdx);

	void setOutcomeInfo(int outcomeIdx, Info info);
}
