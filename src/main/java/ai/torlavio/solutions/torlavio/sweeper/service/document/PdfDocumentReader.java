/*
 * Reads a PDF into a PdfDocumentResult after two checks from PageLimits: the file size before
 * PDFBox loads anything, and the page count once the document is open. A size or page refusal, a
 * password-protected file and any other load failure each become a PdfOpenException carrying two
 * messages. On success the returned result owns the open document, and the caller must close it
 * through that result.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

@Slf4j
public class PdfDocumentReader implements DocumentReader {

    private final PageLimits limits;

    /** A reader that applies no size or page limit. */
    public PdfDocumentReader() {
        this(PageLimits.UNLIMITED);
    }

    /**
     * Package-private, so only code in this package can set limits; the public constructor passes
     * UNLIMITED.
     */
    PdfDocumentReader(PageLimits limits) {
        this.limits = limits;
    }

    @Override
    public boolean supports(DocumentType type) {
        return type == DocumentType.PDF;
    }

    @Override
    public LoadedDocument read(File file, DocumentType type) throws PdfOpenException {
        final Optional<String> sizeRefusal = limits.checkBytes(file.getName(), file.length());
        if (sizeRefusal.isPresent()) {
            log.warn("PDF refused: {} has {} bytes, past the limit.", file.getName(), file.length());
            // The cause is null because this is a limit refusal, not an error, and nothing is open
            // yet, so nothing needs closing.
            throw new PdfOpenException(sizeRefusal.get(), sizeRefusal.get(), null);
        }
        final PDDocument document = openPdf(file);
        final int numberOfPages = document.getNumberOfPages();
        final Optional<String> pageRefusal = limits.checkPages(file.getName(), numberOfPages);
        if (pageRefusal.isPresent()) {
            log.warn("PDF refused: {} has {} pages, past the limit.", file.getName(), numberOfPages);
            // The document is already open here, so it must be released before throwing. A failure
            // to close is only logged, so the page refusal still reaches the caller.
            closeQuietly(document, file);
            throw new PdfOpenException(pageRefusal.get(), pageRefusal.get(), null);
        }
        log.info("Loaded PDF {}: {} page(s).", file.getName(), numberOfPages);
        // The open document now belongs to the result; closing the result closes it.
        return new PdfDocumentResult(DocumentType.PDF, document);
    }

    private static void closeQuietly(final PDDocument document, final File file) {
        try {
            document.close();
        } catch (IOException e) {
            log.warn("A refused PDF {} did not close cleanly.", file.getName(), e);
        }
    }

    private static PDDocument openPdf(final File file) throws PdfOpenException {
        try {
            // InvalidPasswordException is caught before IOException because it is a subclass; in
            // the other order the password case would get the generic corrupt-file message.
            return PDDocument.load(file);
        } catch (InvalidPasswordException e) {
            log.error("PDF rejected: password-protected ({})", file.getName(), e);
            throw new PdfOpenException("Nie udało się otworzyć pliku PDF — jest zabezpieczony hasłem.",
                    "Plik PDF jest zabezpieczony hasłem.", e);
        } catch (IOException e) {
            log.error("PDF rejected: could not be opened ({})", file.getName(), e);
            throw new PdfOpenException("Nie udało się otworzyć pliku PDF — plik jest uszkodzony lub ma nieobsługiwany format.",
                    "Plik jest uszkodzony lub ma nieobsługiwany format.", e);
        }
    }
}
