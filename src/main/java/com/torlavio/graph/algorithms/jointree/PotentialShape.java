package com.torlavio.graph.algorithms.jointree;

import com.torlavio.graph.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Everything about a potential that only depends on the set of nodes involved
 * and their order -- sizes, strides, the length of the data array and the cell
 * mappings used to multiply or marginalise (see
 * {@link #cellMappingTo(PotentialShape)}) -- and not on the values the
 * potential contains. Mappings and CPT layouts are cached lazily.
 */
final class PotentialShape implements Serializable {

	private static final long serialVersionUID = 5238877713064162861L;

	/**
	 * 2^26 cells, so a length that passes this check fits in an int.
	 */
	static final long MAX_POTENTIAL_CELLS = 67108864L;

	/** The nodes, in the fixed order the shape was built with. */
	@Getter
	private final List<Node> nodes;

	/* Sizes of the dimensions. And the offset to be used for each one of them */
	private final int[] dimensionsSizes;
	private final int[] dimensionsOffset;

	/** The length of the data array: always the product of the dimension sizes. */
	@Getter
	private final int dataLength;

	/**
	 * Cache of the mappings into OTHER shapes ("source entry i lands at target entry
	 * map[i]"), keyed by those shapes' node lists.
	 */
	private transient Map<List<Node>, int[]> cellIndexCache;

	/**
	 * The layouts ({@code (the child, its parents...)}) of the CPTs, keyed by
	 * the child node.
	 */
	private transient Map<Node, PotentialShape> cptLayouts;

	PotentialShape(List<Node> nodes) {
		// The node order is copied and fixed, and it defines the layout, so two shapes over the
		// same nodes in a different order are not the same.
		this.nodes = List.copyOf(nodes);
		this.dimensionsSizes = new int[nodes.size()];
		this.dimensionsOffset = new int[nodes.size()];
		int index = 0;
		long len = 1;
		for (var node : nodes) {
			// The check runs after each factor, so the product is still inside long range when it
			// is tested.
			len *= node.getOutcomesSize();
			/*
			 * The data array is sized as an int below; fail here with a clear message
			 * rather than let the size wrap and make new potentials throw later, far
			 * from the cause.
			 */
			if (len > MAX_POTENTIAL_CELLS) {
				throw new IllegalStateException("Clique state space is too large to represent: " + nodes + " needs more than " + MAX_POTENTIAL_CELLS
						+ " cells. The network's treewidth is too high for exact inference.");
			}
			dimensionsSizes[index] = node.getOutcomesSize();
			if (index == 0) dimensionsOffset[index] = 1;
			else
				dimensionsOffset[index] = dimensionsSizes[index - 1] * dimensionsOffset[index - 1];
			index++;
		}
		this.dataLength = (int) len;
	}

	/** The dimensions' sizes. Do not modify. */
	int[] sizes() {
		return dimensionsSizes;
	}

	int sizeOf(int dimension) {
		return dimensionsSizes[dimension];
	}

	int offsetOf(int dimension) {
		return dimensionsOffset[dimension];
	}

	int dimensionOf(Node node) {
		return nodes.indexOf(node);
	}

	/** Decodes a flat index into its coordinates (first dimension varies fastest). */
	void decodeInto(int index, int[] coords) {
		for (int i = 0; i < dimensionsSizes.length; i++) {
			coords[i] = (index / dimensionsOffset[i]) % dimensionsSizes[i];
		}
	}

	/**
	 * A function to encode the sub-arrays into a big array.
	 *
	 * @param coords The initial coordinates.
	 * @return The index of the specific state.
	 */
	int getIndex(int[] coords) {
		int result = 0;
		for (int i = 0; i < coords.length; i++) {
			result += coords[i] * dimensionsOffset[i];
		}
		return result;
	}

	/**
	 * The mapping from every cell of this shape to the cell of {@code y} holding
	 * the same values for the shared nodes. Required by {@code multiply} (over
	 * this data) and {@code marginalizeInto}. Built once per target node list
	 * and cached.
	 */
	int[] cellMappingTo(PotentialShape y) {
		var cache = cellIndexCache();
		// The cache key is the node list of y, so two shapes with equal node lists share one
		// mapping.
		var cached = cache.get(y.nodes);
		if (cached != null) {
			return cached;
		}
		int[] positions = new int[y.nodes.size()];
		for (int i = 0; i < y.nodes.size(); i++) {
			positions[i] = nodes.indexOf(y.nodes.get(i));
			if (positions[i] < 0) {
				throw new IllegalArgumentException(y.nodes.get(i) + " is not a node of this potential (" + nodes + "), so it cannot be"
						+ " multiplied in or marginalised out");
			}
		}
		int[] map = new int[dataLength];
		int[] coords = new int[dimensionsSizes.length];
		int[] yIdx = new int[y.nodes.size()];
		for (int i = 0; i < dataLength; i++) {
			decodeInto(i, coords);
			for (int k = 0; k < yIdx.length; k++) {
				yIdx[k] = coords[positions[k]];
			}
			map[i] = y.getIndex(yIdx);
		}
		// Two threads may build the same mapping at once; both results are identical, so the later
		// put does no harm.
		cache.put(y.nodes, map);
		return map;
	}

	/**
	 * The layout of a node's CPT -- {@code (the child, its parents...)} -- built
	 * once and reused by every rebuild.
	 */
	PotentialShape cptLayoutOf(Node node) {
		return cptLayouts().computeIfAbsent(node, n -> {
			List<Node> ns = new ArrayList<>(n.getParentsSize() + 1);
			ns.add(n);
			ns.addAll(n.getParents());
			return new PotentialShape(ns);
		});
	}

	/**
	 * Created lazily because the field is transient and is null after deserialization. This is an
	 * unsynchronised check-then-set, so two threads may each create a map.
	 */
	private Map<List<Node>, int[]> cellIndexCache() {
		var m = this.cellIndexCache;
		if (m == null) {
			m = new ConcurrentHashMap<>();
			this.cellIndexCache = m;
		}
		return m;
	}

	private Map<Node, PotentialShape> cptLayouts() {
		var m = this.cptLayouts;
		if (m == null) {
			m = new ConcurrentHashMap<>();
			this.cptLayouts = m;
		}
		return m;
	}

	@Override
	public String toString() {
		return "PotentialShape" + nodes + " of " + dataLength + " cells, dims " + Arrays.toString(dimensionsSizes);
	}

}
