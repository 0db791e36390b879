package ai.torlavio.solutions.torlavio.sweeper.service.document;

/**
 * A document that could not be opened: the message tells the whole story, the reason the short
 * form shown beside the file's name.
 */
public class DocumentLoadException extends Exception {

    private final String reason;

    public DocumentLoadException(String message) {
        // With a single text, the message also serves as the short reason shown beside the file
        // name.
        this(message, message);
    }

    public DocumentLoadException(String message, String reason) {
        super(message);
        this.reason = reason;
    }

    public DocumentLoadException(String message, String reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
