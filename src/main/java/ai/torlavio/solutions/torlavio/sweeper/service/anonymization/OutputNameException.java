package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import java.io.IOException;

/**
 * An output name that cannot be written; carries the reason.
 */
public class OutputNameException extends IOException {
    /**
     * The reason is the whole message.
     */
    public OutputNameException(String reason) { super(reason); }
}
