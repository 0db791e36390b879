package ai.fenvavio.documents.internal.store;

/**
 * Thrown by {@link ModelCounters} when a model ceiling is reached; carries which {@link ModelLimit}
 * was hit.
 */
public final class ModelFull extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ModelLimit limit;

	ModelFull(final ModelLimit limit) {
		// Carries no message and no trace, only the limit that was hit.
		super(null, null, false, false);
		this.limit = limit;
	}

	public ModelLimit getLimit() {
		return limit;
	}
}
