package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.FormatRegistry;
import ai.fenvavio.documents.format.DocumentFormat;
import ai.fenvavio.documents.formats.DocumentFormats;

import java.util.Map;

import lombok.experimental.UtilityClass;

/**
 * The file formats masked through the masking library: the facade built from
 * these formats, and their model versions, which the resumed session's recorded
 * read is checked against.
 *
 * <p>The formats and the facade are built once.
 */
@UtilityClass
public class MaskingFormats {

    /**
     * Only TXT and DOCX are listed; every other type is not maskable here and has no reader model
     * version.
     */
    private final Map<DocumentType, DocumentFormat> FORMATS = Map.of(
            DocumentType.TXT, DocumentFormats.txtFormat(),
            DocumentType.DOCX, DocumentFormats.docxFormat()
    );

    /**
     * Built in a static initializer after FORMATS, so the declaration order matters: moving this
     * above FORMATS would build the registry from a null map.
     */
    private final DocumentFacade LIBRARY = new DocumentFacade(buildLibrary());

    /**
     * @return whether the containers of this type are masked through the masking
     * library
     */
    public boolean isMaskable(DocumentType type) {
        return FORMATS.containsKey(type);
    }

    /**
     * The format model version of the containers of this type, recorded with a read
     * and checked against when a decision cache is resumed.
     *
     * @throws IllegalArgumentException for a type the library does not mask
     */
    public int readerModelVersion(DocumentType type) {
        DocumentFormat format = FORMATS.get(type);
        // A type outside FORMATS has no version to compare against, so it fails loudly rather than
        // reporting a default value.
        if (format == null) {
            throw new IllegalArgumentException(
                    type + " files do not go through the masking library");
        }
        return format.versionNumber();
    }

    /** @return the facade that reads and saves the masked file types */
    public DocumentFacade library() {
        return LIBRARY;
    }

    private FormatRegistry buildLibrary() {
        FormatRegistry.Builder registry = FormatRegistry.builder();
        FORMATS.values().forEach(registry::register);
        return registry.build();
    }
}
