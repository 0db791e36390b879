package ai.fenvavio.documents.format.handler;

import ai.fenvavio.documents.model.DocumentModel;

/**
 * A hook given the part writer and the model during a write.
 */
@FunctionalInterface
public interface ModelWriteHook {

    /**
     * Writes go through the given writer; the model is the one the save is built from.
     */
    void write(PartWriter writer, DocumentModel model);
}
