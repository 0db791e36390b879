package ai.torlavio.solutions.torlavio.sweeper.service.batch;

/**
 * The original of an input file is held open in {@code input/} and could not
 * leave it after its export.
 */
public class OriginalHeldException extends RuntimeException {

    /**
     * The scheduler catches this before other runtime failures and sets the file aside until it is
     * gone or replaced.
     */
    public OriginalHeldException(final String fileName, final RuntimeException cause) {
        super(fileName + " is held open in input/ and could not leave it after its export", cause);
    }
}
