package ai.torlavio.solutions.scanner.report.service.exceptions;

// Custom exception class specific to handling pagination overflow errors
public class PaginationOverflowException extends RuntimeException {
    /**
     * Message example: maxPages 50 gives "Maximum pagination limit of 50 pages reached."
     */
    public PaginationOverflowException(int maxPages) {
        super("Maximum pagination limit of " + maxPages + " pages reached.");
    }
}
