package ai.torlavio.solutions.torlavio.sweeper.app.history;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * An expected reopen from the history: the unpacking waited for and the file id of its entry.
 */
public final class PendingReopen implements ReopenGuard {

    /**
     * The unpacking being waited for.
     */
    private final AtomicReference<Object> expected = new AtomicReference<>();

    /** The history file id behind {@link #expected}, for matching against a removal. */
    private final AtomicReference<String> expectedFileId = new AtomicReference<>();

    /**
     * Starts waiting for {@code unpacking} and its entry, replacing any earlier wait.
     */
    public void expect(Object unpacking, String fileId) {
        // The file id is set before the unpacking, so once dropIf sees a non-null unpacking, the
        // id beside it is already the new one.
        expectedFileId.set(fileId);
        expected.set(unpacking);
    }

    /**
     * Ends the wait if {@code unpacking} is the one expected; returns whether it was.
     */
    public boolean claim(Object unpacking) {
        // compareAndSet compares references, so only the same unpacking object claims the wait,
        // and only once.
        return expected.compareAndSet(unpacking, null);
    }

    /**
     * Ends the waiting without anyone claiming it.
     */
    public void forget() {
        // Only the unpacking is cleared; the stale file id stays but is ignored while nothing is
        // expected.
        expected.set(null);
    }

    /**
     * Ends the waiting when the entry it names is among those going.
     */
    @Override
    public void dropIf(Predicate<String> goes) {
        // The check and forget are two separate steps; an expect landing between them can be
        // forgotten too.
        if (expected.get() != null && goes.test(expectedFileId.get())) {
            forget();
        }
    }
}
