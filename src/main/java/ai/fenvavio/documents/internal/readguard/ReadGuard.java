package ai.fenvavio.documents.internal.readguard;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.read.ReadRefusal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Keeps the {@link ReadRefusal} of the first {@link ReadStop} that passes
 * through its guarded calls and streams. The stops themselves are rethrown
 * unchanged.
 */
public final class ReadGuard {

	/** The first budget refusal seen during reading, if any. */
	private ReadRefusal refusal;

	/**
	 * The stop exception for {@code reason}, with its refusal already
	 * recorded.
	 *
	 * @param reason the budget refusal that stopped the read
	 * @return the stop exception, ready to be thrown
	 */
	public ReadStop stopFor(ReadRefusal reason) {
		// The refusal is recorded here, before the stop is thrown, so it survives even if a caller
		// catches and discards the exception.
		return remember(new ReadStop(reason));
	}

	/**
	 * Records the refusal of a stop exception and returns it unchanged. Only
	 * the first refusal of the read is kept.
	 *
	 * @param stop the stop exception to remember
	 * @return the same stop exception
	 */
	ReadStop remember(ReadStop stop) {
		// Only the first refusal is kept; later stops of the same read pass through without
		// replacing it.
		if (refusal == null) {
			refusal = stop.getReason();
		}
		// Returning the same instance lets callers write "throw remember(stop)" and rethrow it
		// unchanged.
		return stop;
	}

	/**
	 * Calls a supply in guarded runtime style: a {@link ReadStop} its
	 * reads throw is remembered and rethrown.
	 *
	 * @param <T> the type of the value produced
	 * @param supplying the supply to call
	 * @return the value the supply produced
	 */
	public <T> T call(Supplier<T> supplying) {
		try {
			return supplying.get();
		} catch (ReadStop stop) {
			// The stop is rethrown as itself, never wrapped, so outer handlers still see a
			// ReadStop.
			throw remember(stop);
		}
	}

	/**
	 * Runs code in guarded runtime style: a {@link ReadStop} its reads
	 * throw is remembered and rethrown.
	 *
	 * @param running the code to run
	 */
	public void run(Runnable running) {
		try {
			running.run();
		} catch (ReadStop stop) {
			throw remember(stop);
		}
	}

	/**
	 * Wraps a stream in guarded runtime style, so a {@link ReadStop} thrown
	 * by any of its reads is remembered and rethrown as itself.
	 *
	 * @param wrapped the stream to guard
	 * @return the guarding stream
	 */
	public InputStream wrap(InputStream wrapped) {
		return new GuardedInputStream(wrapped);
	}

	/**
	 * Returns the refusal of the first budget stop recorded during reading.
	 *
	 * @return the recorded refusal, or empty when nothing was refused
	 */
	public Optional<ReadRefusal> getRefusal() {
		return Optional.ofNullable(refusal);
	}

	/**
	 * A stream that rethrows guarded {@link ReadStop}s as themselves.
	 */
	private final class GuardedInputStream extends FilterInputStream {

		/** The guard the stops are recorded in. */
		final ReadGuard owner;

		/**
		 * @param wrapped the stream to guard
		 */
		GuardedInputStream(InputStream wrapped) {
			super(wrapped);
			// Stops from this stream are recorded in the enclosing guard, shared with call and
			// run.
			this.owner = ReadGuard.this;
		}

		@Override
		public int read() throws IOException {
			try {
				// FilterInputStream.read delegates to the wrapped stream, where budget checks may
				// throw a ReadStop.
				return super.read();
			} catch (ReadStop stop) {
				throw owner.remember(stop);
			}
		}

		@Override
		public int read(byte[] target, int offset, int length) throws IOException {
			try {
				// Bulk reads are guarded separately because FilterInputStream forwards them
				// straight to the wrapped stream.
				return super.read(target, offset, length);
			} catch (ReadStop stop) {
				throw owner.remember(stop);
			}
		}

		@Override
		public long skip(long bytes) throws IOException {
			try {
				// Skipping can also consume budget in the wrapped stream, so it is guarded like
				// the reads.
				return super.skip(bytes);
			} catch (ReadStop stop) {
				throw owner.remember(stop);
			}
		}
	}
}
