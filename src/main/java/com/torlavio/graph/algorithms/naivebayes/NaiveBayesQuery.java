package com.torlavio.graph.algorithms.naivebayes;

import java.util.Arrays;

/**
 * Reusable single-query context bound to a {@link NaiveBayesModel}. All its evidence and working
 * arrays are sized from the model at construction.
 *
 * <p>Evidence entry and {@link #query(double[])} never allocate. {@link #clear(int)} restores a
 * child to unobserved in O(1), {@link #clearAll()} in O(observed children). The context is not
 * safe for concurrent use; give each querying thread its own.
 *
 * @see NaiveBayesModel
 */
public final class NaiveBayesQuery {

	/**
	 * Sentinels kept negative so that any evidence value of zero or more is a hard outcome index,
	 * which is what childPosterior tests with outcome >= 0.
	 */
	private static final int NONE = -1;
	private static final int SOFT = -2;

	/**
	 * Bounds at roughly 2^-512 and 2^512: a joint is rescaled only once its largest entry leaves
	 * this band, which leaves ample headroom before the next factor can overflow or underflow.
	 */
	private static final double RESCALE_LOW = 7.458340731200207e-155;
	private static final double RESCALE_HIGH = 1.3407807929942597E154;
	/**
	 * Natural log of 2, used to turn the accumulated power-of-two scale into natural-log units.
	 */
	private static final double LN2 = 0.6931471805599453;

	private final NaiveBayesModel model;

	/** Observed outcome per child, or {@link #NONE} / {@link #SOFT}. */
	private final int[] evidence;

	/** Concatenated soft evidence, indexed by the model's soft offsets. */
	private final double[] soft;

	/** Compact list of the children that have any evidence. */
	private final int[] observed;
	/**
	 * Position of each observed child inside observed, so that clear can swap-remove it in O(1).
	 */
	private final int[] observedSlot;
	private int observedCount;

	/** {@link #NONE} / {@link #SOFT} / the observed class outcome. */
	private int classEvidence = NONE;
	private final double[] classSoft;

	/** Factorised joint, unnormalised: prior times the likelihoods of the observed children. */
	private final double[] joint;

	/**
	 * Per class, the number of zero factors (prior or child likelihoods). Zero factors are counted
	 * rather than multiplied into {@link #joint}, so the joint of the remaining factors stays
	 * available.
	 */
	private final int[] zeroCount;
	/**
	 * Classes whose zeroCount is still 0; the child loop in query stops early once this reaches 0.
	 */
	private int aliveClasses;

	/** Running exponent keeping {@link #joint} inside the double range. */
	private int scale;
	/**
	 * Includes scale * ln 2, so it stays finite even when the unscaled P(evidence) would underflow
	 * to 0.
	 */
	private double logProbabilityOfEvidence;
	private boolean impossible;

	NaiveBayesQuery(NaiveBayesModel model) {
		this.model = model;
		this.evidence = new int[model.childCount];
		this.soft = new double[model.softSize];
		this.observed = new int[model.childCount];
		this.observedSlot = new int[model.childCount];
		this.classSoft = new double[model.classOutcomes];
		this.joint = new double[model.classOutcomes];
		this.zeroCount = new int[model.classOutcomes];
		// Every child starts unobserved; the zeros of a fresh int array would read as hard outcome
		// 0.
		Arrays.fill(this.evidence, NONE);
	}

	public NaiveBayesModel model() {
		return model;
	}

	public int classOutcomes() {
		return model.classOutcomes;
	}

	public int childCount() {
		return model.childCount;
	}

	public String classLabel() {
		return model.classLabel;
	}

	public String childLabel(int child) {
		return model.childLabels[child];
	}

	public int childOutcomes(int child) {
		return model.childOutcomeCount[child];
	}

	/**
	 * @return the index of the child labelled {@code label}, as resolved by the model.
	 */
	public int childIndex(String label) {
		return model.childIndex(label);
	}

	/** Enters hard evidence: the child is known to be in the given outcome. */
	public void observe(int child, int outcome) {
		// Range checked before markObserved, so a rejected call leaves the observed list
		// unchanged.
		if (outcome < 0 || outcome >= model.childOutcomeCount[child]) {
			throw new IllegalArgumentException(
					"Outcome " + outcome + " out of range for " + model.childLabels[child]);
		}
		// Must run before evidence is overwritten: markObserved appends only while the child is
		// still NONE, so re-observing never duplicates it in the list.
		markObserved(child);
		evidence[child] = outcome;
	}

	/**
	 * Enters soft evidence: a likelihood per outcome of the child.
	 */
	public void observeSoft(int child, double[] likelihood) {
		if (likelihood.length != model.childOutcomeCount[child]) {
			throw new IllegalArgumentException("Likelihood for " + model.childLabels[child]
					+ " has " + likelihood.length + " entries, but the node has "
					+ model.childOutcomeCount[child] + " outcomes");
		}
		markObserved(child);
		evidence[child] = SOFT;
		// Copied into this context's buffer, so later changes to the caller's array do not affect
		// queries.
		System.arraycopy(likelihood, 0, soft, model.softOffset[child], likelihood.length);
	}

	/** Enters hard evidence on the class node itself. */
	public void observeClass(int outcome) {
		if (outcome < 0 || outcome >= model.classOutcomes) {
			throw new IllegalArgumentException("Outcome " + outcome + " out of range for the class");
		}
		classEvidence = outcome;
	}

	/** Enters soft evidence on the class node itself. */
	public void observeClassSoft(double[] likelihood) {
		if (likelihood.length != model.classOutcomes) {
			throw new IllegalArgumentException("Likelihood for the class has " + likelihood.length
					+ " entries, but it has " + model.classOutcomes + " outcomes");
		}
		classEvidence = SOFT;
		System.arraycopy(likelihood, 0, classSoft, 0, likelihood.length);
	}

	/** Removes any evidence on the child, in O(1). */
	public void clear(int child) {
		// Clearing an unobserved child is a no-op; without this check the count would be
		// decremented for a child not in the list.
		if (evidence[child] == NONE) {
			return;
		}
		evidence[child] = NONE;
		int slot = observedSlot[child];
		// Swap-remove: the last listed child moves into the freed slot. For observed [4, 7, 2],
		// clearing 4 gives [2, 7].
		int last = observed[--observedCount];
		observed[slot] = last;
		observedSlot[last] = slot;
	}

	/** Removes all evidence, in O(observed children). */
	public void clearAll() {
		for (int i = 0; i < observedCount; i++) {
			// Only listed children are reset, which is what makes this O(observed). Stale soft
			// values stay in place but are never read while a child is NONE.
			evidence[observed[i]] = NONE;
		}
		observedCount = 0;
		// Class evidence is not in the observed list, so it is reset separately.
		classEvidence = NONE;
	}

	/** @return whether the child has any evidence. */
	public boolean isObserved(int child) {
		return evidence[child] != NONE;
	}

	private void markObserved(int child) {
		if (evidence[child] == NONE) {
			observedSlot[child] = observedCount;
			observed[observedCount++] = child;
		}
	}

	/**
	 * Infers the class posterior P(class | evidence) into {@code out} (length
	 * {@link #classOutcomes()}). With no evidence this is the prior. If the evidence is
	 * impossible, {@code out} is filled with zeros.
	 *
	 * <p>Runs in time linear in the observed evidence.
	 *
	 * @return P(evidence), or 0 for impossible evidence.
	 */
	public double query(double[] out) {
		double[] cpt = model.cpt;
		int[] cptOffset = model.cptOffset;
		int[] childOutcomeCount = model.childOutcomeCount;
		int[] softOffset = model.softOffset;
		int classOutcomes = model.classOutcomes;
		double[] joint = this.joint;
		int[] zeroCount = this.zeroCount;

		// All per-query state is reset here, so the context can be reused across calls without
		// clearing.
		impossible = false;
		scale = 0;
		aliveClasses = classOutcomes;

		for (int c = 0; c < classOutcomes; c++) {
			double value = model.prior[c];
			if (classEvidence == SOFT) {
				value *= classSoft[c];
			} else if (classEvidence != NONE && c != classEvidence) {
				value = 0.0;
			}
			// A zero prior or zero class likelihood counts as one zero factor, and joint keeps a
			// neutral 1.0.
			if (value == 0.0) {
				zeroCount[c] = 1;
				joint[c] = 1.0; // neutral placeholder; the zero is tracked by zeroCount
				aliveClasses--;
			} else {
				zeroCount[c] = 0;
				joint[c] = value;
			}
		}

		for (int i = 0; i < observedCount && aliveClasses > 0; i++) {
			int child = observed[i];
			int outcomes = childOutcomeCount[child];
			int offset = cptOffset[child];
			int outcome = evidence[child];
			double max = 0.0;
			if (outcome != SOFT) {
				// Hard evidence: one CPT entry per class.
				for (int c = 0; c < classOutcomes; c++) {
					// Row layout: offset + class * outcomes + outcome, so each class owns a
					// contiguous block of the child's outcomes.
					double likelihood = cpt[offset + c * outcomes + outcome];
					if (likelihood == 0.0) {
						// A class drops out of aliveClasses only on its first zero factor; later
						// zeros just raise the count.
						if (zeroCount[c]++ == 0) {
							aliveClasses--;
						}
					} else {
						// Zero factors are never multiplied in, so joint holds the product of the
						// nonzero factors that jointWithout divides by.
						double product = joint[c] * likelihood;
						joint[c] = product;
						if (product > max) {
							max = product;
						}
					}
				}
			} else {
				// Soft evidence: CPT row weighted by the entered likelihoods.
				int softBase = softOffset[child];
				for (int c = 0; c < classOutcomes; c++) {
					double likelihood = 0.0;
					int base = offset + c * outcomes;
					for (int k = 0; k < outcomes; k++) {
						// Dot product of the CPT row with the soft likelihood. Any nonnegative
						// scale works, because the result is normalised.
						likelihood += cpt[base + k] * soft[softBase + k];
					}
					if (likelihood == 0.0) {
						if (zeroCount[c]++ == 0) {
							aliveClasses--;
						}
					} else {
						double product = joint[c] * likelihood;
						joint[c] = product;
						if (product > max) {
							max = product;
						}
					}
				}
			}
			// Rescale by a power of two when the largest joint drifts too far from 1.
			if (max > 0.0 && (max < RESCALE_LOW || max > RESCALE_HIGH)) {
				// Every class is shifted by the same power of two, which is exact and keeps the
				// ratios unchanged. For example, max = 2^600 gives exponent 600, and max becomes
				// about 1.
				int exponent = Math.getExponent(max);
				for (int c = 0; c < classOutcomes; c++) {
					joint[c] = Math.scalb(joint[c], -exponent);
				}
				scale += exponent;
			}
		}

		double total = 0.0;
		for (int c = 0; c < classOutcomes; c++) {
			// A class with any zero factor contributes 0, whatever placeholder its joint holds.
			double value = zeroCount[c] == 0 ? joint[c] : 0.0;
			out[c] = value;
			total += value;
		}
		// All classes are dead, or the surviving products underflowed to zero.
		if (total == 0.0) {
			Arrays.fill(out, 0, classOutcomes, 0.0);
			impossible = true;
			logProbabilityOfEvidence = Double.NEGATIVE_INFINITY;
			return 0.0;
		}
		for (int c = 0; c < classOutcomes; c++) {
			out[c] /= total;
		}
		logProbabilityOfEvidence = Math.log(total) + scale * LN2;
		// Undoes the scaling; this can overflow to infinity or underflow to 0 when the true
		// P(evidence) is outside the double range, unlike the log form.
		return Math.scalb(total, scale);
	}

	/** L(child, c) under the evidence currently entered: the observed or soft lambda. */
	private double lambdaOf(int child, int c) {
		// Only called for observed children; for NONE the CPT index would be out of range.
		int outcomes = model.childOutcomeCount[child];
		int base = model.cptOffset[child] + c * outcomes;
		int outcome = evidence[child];
		if (outcome != SOFT) {
			return model.cpt[base + outcome];
		}
		int softBase = model.softOffset[child];
		double sum = 0.0;
		for (int k = 0; k < outcomes; k++) {
			sum += model.cpt[base + k] * soft[softBase + k];
		}
		return sum;
	}

	/**
	 * The (scaled) joint of class {@code c} with this child's own factor removed - zero when any
	 * other factor is zero. Stays defined when this child's lambda is itself zero.
	 */
	private double jointWithout(int child, int c) {
		double lambda = lambdaOf(child, c);
		// This child's own zero is discounted, so the result is nonzero only when no other factor
		// is zero.
		if (zeroCount[c] - (lambda == 0.0 ? 1 : 0) != 0) {
			return 0.0;
		}
		// joint never absorbed a zero lambda, so in that case it already equals the product
		// without this child.
		return lambda == 0.0 ? joint[c] : joint[c] / lambda;
	}

	/**
	 * Computes the child's posterior into {@code out} (length {@link #childOutcomes(int)}), to be
	 * called after {@link #query(double[])} with the class posterior it produced.
	 *
	 * <p>For an unobserved child this is the expected CPT row under {@code classPosterior}; for a
	 * hard-evidence child it is a one-hot of the observed outcome. For a soft-evidence child it is
	 * the CPT rows weighted by the joint without this child's factor, multiplied by the soft
	 * likelihoods and normalised; if that sums to zero, {@code out} is left at zero.
	 */
	public void childPosterior(int child, double[] classPosterior, double[] out) {
		int outcomes = model.childOutcomeCount[child];
		int outcome = evidence[child];
		Arrays.fill(out, 0, outcomes, 0.0);

		// Hard evidence: NONE and SOFT are both negative, so only real outcomes reach this branch.
		if (outcome >= 0) {
			out[outcome] = 1.0;
			return;
		}
		int offset = model.cptOffset[child];

		if (outcome == NONE) {
			// Unobserved child: the expected CPT row, averaged over the class posterior.
			for (int c = 0; c < model.classOutcomes; c++) {
				double weight = classPosterior[c];
				if (weight == 0.0) {
					continue;
				}
				int base = offset + c * outcomes;
				for (int k = 0; k < outcomes; k++) {
					out[k] += weight * model.cpt[base + k];
				}
			}
			return;
		}
		int softOffset = model.softOffset[child];

		// Soft-evidence child: CPT rows weighted per class by the joint without this child's
		// factor, then multiplied by the soft likelihoods.
		double total = 0.0;
		for (int c = 0; c < model.classOutcomes; c++) {
			// This uses joint and zeroCount from the last query, so evidence changed since then
			// gives stale results.
			double without = jointWithout(child, c);
			if (without == 0.0) {
				continue;
			}
			int base = offset + c * outcomes;
			for (int k = 0; k < outcomes; k++) {
				out[k] += without * model.cpt[base + k];
			}
		}
		for (int k = 0; k < outcomes; k++) {
			out[k] *= soft[softOffset + k];
			total += out[k];
		}
		// With a zero total, out is left all zero instead of being filled with NaN.
		if (total > 0.0) {
			for (int k = 0; k < outcomes; k++) {
				out[k] /= total;
			}
		}
	}

	/**
	 * @return log P(evidence) from the last {@link #query(double[])},
	 * {@code Double.NEGATIVE_INFINITY} for impossible evidence.
	 */
	public double logProbabilityOfEvidence() {
		return logProbabilityOfEvidence;
	}

	/** @return whether the last {@link #query(double[])} found the evidence impossible. */
	public boolean isImpossible() {
		return impossible;
	}

}
