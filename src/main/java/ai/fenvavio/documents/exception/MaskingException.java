package ai.fenvavio.documents.exception;

/**
 * Thrown when masking cannot proceed safely.
 */
public class MaskingException extends RuntimeException {

    /**
     * Fixed at 1 so the serialized form stays compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers are not forced to declare it.
     */
    public MaskingException(final String message) {
        super(message);
    }

}
