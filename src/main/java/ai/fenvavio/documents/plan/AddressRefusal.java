package ai.fenvavio.documents.plan;

/** Why an address was refused during planning; see {@link MaskPlan#refused()}. */
public enum AddressRefusal
{
	/** The addressed range has no single source text in its block. */
	NO_SOURCE,

	/** The address touches a part that is coupled to other parts. */
	COUPLED,

	/** The address no longer fits the content. */
	ADDRESS_MISMATCH,

	/** The copies of the addressed text disagree. */
	UNEQUAL_COPIES
}
