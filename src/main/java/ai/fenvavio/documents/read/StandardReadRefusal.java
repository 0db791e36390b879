package ai.fenvavio.documents.read;

/** The standardized {@link ReadRefusal}s. */
public enum StandardReadRefusal implements ReadRefusal {

	/** Matched no registered format. */
	NO_REGISTERED_FORMAT,

	/** The named format declined the content. */
	NOT_THIS_FORMAT,

	ENCRYPTED,
	DAMAGED,
	TOO_LARGE,
	TOO_MANY_BLOCKS,
	BLOCK_TOO_LONG,
	TOO_MANY_PIECES,

	/** A declared encoding this build cannot decode. */
	UNSUPPORTED_ENCODING,

	/** The format's reader cannot handle the content. */
	UNHANDLED_CONTENT,

	/**
	 * The content holds copies that do not agree.
	 */
	UNEQUAL_COPIES,

	MACROS,

	EMBEDDED_OBJECT,

	FORM_FIELD,

	CHART,

	STORED_VALUE,

	TRACKED_CHANGES,

	COMMENTS,

	/**
	 * Refuses because the request's cancellation check fired.
	 */
	CANCELLED
}
