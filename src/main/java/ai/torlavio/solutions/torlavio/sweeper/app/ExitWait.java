package ai.torlavio.solutions.torlavio.sweeper.app;

/**
 * Waits out work that may still be running when the application exits. {@link #NONE} waits for nothing.
 */
@FunctionalInterface
public interface ExitWait {

    /**
     * Returns at once, for callers that have nothing to wait for.
     */
    ExitWait NONE = () -> {
    };

    void await();
}
