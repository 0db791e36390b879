package ai.torlavio.solutions.torlavio.sweeper.app.history;

import java.util.function.Predicate;

/**
 * Something that forgets a pending reopen when its entry leaves the history.
 */
@FunctionalInterface
public interface ReopenGuard {

    /**
     * Forgets the pending reopen if {@code fileIds} accepts its entry's file id.
     */
    void dropIf(Predicate<String> fileIds);
}
