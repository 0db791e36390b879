package ai.fenvavio.documents.internal.read;

import ai.fenvavio.documents.read.StandardReadRefusal;

/**
 * Tracks how many bytes a read has used against a fixed limit.
 */
public final class ReadBudget {
	private final long limit;
	private long used;

	public ReadBudget(final long limit) {
		this.limit = limit;
	}

	/**
	 * Records {@code bytes} as used and stops the read once the budget is exceeded.
	 *
	 * @param bytes how many bytes were just used
	 * @throws ReadStop {@link StandardReadRefusal#TOO_LARGE} once the budget no longer holds
	 */
	public void charge(final int bytes) {
		// Usage only grows; a negative charge would lower it. Equal to the limit still passes, so
		// a limit of 10 allows exactly 10 bytes.
		used += bytes;
		if (used > limit) {
			throw new ReadStop(StandardReadRefusal.TOO_LARGE);
		}
	}
}
