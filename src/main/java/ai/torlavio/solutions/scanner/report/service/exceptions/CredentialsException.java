package ai.torlavio.solutions.scanner.report.service.exceptions;

// Custom exception for handling invalid credentials during authentication
public class CredentialsException extends Exception {
    /**
     * Checked exception, so callers of generateToken must handle or declare it.
     */
    public CredentialsException(String message) {
        super(message);
    }
}
