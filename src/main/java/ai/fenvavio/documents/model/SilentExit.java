package ai.fenvavio.documents.model;

/**
 * The ways an element or part is passed over without output of its own.
 */
public enum SilentExit {
	/**
	 * Each constant names one way an element or part yields no output of its own.
	 */
	ELEMENT_SKIPPED,
	ELEMENT_HANDED_TO_ANCESTOR,
	PART_COPIED_UNREAD,
	ELEMENT_COPIED_UNREAD,
	HANDLER_CHANGE_SET_ASIDE
}
