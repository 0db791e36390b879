/*
 * Reads the file's bytes whole and hands them to the masking library with the lower-cased file
 * extension and the options fixed at construction. A Decoded outcome becomes a TextDocument. A
 * refusal for tracked changes becomes TrackedChangesRefusedException, so a caller can catch it
 * apart and retry with the options from withAcceptedTrackedChanges. Every other refusal becomes a
 * plain DocumentLoadException whose message and reason are the same text.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.fenvavio.documents.formats.docx.DocxReadOption;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.ReadRequest;
import ai.fenvavio.documents.read.StandardReadRefusal;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskingFormats;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNoticeMessages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads TXT and DOCX files into the masking library's model, with the read options given.
 */
@Slf4j
public class MaskingLibraryReader implements DocumentReader {

    private final Set<ModelOption> options;

    public MaskingLibraryReader(Set<ModelOption> options) {
        // The reader keeps an immutable copy, so later changes to the caller's set do not alter
        // it; Set.copyOf refuses a null set or null elements.
        this.options = Set.copyOf(options);
    }

    /** The options with tracked changes accepted. */
    public static Set<ModelOption> withAcceptedTrackedChanges(Set<? extends ModelOption> options) {
        // Copied into a mutable set first because the given set may be immutable; an option
        // already present stays a single entry.
        Set<ModelOption> accepted = new HashSet<>(options);
        accepted.add(DocxReadOption.ACCEPT_TRACKED_CHANGES);
        return Set.copyOf(accepted);
    }

    @Override
    public boolean supports(DocumentType type) {
        return MaskingFormats.isMaskable(type);
    }

    @Override
    public LoadedDocument read(File file, DocumentType type) throws DocumentLoadException {
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // An unreadable file is refused with the cause kept, and the short reason leaves out
            // the file name.
            throw new DocumentLoadException("Nie udało się odczytać pliku " + file.getName() + ".",
                    "Nie udało się odczytać pliku.", e);
        }
        final ReadOutcome outcome = MaskingFormats.library().read(
                new ReadRequest(bytes, FileNames.extension(file.getName()).toLowerCase(), options, () -> false));
        if (outcome instanceof ReadOutcome.Failed failed) {
            if (failed.reason() == StandardReadRefusal.TRACKED_CHANGES) {
                throw new TrackedChangesRefusedException(SaveNoticeMessages.readRefusalText(failed.reason()));
            }
            log.warn("{} refused by the masking library: {}.", file.getName(), failed.reason());
            String text = SaveNoticeMessages.readRefusalText(failed.reason());
            throw new DocumentLoadException(text, text);
        }
        // Any outcome that is not Failed is taken to be Decoded; any other outcome kind would fail
        // this cast with a ClassCastException.
        final ReadOutcome.Decoded decoded = (ReadOutcome.Decoded) outcome;
        ModelSource source = ModelSource.of(decoded.model());
        // A txt whose bytes do not fit the chosen encoding is read otherwise by older versions.
        if (type == DocumentType.TXT && source.encodingChosen()
                && TxtEncodingDetector.needsFallback(bytes, source.encoding())) {
            // Reached only for a TXT whose encoding was chosen and whose raw bytes fail the
            // detector's check; the source is reassigned so the TextDocument carries the marked
            // source.
            source = source.withOlderVersionsReadOtherwise();
        }
        log.info("Read {} ({}) through the masking library.", file.getName(), type);
        return new TextDocument(decoded.model(), type, source);
    }
}
