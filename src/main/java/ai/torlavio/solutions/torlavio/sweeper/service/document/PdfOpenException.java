package ai.torlavio.solutions.torlavio.sweeper.service.document;

/** A PDF refused before or while it was opened. */
public class PdfOpenException extends DocumentLoadException {

    /**
     * The message, the reason and the cause are passed on unchanged.
     */
    public PdfOpenException(String message, String reason, Throwable cause) {
        super(message, reason, cause);
    }
}
