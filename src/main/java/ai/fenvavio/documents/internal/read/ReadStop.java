package ai.fenvavio.documents.internal.read;

import ai.fenvavio.documents.internal.store.ModelFull;
import ai.fenvavio.documents.read.ReadRefusal;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.function.BooleanSupplier;

/**
 * A stop decided while reading — an exceeded budget of {@link ReadLimits}, cancellation, or a full
 * model store reported via {@link ModelFull} — rather than a failure. Carries only the
 * {@link ReadRefusal} that explains it.
 */
public final class ReadStop extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final transient ReadRefusal reason;

	public ReadStop(final ReadRefusal reason) {
		// Suppression and stack trace are both off, so constructing a stop records no trace; it
		// only signals a refusal.
		super(null, null, false, false);
		this.reason = reason;
	}

	public ReadRefusal getReason() {
		return reason;
	}

	/**
	 * Maps the ceiling a full model store reports to the stop to throw.
	 *
	 * @param full the ceiling report
	 * @return the stop to throw
	 */
	public static ReadStop forModel(final ModelFull full) {
		final ReadRefusal refusal =
			switch (full.getLimit()) {
				case BLOCKS -> StandardReadRefusal.TOO_MANY_BLOCKS;
				case BLOCK_CHARACTERS -> StandardReadRefusal.BLOCK_TOO_LONG;
			};
		return new ReadStop(refusal);
	}

	/**
	 * Stops the read when cancellation has been requested.
	 *
	 * @param cancelled whether the read was cancelled
	 */
	public static void checkCancelled(final BooleanSupplier cancelled) {
		// Polled at the caller's chosen points, so a cancel takes effect only at the next check.
		if (cancelled.getAsBoolean()) {
			throw new ReadStop(StandardReadRefusal.CANCELLED);
		}
	}
}
