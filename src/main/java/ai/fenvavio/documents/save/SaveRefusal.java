package ai.fenvavio.documents.save;

/**
 * Why a save refused.
 */
public enum SaveRefusal {
	SOURCE_CHANGED,
	PLAN_MISMATCH,
	ADDRESSES_REFUSED,
	/**
	 * Goes with a REMOVE choice when the metadata cannot be taken out.
	 */
	METADATA_NOT_REMOVABLE,
	CANCELLED
}
