package com.torlavio.graph.algorithms.jointree;

import com.torlavio.graph.NetworkQuery;
import com.torlavio.graph.Node;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class Potential implements Serializable {

	private static final long serialVersionUID = 616386229181024160L;

	/*
	 * Tells the shape of this distribution. The data currently is 1d.
	 * <p>
	 * If it is v0, v1 and v2 , and their outcomes have size 2,3 and 4
	 * respectively then the array has layout
	 * <ul>
	 *   <li> 0: (0,0,0)
	 *   <li> 1: (1,0,0)
	 *   <li> 2: (0,1,0)
	 *   <li> 3: (1,1,0)
	 *   <li> 4: (0,2,0)
	 *   <li> 5: (1,2,0)
	 *   <li> 6: (0,0,1)
	 *   <li> 7: (1,0,1)
	 *   <li> ...
	 * </ul>
	 *
	 * Look at the method {@link #getIndex}.
	 */
	private final PotentialShape shape;

	/* The cell values, laid out as described for the shape. */
	@Getter
	@Setter
	private double[] data;

	/* Upper bound on the number of cells in one potential. */
	static final long MAX_POTENTIAL_CELLS = PotentialShape.MAX_POTENTIAL_CELLS;

	/**
	 * Creates a new potential over the given nodes, with every cell set to the
	 * default value.
	 *
	 * @param nodes        The nodes involved.
	 * @param defaultValue The initial value of all the states.
	 */
	public Potential(List<Node> nodes, double defaultValue) {
		this(new PotentialShape(nodes), defaultValue);
	}

	/**
	 * A default of 0.0 needs no fill, because a new Java array is already zeroed.
	 */
	Potential(PotentialShape shape, double defaultValue) {
		this.shape = shape;
		//@see --> PotentialShape.MAX_POTENTIAL_CELLS
		var len = shape.getDataLength();
		this.data = new double[len];
		if (defaultValue != 0.0) {
			Arrays.fill(data, defaultValue);
		}
	}

	public Potential(Potential potential) {
		this.shape = potential.shape;
		this.data = Arrays.copyOf(potential.data, potential.data.length);
	}

	/**
	 * A new potential of the same shape, filled with the given value.
	 */
	Potential emptyCopy(double defaultValue) {
		return new Potential(shape, defaultValue);
	}

	PotentialShape getShape() {
		return shape;
	}

	public List<Node> getNodes() {
		return shape.getNodes();
	}

	public int getDataLength() {
		return shape.getDataLength();
	}

	/**
	 * A function to encode the sub-arrays into a big array.
	 *
	 * @param coords The initial coordinates.
	 * @return The index of the specific state.
	 *
	 */

	protected int getIndex(int[] coords) {
		return shape.getIndex(coords);
	}


	/**
	 * Multiplies the other potential into this one, cell by cell: every cell of
	 * this potential is multiplied by the cell of {@code other} that has the same
	 * states for the shared nodes. The nodes of {@code other} must all be nodes of
	 * this potential.
	 *
	 * @param other The other potential.
	 */
	public void multiply(Potential other) {
		// Entry i of the mapping is the cell of other with the same shared states. The mapping is
		// cached per shape, so repeated multiplies cost a single pass.
		int[] cellMap = shape.cellMappingTo(other.shape);
		double[] dst = this.data;
		double[] src = other.data;
		int dstLen = dst.length;
		for (int i = 0; i < dstLen; i++) {
			dst[i] *= src[cellMap[i]];
		}
	}

	/**
	 * Sums this potential onto the nodes of {@code result}, overwriting its
	 * contents. Like {@link #multiply(Potential)} this scans the entire data once.
	 *
	 * @param result The potential receiving the marginal; its nodes must all be
	 *               nodes of this potential.
	 */
	public void marginalizeInto(Potential result) {
		int[] cellMap = shape.cellMappingTo(result.shape);
		double[] dst = result.data;
		// The mapping sends many source cells to each destination cell, so the destination is
		// cleared before it accumulates.
		Arrays.fill(dst, 0.0);
		double[] src = this.data;
		int n = src.length;
		for (int i = 0; i < n; i++) {
			dst[cellMap[i]] += src[i];
		}
	}

	/**
	 * Computes marginals for several target nodes in a single pass over the data,
	 * instead of one full {@link #marginalizeInto} per node -- the shared kernel
	 * behind {@link JoinTreeAlgorithm#forEachPosterior}.
	 *
	 * @param targets The nodes whose marginals are wanted.
	 * @return One marginal array per target, in the order of {@code targets}.
	 *         Each marginal array holds the unnormalized mass of each state.
	 */
	public double[][] marginalsOf(List<Node> targets) {
		int t = targets.size();
		int[] dims = shape.sizes();
		int rank = dims.length;
		int[] dim = new int[t];
		double[][] marginals = new double[t][];
		for (int i = 0; i < t; i++) {
			// A target that is not in this shape gives index -1 and fails on the array access.
			dim[i] = shape.dimensionOf(targets.get(i));
			marginals[i] = new double[dims[dim[i]]];
		}
		double[] src = this.data;
		int[] coords = new int[rank];
		for (double v : src) {
			// Zero cells add nothing. The skip does not affect the coordinate stepping below,
			// which runs for every cell.
			if (v != 0.0) {
				for (int i = 0; i < t; i++) {
					marginals[i][coords[dim[i]]] += v;
				}
			}
			// Step to the next cell of the coordinates vector (mixed radix, first
			// dimension fastest) -- one pass, no decoding.
			for (int d = 0; d < rank; d++) {
				if (++coords[d] < dims[d]) {
					break;
				}
				coords[d] = 0;
			}
		}
		return marginals;
	}

	/**
	 * Marginalizes a potential into a new one over the given nodes.
	 *
	 * @param source     The distribution which we want to marginalize.
	 * @param marginOver The nodes that are kept in the result.
	 * @return The marginalized potential.
	 */
	public static Potential marginalize(Potential source, List<Node> marginOver) {
		var result = new Potential(marginOver, 0.0);
		source.marginalizeInto(result);
		return result;
	}

	/**
	 * Multiplies the node's distribution into this potential.
	 *
	 * @param node The node, whose family must be part of this potential.
	 */
	public void initializePotentialFromNode(Node node) {
		node.validateDistribution();
		// Maps each clique cell to its flat index in the node's table, laid out as (node,
		// parents...).
		int[] cellMap = shape.cellMappingTo(shape.cptLayoutOf(node));
		double[] dst = this.data;
		int n = dst.length;
		for (int i = 0; i < n; i++) {
			dst[i] *= node.getProbability(cellMap[i]);
		}
	}

	/**
	 * Applies the node's evidence from the given proposition to this potential:
	 * its likelihood vector if it has one, otherwise its hard evidence, if any.
	 *
	 * @param node      The node
	 * @param evidence  the current proposition: its hard evidence and its
	 *                  likelihood vectors -- and only from there, never from what the
	 *                  nodes themselves hold -- so propositions on the same state of
	 *                  the algorithm do not collide
	 */
	public void updateLikelihoodsFromNode(Node node, NetworkQuery evidence) {
		double[] likelihood = evidence.getLikelihood(node);
		if (likelihood != null) {
			applyLikelihood(node, likelihood);
			return;
		}
		// -1 means the node has no hard evidence in this query.
		int obs = evidence.getEvidence(node);
		if (obs == -1) {
			return;
		}
		{
			final int dim = shape.dimensionOf(node);
			// Every cell whose state for this node differs from the observed one is
			// zeroed. Because of the layout, the node's state repeats with a period of
			// 'modulo' cells, each state occupying 'offset' consecutive cells.
			final int offset = shape.offsetOf(dim);
			// Example: with sizes 2, 3, 4 and the node in dimension 1, the offset is 2 and the
			// period is 6; observing state 1 keeps cells 2-3, 8-9, and so on.
			final int modulo = offset * shape.sizeOf(dim);
			// Within each period, the observed state occupies [windowBegin, windowSum).
			final int windowBegin = obs * offset;
			final int windowSum = windowBegin + offset;
			final int size = data.length;
			for (int dataOffset = 0; dataOffset < size; dataOffset += modulo) {
				// zero the states before the observed one
				Arrays.fill(this.data, dataOffset, dataOffset + windowBegin, 0);

				// and the states after it, up to the next period
				Arrays.fill(this.data, dataOffset + windowSum, dataOffset + modulo, 0);
			}
		}
	}

	private void applyLikelihood(Node node, double[] likelihood) {
		int dim = shape.dimensionOf(node);
		int offset = shape.offsetOf(dim);
		// The node's state repeats with this period, so each period is handled state
		// by state.
		int dimSize = shape.sizeOf(dim);
		int modulo = offset * dimSize;
		int size = data.length;
		for (int dataOffset = 0; dataOffset < size; dataOffset += modulo) {
			for (int s = 0; s < dimSize; s++) {
				// The likelihood needs at least dimSize entries, indexed by state.
				double w = likelihood[s];
				// a weight of one leaves the cells unchanged
				if (w == 1.0) continue;

				int start = dataOffset + s * offset;
				int end = start + offset;
				if (w == 0.0) {
					Arrays.fill(this.data, start, end, 0.0);
				} else {
					for (int i = start; i < end; i++) {
						data[i] *= w;
					}
				}
			}
		}
	}

	/**
	 * The sum of all the states in this potential.
	 *
	 * @return The simple sum of states.
	 */
	public double sum() {
		double sum = 0;
		double[] elements = this.data;
		for (double element : elements) {
			sum += element;
		}
		return sum;
	}

	/**
	 * Scales the potential by an exact power of two so that its mass lies in
	 * [1, 2), returning the exponent that was factored out.
	 * <p>
	 * If the evidence is rare, the calibrated potentials tend to underflow to
	 * exactly 0 after enough propagation steps; once 0 the information is
	 * unrecoverable. Scaling by powers of two prevents that while keeping the
	 * arithmetic exact (no rounding).
	 *
	 * @return the exponent {@code e} such that the true value of every entry is
	 *         {@code data[i] * 2^e}, or {@code 0} when the mass was zero.
	 */
	public int rescaleToUnitMass() {
		double total = sum();
		if (total == 0.0) {
			return 0;
		}
		// Math.getExponent returns the unbiased binary exponent of total,
		// i.e. total in [2^exp, 2^(exp+1)).
		int exp = Math.getExponent(total);
		// An exponent of 0 means the mass is already in [1, 2), so no scaling is needed.
		if (exp != 0) {
			// multiply by 2^(-exp)
			scaleByPowerOfTwo(-exp);
		}
		return exp;
	}

	/**
	 * Scales every entry by {@code 2^exponent}. Multiplying by an exact power of
	 * two only changes the binary exponent, not the significand, so it does not
	 * round, except where the result overflows to infinity or drops into the
	 * subnormal range.
	 *
	 * @param exponent The binary exponent; {@code Math.scalb(1.0, exponent)} is
	 *                 the factor.
	 */
	public void scaleByPowerOfTwo(int exponent) {
		double f = Math.scalb(1.0, exponent);
		int size = data.length;
		for (int i = 0; i < size; i++) {
			data[i] *= f;
		}
	}

	@Override
	public String toString() {
		return "Potential of " + shape.getNodes() + " = " + Arrays.toString(data);
	}
}
