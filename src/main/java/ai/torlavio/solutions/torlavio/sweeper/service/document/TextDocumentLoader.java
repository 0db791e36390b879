package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.io.File;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Accepts a CSV/XLSX file when its size is within the limit; the file is not parsed here.
 */
@Slf4j
public class TextDocumentLoader implements DocumentReader {

    /** Size limit for CSV and XLSX files. */
    public static final FileSizeLimit limit = FileSizeLimit.ofMegabytes(500);

    @Override
    public boolean supports(DocumentType type) {
        return type == DocumentType.CSV || type == DocumentType.XLSX;
    }

    @Override
    public LoadedDocument read(File file, DocumentType type) throws DocumentLoadException {
        // Only the size is checked; the content is not opened, so a malformed file still loads
        // here.
        final Optional<String> refusal = limit.checkSize(file.getName(), file.length());
        if (refusal.isPresent()) {
            log.warn("Text document refused: {} has {} bytes, past the limit of {}.",
                    file.getName(), file.length(), limit.bytes());
            // The same refusal text serves as both messages.
            throw new DocumentLoadException(refusal.get(), refusal.get());
        }
        log.info("Loaded text document {} ({}, {} bytes).", file.getName(), type, file.length());
        return new TextDocumentResult(type);
    }
}
