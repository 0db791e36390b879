/*
 * Wraps an open PDDocument as a LoadedDocument. Closing it closes the document first, then the
 * optional extra Closeable.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.io.Closeable;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Loaded PDF document holding the underlying {@link PDDocument}. Close releases it.
 */
public record PdfDocumentResult(DocumentType documentType, PDDocument document, Closeable onClose)
        implements LoadedDocument {

    public PdfDocumentResult(DocumentType type, PDDocument document) {
        this(type, document, null);
    }

    @Override
    public void close() throws IOException {
        // The finally block makes onClose run even when document.close throws; if both throw, the
        // onClose exception is the one that propagates.
        try {
            document.close();
        } finally {
            if (onClose != null) {
                onClose.close();
            }
        }
    }
}
