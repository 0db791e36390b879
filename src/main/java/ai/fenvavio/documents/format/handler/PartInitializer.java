package ai.fenvavio.documents.format.handler;

/**
 * A per-format part rewrite, given the part writer.
 */
@FunctionalInterface
public interface PartInitializer {

    /**
     * Runs against the output writer, so it may write, delete or edit parts.
     */
    void initialize(PartWriter destination);
}
