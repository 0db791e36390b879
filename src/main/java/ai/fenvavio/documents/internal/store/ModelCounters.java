/*
 * Keeps per-document counts and throws ModelFull when a count, or a block's character total,
 * reaches a DocumentLimits ceiling.
 */
package ai.fenvavio.documents.internal.store;

import ai.fenvavio.documents.limits.DocumentLimits;

/**
 * Per-document counters checked against the ceilings of {@link DocumentLimits}; reaching one throws
 * {@link ModelFull}.
 */
public final class ModelCounters {
	private int blocks;
	private int texts;
	private int attributes;
	private int nodes;

	public void addNode() {
		nodes = increment(nodes);
	}

	void addBlock() {
		blocks = increment(blocks);
	}

	void addText() {
		texts = increment(texts);
	}

	void addAttribute() {
		attributes = increment(attributes);
	}

	/**
	 * Compares added with max - current so the sum is never computed and cannot overflow; with max
	 * 10 and current 8, adding 3 throws because 3 > 2.
	 */
	static void checkCharacters(final int current, final int added) {
		if (added > DocumentLimits.getMaxXmlChars() - current) {
			throw new ModelFull(ModelLimit.BLOCK_CHARACTERS);
		}
	}

	/**
	 * Checks before adding, so with a limit of 3 the fourth call throws and the count stays at 3.
	 */
	private static int increment(final int value) {
		if (value == DocumentLimits.getMaxTextChars()) {
			throw new ModelFull(ModelLimit.BLOCKS);
		}
		return value + 1;
	}
}
