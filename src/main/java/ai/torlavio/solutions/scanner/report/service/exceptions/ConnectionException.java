package ai.torlavio.solutions.scanner.report.service.exceptions;

// Custom exception class that is thrown when there is a connection issue
public class ConnectionException extends RuntimeException {
    /**
     * Keeps the original cause so the stack trace shows the underlying I/O failure.
     */
    public ConnectionException(String message, Throwable e) {
        super(message, e);
    }
}
