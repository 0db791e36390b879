package com.torlavio.graph;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One node's evidence in a query: the observed outcome index, or {@link #NO_EVIDENCE}, and a
 * likelihood for virtual evidence.
 */
public class Evidence {

	/// The outcome index of a node without hard evidence.
	public static final int NO_EVIDENCE = -1;

	/**
	 * A hard observation is a non-negative index; NO_EVIDENCE clears it.
	 */
	@Setter
	@Getter
	private int outcomeIndex = NO_EVIDENCE;

	/// The virtual evidence: a likelihood per outcome.
	@Getter(AccessLevel.PACKAGE)
	@Setter(AccessLevel.PACKAGE)
	private double[] likelihood;

	/**
	 * Looks at the hard observation only; a likelihood alone does not count.
	 */
	public boolean hasEvidence() {
		return outcomeIndex != NO_EVIDENCE;
	}

}
