package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

/// A requested mask sheet cannot be made available right now.
public class MaskSheetUnavailableException extends RuntimeException {
    /**
     * Carries only a message, and is unchecked so callers need not declare it.
     */
    public MaskSheetUnavailableException(String message) {
        super(message);
    }
}
