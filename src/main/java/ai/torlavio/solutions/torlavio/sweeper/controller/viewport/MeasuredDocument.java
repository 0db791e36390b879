package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A document with its pages measured: one {@link PageCanvas} per page and the sizes the pages
 * take on screen.
 *
 * @param document the open document
 * @param canvases the measured pages, one per page
 * @param sizes    the same pages as {@link DocumentLayout} consumes them
 */
record MeasuredDocument(PDDocument document, List<PageCanvas> canvases, List<DocumentLayout.PageSize> sizes) {

    static final MeasuredDocument NONE = new MeasuredDocument(null, List.of(), List.of());

    /** The DPI a JavaFX image is drawn at on screen before the zoom scales it. */
    static final double SCREEN_DPI = 96;

    MeasuredDocument {
        // Defensive copies make the record immutable; List.copyOf also rejects null elements.
        canvases = List.copyOf(canvases);
        sizes = List.copyOf(sizes);
    }

    /**
     * Measures the pages of one session.
     *
     * @param session the open session, used to create the canvases and to ask the pixel density
     *                of their images
     */
    static MeasuredDocument measure(final PdfPageRenderer session) {
        final var document = session.getDocument();
        final var pageCount = document.getNumberOfPages();
        final var canvases = new ArrayList<PageCanvas>(pageCount);
        final var sizes = new ArrayList<DocumentLayout.PageSize>(pageCount);
        for (var i = 0; i < pageCount; ++i) {
            final var canvas = session.createCanvas(i);
            canvases.add(canvas);
            sizes.add(new DocumentLayout.PageSize(canvas.widthPx(), canvas.heightPx(),
                    SCREEN_DPI / session.dpiOf(i)));
        }
        return new MeasuredDocument(document, canvases, sizes);
    }

    int pageCount() {
        return sizes.size();
    }

    /**
     * The canvas of a page, empty when the document is another one or the page is out of range.
     */
    Optional<PageCanvas> canvasOf(final PDDocument sessionDocument, final int page) {
        // Identity comparison: canvases belong to this exact open document, not to an equal one.
        return sessionDocument == document && page >= 0 && page < canvases.size()
                ? Optional.of(canvases.get(page))
                : Optional.empty();
    }
}
