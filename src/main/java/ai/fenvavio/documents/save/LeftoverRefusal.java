package ai.fenvavio.documents.save;

/**
 * Why a leftover search could not run.
 */
public enum LeftoverRefusal {
	/** The request's cancellation fired. */
	CANCELLED
}
