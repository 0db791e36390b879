package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.io.File;

/** Opens the documents of the types it supports. */
public interface DocumentReader {

    /**
     * Whether read may be handed files of this type.
     */
    boolean supports(DocumentType type);

    LoadedDocument read(File file, DocumentType type) throws DocumentLoadException;
}
