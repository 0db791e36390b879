package ai.fenvavio.documents.plan;

/** Why no plan was produced. */
public enum PlanRefusal
{
	/** There is no usable mask character. */
	NO_MASK_CHARACTER,

	/** The planning was cancelled. */
	CANCELLED
}
