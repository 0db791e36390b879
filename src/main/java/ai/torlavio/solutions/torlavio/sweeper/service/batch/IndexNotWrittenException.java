/*
 * An unchecked exception that carries only a message and no cause.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

public class IndexNotWrittenException extends RuntimeException {

    public IndexNotWrittenException(final String message) {
        super(message);
    }
}
