package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import java.io.IOException;

/**
 * A save that was cancelled.
 */
public class SaveCancelledException extends IOException {
    /**
     * The message is kept as given.
     */
    public SaveCancelledException(String message) { super(message); }
}
