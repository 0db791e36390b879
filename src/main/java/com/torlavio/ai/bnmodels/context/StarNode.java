package com.torlavio.ai.bnmodels.context;

import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;

/**
 * A node of a star model: its states, its name and description, its position,
 * and its CPT — one probability block per parent-instantiation index, one entry
 * per state.
 */
public record StarNode(String id, List<String> states, String name, String description, double[] cpt,
		Rectangle position) {

	/**
	 * An id is required first because every later message names the node by it.
	 */
	public StarNode {
		if (id == null || id.isBlank()) {
			throw new IllegalArgumentException("Node needs an id");
		}
		Objects.requireNonNull(states, "states are null for " + id);
		Objects.requireNonNull(cpt, "cpt is null for " + id);
		if (states.size() < 2) {
			throw new IllegalArgumentException("Node " + id + " needs at least two states");
		}
		// Duplicate states would make a state name ambiguous as an index into each CPT block.
		if (states.stream().distinct().count() != states.size()) {
			throw new IllegalArgumentException("Node " + id + " has duplicate states: " + states);
		}
		// Both copies keep the record from sharing a caller's list or array, so later edits by the
		// caller cannot change a node.
		states = List.copyOf(states);
		cpt = cpt.clone();
	}

	public static StarNode of(String id, List<String> states, String name, String description, double[] cpt) {
		return new StarNode(id, states, name, description, cpt, null);
	}

	/**
	 * Returns a copy so a caller cannot alter the stored CPT through the result.
	 */
	@Override
	public double[] cpt() {
		return cpt.clone();
	}

	/** How far the sum of a CPT block may stray from 1. */
	public static final double SUM_TOLERANCE = 1e-9;

	/**
	 * Checks that the CPT holds {@code expectedBlocks} blocks of probabilities in
	 * [0, 1], each block summing to 1.
	 */
	void validateCpt(int expectedBlocks) {
		int states = states().size();
		// The CPT is laid out block after block; for example 4 blocks of a 3-state node need 12
		// entries, entry 7 being block 2, state 1.
		if (cpt.length != expectedBlocks * states) {
			throw new IllegalArgumentException("Node " + id + " needs " + (expectedBlocks * states)
					+ " probabilities (" + expectedBlocks + " x " + states + ") but has " + cpt.length);
		}
		for (int block = 0; block < expectedBlocks; block++) {
			double sum = 0.0;
			for (int state = 0; state < states; state++) {
				double value = cpt[block * states + state];
				// NaN fails every comparison, so it needs its own test to be rejected.
				if (value < 0.0 || value > 1.0 || Double.isNaN(value)) {
					throw new IllegalArgumentException("Node " + id + " has an out-of-range probability at block "
							+ block + ": " + value);
				}
				sum += value;
			}
			// A tolerance rather than exact equality, since summing doubles such as 0.1 + 0.2 +
			// 0.7 need not give exactly 1.
			if (Math.abs(sum - 1.0) > SUM_TOLERANCE) {
				throw new IllegalArgumentException("Node " + id + " block " + block + " sums to " + sum + ", not 1");
			}
		}
	}
}
