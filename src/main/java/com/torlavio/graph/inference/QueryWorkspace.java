package com.torlavio.graph.inference;

/**
 * Opaque handle to per-query mutable inference state. A workspace holds everything
 * that is per-query-run rather than per-node — evidence, cached CPTs, message state,
 * clique potentials — so that a single {@link PosteriorAssessor}'s structural state
 * can be queried safely from multiple threads concurrently.
 */
public interface QueryWorkspace {

	/**
	 * Invalidate any state cached in this workspace, forcing recomputation the next
	 * time it is used.
	 */
	void invalidate();
}
