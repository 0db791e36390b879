package ai.torlavio.solutions.torlavio.sweeper.scanning;

import com.torlavio.cerbers.scanner.ScanProgressListener;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The engine's way of asking a scan "should I stop?", held per thread so that
 * each caller's scan checks its own cancel signal.
 *
 * <p>The same class is the engine's {@link ScanProgressListener}; its progress
 * callbacks do nothing.
 */
public final class ThreadLocalCancellation implements ScanProgressListener {

    // Default supplier; when it was the value before a run, the thread-local is
    // removed afterwards instead of restored.
    private static final BooleanSupplier NEVER_CANCELLED = () -> false;

    /**
     * Every thread starts with the never-cancelled supplier, so isCancelled returns false outside
     * any runWith.
     */
    private final ThreadLocal<BooleanSupplier> current =
            ThreadLocal.withInitial(() -> NEVER_CANCELLED);

    /**
     * Runs the scan with {@code cancelled} as this thread's cancel signal,
     * returning the thread to whatever it held before.
     *
     * <p>The previous value is captured first, so re-entrant registrations nest
     * rather than clobbering.
     */
    public <T> T runWith(BooleanSupplier cancelled, Supplier<T> scan) {
        BooleanSupplier previous = current.get();
        current.set(cancelled);
        try {
            return scan.get();
        } finally {
            // Comparing by identity with the shared default means an outer run that had no signal
            // leaves no thread-local entry behind, which matters on pooled threads.
            if (previous == NEVER_CANCELLED) {
                current.remove();
            } else {
                current.set(previous);
            }
        }
    }

    @Override
    public boolean isCancelled() {
        // Reads the supplier of the calling thread, so this works only when the engine checks
        // cancellation on the same thread that called runWith.
        return current.get().getAsBoolean();
    }

    @Override
    public void reportProgress(int processed, int total) {
        // no-op: progress is not reported through this listener
    }

    @Override
    public void reportCurrentFile(String fileName) {
        // no-op: progress is not reported through this listener
    }

    @Override
    public void cancel() {
        // no-op: cancellation comes from the supplier given to runWith
    }
}
