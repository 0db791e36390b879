package ai.fenvavio.documents.internal.readguard;

import ai.fenvavio.documents.internal.guard.SafeFormats;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.store.ModelFull;

import java.util.function.Supplier;

/**
 * Translates runtime exceptions from handler code and readers: a
 * {@link ModelFull} from a full store becomes a {@link ReadStop}, a
 * {@link ReadStop} passes through, and everything else is wrapped by
 * {@link SafeFormats#wrapFailure} under a label.
 */
public final class ExceptionTranslator {

	/** The label handlers are reported under in handler-code boundaries. */
	public static final String HANDLER_LABEL = "A handler";

	/**
	 * Not instantiable.
	 */
	private ExceptionTranslator() {
		// Utility class without instances.
	}

	/**
	 * Translates a thrown {@link RuntimeException}.
	 *
	 * @param label the message label, for example {@code "A package read"}
	 * @param cause the thrown runtime exception
	 * @return the exception to rethrow
	 */
	public static RuntimeException translate(String label, RuntimeException cause) {
		// A full store is checked first and turned into a stop, so it ends the read as a refusal
		// rather than a failure.
		if (cause instanceof ModelFull full) {
			// A full store outcome, not a failure.
			return ReadStop.forModel(full);
		}
		// A stop is returned as the same instance, so a refusal already recorded by a ReadGuard
		// stays consistent with what is thrown.
		if (cause instanceof ReadStop) {
			return cause;
		}
		// Everything else, including handler bugs, is wrapped under the label so the message names
		// the boundary that failed.
		return SafeFormats.wrapFailure(label, cause);
	}

	/**
	 * Runs `action` under uniform translation, see {@link #translate}.
	 *
	 * @param label the message label, for example {@code "A package read"}
	 * @param action the action to run
	 */
	public static void run(String label, Runnable action) {
		try {
			action.run();
		} catch (RuntimeException checked) {
			// Only runtime exceptions are translated; errors pass through untouched.
			throw ExceptionTranslator.translate(label, checked);
		}
	}

	/**
	 * Calls `supplier` under uniform translation, see {@link #translate}.
	 * <p>
	 * Twin of {@link #run} for operations with a return value.
	 *
	 * @param <T> the type of the value the supplier produces
	 * @param label the message label, for example {@code "A package read"}
	 * @param supplying the operation that returns a {@code T}
	 * @return the value the supplier produced
	 */
	public static <T> T call(String label, Supplier<T> supplying) {
		try {
			return supplying.get();
		} catch (RuntimeException checked) {
			throw ExceptionTranslator.translate(label, checked);
		}
	}
}
