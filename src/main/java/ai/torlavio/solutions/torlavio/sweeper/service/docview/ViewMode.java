package ai.torlavio.solutions.torlavio.sweeper.service.docview;

/**
 * The state of a document view.
 */
public enum ViewMode {

	/** Not ready yet. */
	WAITING,

	/** Ready; changes are accepted. */
	READY,

	/** Nothing was found. */
	NO_HITS,

	/** Shown without accepting changes. */
	READ_ONLY;

	/** Whether changes are accepted. Every other mode is reading only. */
	public boolean acceptsChanges() {
		// WAITING, NO_HITS and READ_ONLY all reject changes.
		return this == READY;
	}
}
