/*
 * Keeps only a document type, plus an optional Closeable that close runs.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.io.Closeable;
import java.io.IOException;

/**
 * Loaded CSV/XLSX document. Only its type is kept.
 */
public record TextDocumentResult(DocumentType documentType, Closeable onClose) implements LoadedDocument {

    public TextDocumentResult(DocumentType type) {
        this(type, null);
    }

    @Override
    public void close() throws IOException {
        // A null onClose, the default of the one-argument constructor, makes close do nothing.
        if (onClose != null) {
            onClose.close();
        }
    }
}
