package ai.torlavio.solutions.torlavio.sweeper.service.document;

/**
 * A document refused because it holds tracked changes; it can be read again with the changes
 * accepted.
 */
public class TrackedChangesRefusedException extends DocumentLoadException {

    /**
     * Used for a library refusal, which carries no underlying exception.
     */
    public TrackedChangesRefusedException(String message) {
        super(message);
    }
}
