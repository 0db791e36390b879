package ai.fenvavio.documents.internal.read;

/**
 * Stands in for a failure, keeping only its class name (as the message) and its stack trace; the
 * original message and cause are dropped.
 */
public final class TextlessFailure extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private TextlessFailure(final Throwable failure) {
		// Suppression stays enabled and the stack is writable, so the copied trace below is kept;
		// the message is only the failure's class name.
		super(failure.getClass().getName(), null, false, true);
		setStackTrace(failure.getStackTrace());
	}

	public static TextlessFailure of(final Throwable failure) {
		return new TextlessFailure(failure);
	}
}
