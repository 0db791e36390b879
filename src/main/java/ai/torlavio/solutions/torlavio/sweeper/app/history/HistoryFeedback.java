package ai.torlavio.solutions.torlavio.sweeper.app.history;

/**
 * How a history maintenance action shows that it is happening, that it finished, or that it
 * failed.
 * <p>
 * A removal reports once after {@link #working}: {@link #done} with its message when it worked,
 * {@link #failed} when it did not, {@link #idle} when it had nothing to show.
 */
public interface HistoryFeedback {

    /**
     * Work is in progress.
     *
     * @param text what is running
     */
    void working(String text);

    /**
     * The work finished; {@code message} says what it did.
     */
    void done(String message);

    /** Finished without a result worth saying; the previous working message must go. */
    void idle();

    /**
     * The work could not be done; {@code message} tells the user.
     */
    void failed(String message);
}
