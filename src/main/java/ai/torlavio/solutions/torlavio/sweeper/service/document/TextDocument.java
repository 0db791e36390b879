package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.fenvavio.documents.model.DocumentModel;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;

/**
 * A TXT or DOCX document read into the masking library's model, with what it was read from.
 * Nothing stays open, so closing releases nothing.
 */
public record TextDocument(DocumentModel model, DocumentType documentType, ModelSource modelSource)
        implements LoadedDocument {

    /** Whether the document was read with its tracked changes accepted. */
    public boolean acceptsChanges() {
        return modelSource.changesAccepted();
    }

    /**
     * This override declares no IOException, so code holding a TextDocument needs no catch when
     * closing it.
     */
    @Override
    public void close() {
        // The model is held in memory only.
    }
}
