package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.Position;

import lombok.experimental.UtilityClass;

/**
 * The match flag derived from a scan {@linkplain DocumentModel model}.
 */
@UtilityClass
public final class MatchFlag {

	/**
	 * {@code 1} when the first block holds a non-empty matched value, {@code 0} otherwise.
	 */
	public static int matchFlag(final DocumentModel model) {
		return hasMatchedValue(model) ? 1 : 0;
	}

	/** Whether the first anchor of the first block starts within a range of positive length. */
	private static boolean hasMatchedValue(final DocumentModel model) {

		// An empty model counts as no match instead of failing on getBlock(0).
		if (model.blockCount() == 0) {
			return false;
		}
		final Block firstBlock = model.getBlock(0);
		// Only the first anchor of the first block is checked; a zero-length range counts as no
		// match.
		return !firstBlock.tokens().isEmpty()
				&& firstBlock.tokens().get(0).start() instanceof final Position.InRange inRange
				&& inRange.span().end() > inRange.span().start();
	}
}
