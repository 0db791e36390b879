/*
 * Routes a file to the first of three readers that supports its type, in the fixed order PDF
 * reader, text loader, masking-library reader. An image type that no reader claims is turned into
 * a PDF in memory, and any other type is refused with a DocumentLoadException. The masking-library
 * reader is built anew on each call so it carries that call's options, while the other two are
 * shared across calls. For images, readFrames decodes every frame with the first ImageIO reader
 * that matches the stream, and imageDocument lays each frame on a page of its own whose size
 * follows from 300 DPI.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.fenvavio.documents.model.ModelOption;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Opens a document by its type: PDFs through PDFBox, images as a PDF of one page per frame,
 * CSV and XLSX by size only, TXT and DOCX through the masking library.
 */
@Slf4j
public class DocumentLoader {

    private static final float POINTS_PER_INCH = 72f;
    /**
     * Frame pixels are scaled by 72/300 to page points, so one pixel covers 0.24 points.
     */
    private static final float IMAGE_DPI = 300f;

    private final PdfDocumentReader pdfReader = new PdfDocumentReader();
    private final TextDocumentLoader textLoader = new TextDocumentLoader();

    public LoadedDocument load(File file) throws DocumentLoadException, IOException {
        // With no read options, the masking-library reader gets an empty set.
        return load(file, Set.of());
    }

    public LoadedDocument load(File file, Set<ModelOption> options) throws DocumentLoadException, IOException {
        final DocumentType type = DocumentTypes.typeOf(file);
        // Order matters: when more than one reader supports a type, the earliest in this list
        // wins.
        final List<DocumentReader> readers = List.of(pdfReader, textLoader, new MaskingLibraryReader(options));
        for (DocumentReader reader : readers) {
            if (reader.supports(type)) {
                return reader.read(file, type);
            }
        }
        // Checked only after every reader declines, so a reader that supported IMAGE would take
        // precedence.
        if (type == DocumentType.IMAGE) {
            return new PdfDocumentResult(type, imageDocument(file));
        }
        throw new DocumentLoadException(unsupportedType(file));
    }

    /** The refusal of a file of a type no reader opens. */
    public static String unsupportedType(File file) {
        return "Nie można otworzyć pliku \u201e" + file.getName() + "\u201d: ten rodzaj pliku nie jest obsługiwany.";
    }

    /** A PDF with each frame of the image on a page of its own, sized at 300 DPI. */
    private static PDDocument imageDocument(File file) throws DocumentLoadException, IOException {
        final List<BufferedImage> frames = readFrames(file);
        if (frames.isEmpty()) {
            throw new DocumentLoadException("Nie udało się otworzyć obrazu \u201e" + file.getName()
                    + "\u201d — plik jest uszkodzony lub ma nieobsługiwany format.",
                    "Plik jest uszkodzony lub ma nieobsługiwany format.");
        }
        final PDDocument document = new PDDocument();
        try {
            for (BufferedImage frame : frames) {
                // Example: a 2480 by 3508 pixel frame gives 2480 × 72 / 300 = 595.2 by 841.92
                // points.
                final float width = frame.getWidth() * POINTS_PER_INCH / IMAGE_DPI;
                final float height = frame.getHeight() * POINTS_PER_INCH / IMAGE_DPI;
                final PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                // The image object is created against this document before it can be drawn on the
                // page.
                final PDImageXObject image = LosslessFactory.createFromImage(document, frame);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(image, 0, 0, width, height);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The half-built document is closed before the error propagates, so the caller owns a
            // document only on success.
            document.close();
            throw e;
        }
        log.info("Loaded image {}: {} page(s).", file.getName(), frames.size());
        return document;
    }

    private static List<BufferedImage> readFrames(File file) throws IOException {
        final List<BufferedImage> frames = new ArrayList<>();
        try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
            // A null stream means no ImageIO stream provider handles the file; the empty list then
            // leads to the corrupt-or-unsupported refusal.
            if (input == null) {
                return frames;
            }
            var readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return frames;
            }
            final ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                // Passing true lets the reader scan the stream to count the frames.
                final int count = reader.getNumImages(true);
                for (int i = 0; i < count; i++) {
                    frames.add(reader.read(i));
                }
            } catch (IOException e) {
                log.warn("Image {} could not be decoded.", file.getName(), e);
                // A failure partway drops the frames already decoded, so a partly decoded image
                // never becomes a document.
                frames.clear();
            } finally {
                // Releases the reader whether or not decoding succeeded; the input stream itself
                // is closed by the enclosing try-with-resources.
                reader.dispose();
            }
        }
        return frames;
    }
}
