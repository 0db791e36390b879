package ai.torlavio.solutions.torlavio.sweeper.service.project;

/** The projects index could not be read, written or parsed. */
public class ProjectRegistryException extends RuntimeException {

    /**
     * Unchecked, so callers of the registry need no throws clause.
     */
    public ProjectRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
