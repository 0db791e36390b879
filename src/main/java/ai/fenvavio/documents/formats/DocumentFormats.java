package ai.fenvavio.documents.formats;

import ai.fenvavio.documents.FormatRegistry;
import ai.fenvavio.documents.format.DocumentFormat;

/**
 * The formats that ship with the library.
 */
public final class DocumentFormats {

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private DocumentFormats() {
    }

    /**
     * Returns a registry holding the txt and docx formats.
     *
     * @return the ready-made registry
     */
    public static FormatRegistry defaultFormats() {
        // Builds a fresh registry on each call, with txt registered before docx.
        return FormatRegistry.builder()
                .register(txtFormat())
                .register(docxFormat())
                .build();
    }

    /**
     * Returns the plain-text format.
     *
     * @return a txt format
     */
    public static DocumentFormat txtFormat() {
        // Returns a new instance on each call.
        return new ai.fenvavio.documents.internal.txt.TxtFormat();
    }

    /**
     * Returns the Word format.
     *
     * @return a docx format
     */
    public static DocumentFormat docxFormat() {
        return ai.fenvavio.documents.internal.docx.DocxFormat.create();
    }
}
