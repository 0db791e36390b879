package com.torlavio.graph.distributions;

import com.torlavio.graph.Node;

import java.util.Arrays;
import java.util.List;

/**
 * The default table distribution, represented as a CPT: a multidimensional matrix mapping each
 * parents' state combination to the child state probabilities.
 * <p>
 * The matrix is stored as a one-dimensional array of double values. Dimension 0 is the child,
 * with offset 1; dimension i (i &ge; 1) is the i-th parent, in the parents list order, with an
 * offset equal to the product of the sizes of all previous dimensions. So each block of
 * consecutive values sums to 1.
 * <p>
 * For example for a child D with two states X1, X2 and parents A (S1, S2, S3) and B (T1, T2), in
 * this order, the dimension sizes are [2, 3, 2] and the offsets [1, 2, 6]. The index of
 * P(D = X2 | A = S3, B = T1) is:
 *
 * <pre>
 * 1 * 1 + 2 * 2 + 0 * 6 = 5
 * </pre>
 */
public class DistributionCpt extends DistributionDiscrete {

	private static final long serialVersionUID = 3535637264481340787L;

	/**
	 * Tolerance used by {@link #checkCptConsistency} for floating-point rounding in a CPT block,
	 * scaled by the outcome count.
	 */
	private static final double SUM_EPSILON = 1.0e-9;

	/**
	 * Creates a new table distribution bound to the given node and outcomes
	 *
	 * @param outcomes node outcomes
	 * @param node     the distribution's node
	 */
	public DistributionCpt(List<String> outcomes, Node node) {
		super(outcomes, node);
	}

	@Override
	public Node.DistributionType getType() {
		return Node.DistributionType.CPT;
	}

	@Override
	public double[] getCpt() {
		return data;
	}

	@Override
	public void setCpt(double[] cpt) {
		// A null CPT unspecifies the distribution instead of being rejected.
		if (cpt == null) {
			invalidate();
			return;
		}

		int size = getOutcomesSize();
		// Expected length is the product of all dimension sizes. For the example in the class
		// comment, that is 2 * 3 * 2 = 12.
		for (int idx = 0; idx < node.getParentsSize(); idx++) {
			try {
				size *= node.getParents().get(idx).getOutcomesSize();
			} catch (Exception e) {
				// The cause's message is kept, but the cause itself is not chained.
				throw new IllegalStateException("Unable to set CPT for node " + node.getLabel() + ": " + e.getMessage());
			}
		}

		if (size != cpt.length) {
			throw new IllegalArgumentException("Attempting to set CPT for node " + node.getLabel() + " with size " + cpt.length + " while expected size " + size);
		}

		String checkResult = checkCptConsistency(cpt);
		if (checkResult != null) {
			throw new IllegalArgumentException("Attempting to set invalid distribution for " + node.getLabel() + ": " + checkResult);
		}

		// copying data will protect against later changes.
		data = Arrays.copyOf(cpt, size);

		// update dimensions
		updateDimensions();
	}

	@Override
	public double getProbability(int[] indices) {
		if (indices == null) {
			throw new IllegalArgumentException("Indices vector is null");
		}

		if (indices.length != dimensionsSizes.length) {
			throw new IllegalArgumentException("Invalid indices size: " + indices.length + " expected " + dimensionsSizes.length);
		}

		int index = 0;
		for (int i = 0; i < dimensionsSizes.length; i++) {
			if ((indices[i] < 0) || (indices[i] >= dimensionsSizes[i])) {
				throw new IllegalArgumentException("Invalid index " + indices[i] + " at the position " + i);
			}
			// Mixed-radix index. For the class example, indices [1, 2, 0] give 1*1 + 2*2 + 0*6 =
			// 5.
			index += indices[i] * dimensionsOffset[i];
		}

		return data[index];
	}

	/**
	 * Verify that the given table is consistent, by ensuring that each block of outcomes sums to
	 * 1, and all values are between {@code 0} and {@code 1}.
	 *
	 * @param cpt the CPT values
	 * @return null if the given table is probability consistent. Otherwise a description of the error is given.
	 */
	private String checkCptConsistency(final double[] cpt) {
		// The block length is the child's outcome count, since the child dimension has offset 1.
		int size = getOutcomes().size();
		int count = 0;
		double sum = 0.0;

		// Scale the rounding allowance to the block size.
		final double epsilon = SUM_EPSILON * Math.max(1, size);

		// Any trailing partial block is not checked here; setCpt has already checked that the
		// length is a multiple of the block size.
		for (int idx = 0; idx < cpt.length; idx++) {
			count++;

			// update sum
			sum += cpt[idx];

			// is value within the range [0,1] ?
			if ((cpt[idx] < 0.0) || (cpt[idx] > 1.0)) {
				return "Probability at " + idx + " is invalid " + cpt[idx];
			}

			// sum reached node size ?
			if (count == size) {
				if (Math.abs(sum - 1.0) > epsilon) {
					return "Invalid probability sum " + sum + " at [" + (idx - size + 1) + "-" + idx + "]";
				}

				// reset
				sum = 0.0;
				count = 0;
			}
		}

		return null;
	}

	/**
	 * Recomputes the dimension sizes and offsets of the linearised CPT: the child first, with
	 * offset 1, then each parent in the parents list order, with the offset being the product of
	 * the previous dimension's size and offset.
	 */
	protected void updateDimensions() {

		// create the new arrays
		int dims = node.getParentsSize() + 1;
		dimensionsSizes = new int[dims];
		dimensionsOffset = new int[dims];

		// set child values
		dimensionsSizes[0] = getOutcomes().size();
		dimensionsOffset[0] = 1;

		// update parents values
		int idx = 1;
		for (Node parent : node.getParents()) {
			dimensionsSizes[idx] = parent.getOutcomesSize();
			// Each offset is the running product of the earlier sizes, so sizes [2, 3, 2] give
			// offsets [1, 2, 6].
			dimensionsOffset[idx] = dimensionsSizes[idx - 1] * dimensionsOffset[idx - 1];
			idx++;
		}
	}

	@Override
	public double getProbability(int idx) {
		// No bounds or specification check; this throws if data is null or idx is out of range.
		return data[idx];
	}

	/**
	 * Decomposes a CPT index into the state of each dimension: the child state first, then the
	 * parents states in the parents list order.
	 *
	 * @param idx      the index in the table
	 * @param outcomes the array that will receive the state of each dimension for the given cpt index.
	 */
	void getCptIndexToParentOutcomes(int idx, int[] outcomes) {
		int tmpIdx = idx;
		for (int i = 0; i < dimensionsSizes.length; i++) {
			// This inverts getProbability(int[]) by peeling off dimensions smallest-offset first.
			// For example, 5 with sizes [2, 3, 2] gives [1, 2, 0].
			outcomes[i] = tmpIdx % dimensionsSizes[i];
			tmpIdx /= dimensionsSizes[i];
		}
	}

}
