package ai.torlavio.solutions.scanner.report.service.exceptions;

// Custom exception for handling scenarios where a retried operation failed
public class RetryFailedException extends RuntimeException {
    /**
     * The cause holds the last failure of the retried operation.
     */
    public RetryFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
