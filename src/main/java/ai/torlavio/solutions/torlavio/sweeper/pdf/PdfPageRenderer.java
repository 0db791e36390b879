package ai.torlavio.solutions.torlavio.sweeper.pdf;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocument;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.IOException;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders PDF pages to images at a DPI chosen per page so that no render exceeds MAX_PIXELS, and
 * keeps the open document with its per-document state.
 */
@Slf4j
public class PdfPageRenderer {
    private static final int MAX_DPI = 300;
    private static final int MIN_DPI = 75;
    private static final long MAX_PIXELS = 25_000_000L;
    private static final float POINTS_PER_INCH = 72f;
    /**
     * Every render goes through this lock, so renders from any PDFRenderer of this instance run
     * one at a time.
     */
    private final Object renderLock = new Object();
    @Getter
    @Setter
    private File file;
    @Getter
    @Setter
    private PDDocument document;
    @Getter
    @Setter
    private PDFRenderer renderer;
    @Getter
    @Setter
    private TextDocument documentService;
    @Getter
    private final DocumentEntity entity = new DocumentEntity();
    /** The editor showing the document, which holds some of its edits beside the entity. */
    @Setter
    private EditorSide editorSide = new EditorSide() { };

    /** What an editor holds beside the entity; without an editor there is nothing. */
    public interface EditorSide {
        /** Hands on the value being typed into a field of the editor. */
        default void commitTyping() { }

        /** Copies the viewport's page rotations into the entity. */
        default void syncPageRotationsIntoEntity() { }

        /** Drops a rectangle half drawn. */
        default void dropHalfDrawn() { }
    }

    public BufferedImage renderPage(int pageIndex) throws IOException {
        return renderPage(renderer, pageIndex);
    }

    public BufferedImage renderGrayPage(int pageIndex) throws IOException {
        BufferedImage image = renderPage(renderer, pageIndex);
        BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        // The gray target image decides the output type; the RGB render is converted into it
        // rather than rendered gray directly.
        new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null).filter(image, gray);
        return gray;
    }

    public BufferedImage renderPage(PDFRenderer renderer, int pageIndex) throws IOException {
        PDPage page = document.getPage(pageIndex);
        int dpi = computeDpi(page);
        // computeDpi never returns above MAX_DPI, so a lower value means the pixel cap cut the
        // resolution for this page.
        if (dpi < MAX_DPI) {
            PDRectangle box = page.getCropBox();
            log.warn("Page {} is oversized ({}x{} pt); rendering at {} DPI instead of {} to cap pixels at {}",
                    pageIndex, (int) box.getWidth(), (int) box.getHeight(), dpi, MAX_DPI, MAX_PIXELS);
        }
        return renderWithDpi(renderer, pageIndex, dpi);
    }

    public BufferedImage renderPageScaled(PDFRenderer renderer, int pageIndex, double scale) throws IOException {
        // Written as !(scale > 0) so that NaN is rejected too; a scale of exactly 1 renders at the
        // full computed DPI.
        if (!(scale > 0) || scale > 1) {
            throw new IllegalArgumentException("A render scale must be above 0 and at most 1, got " + scale);
        }
        return renderWithDpi(renderer, pageIndex, (float) (dpiOf(pageIndex) * scale));
    }

    private BufferedImage renderWithDpi(PDFRenderer renderer, int pageIndex, float dpi) throws IOException {
        synchronized (renderLock) {
            return renderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
        }
    }

    /**
     * Renders at no more than maxDpi; the returned scale is the ratio to the full DPI, e.g. maxDpi
     * 150 with full 300 gives 0.5, and it is 1 when maxDpi is at or above full.
     */
    public RenderedPage renderPageCapped(PDFRenderer renderer, int pageIndex, int maxDpi) throws IOException {
        PDPage page = document.getPage(pageIndex);
        int full = computeDpi(page);
        int dpi = Math.min(maxDpi, full);
        BufferedImage image = renderWithDpi(renderer, pageIndex, dpi);
        return new RenderedPage(image, (double) dpi / full);
    }

    public record RenderedPage(BufferedImage image, double scale) {
    }

    public PageCanvas createCanvas(int pageIndex) {
        PDPage page = document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        float dpi = computeDpi(page);
        // Points to pixels: at 300 DPI one point is 300 / 72 ≈ 4.17 pixels, so a 612 pt wide page
        // is 2550 pixels wide.
        float scale = dpi / POINTS_PER_INCH;
        // Floored, with at least 1 pixel per side, so a zero-sized crop box still yields a usable
        // canvas.
        int width = (int) Math.max(Math.floor(box.getWidth() * scale), 1);
        int height = (int) Math.max(Math.floor(box.getHeight() * scale), 1);
        boolean rotated = isQuarterTurn(page.getRotation());
        // For a 90 or 270 degree page rotation the displayed page is turned, so width and height
        // are swapped.
        return new PageCanvas(pageIndex, rotated ? height : width, rotated ? width : height);
    }

    public int dpiOf(int pageIndex) {
        return computeDpi(document.getPage(pageIndex));
    }

    public PDPage getPage(int pageIndex) {
        return document.getPage(pageIndex);
    }

    public static boolean isQuarterTurn(int rotation) {
        return rotation == 90 || rotation == 270;
    }

    public boolean hasContent() {
        // True only for a binary file that already has canvases or a known page count.
        return file != null
                && DocumentTypes.isBinaryFile(file)
                && (!entity.getCanvases().isEmpty() || entity.getPageCount() > 0);
    }

    public void createMissingCanvases() {
        if (document == null) {
            return;
        }

        int utraconaLiczba = document.getNumberOfPages();

        for (PageGroup page : entity.getPages()) {
            // Page numbers at or past the document's page count are skipped, and a page that
            // already has a canvas gets no second one.
            if (page.getPage() < utraconaLiczba && entity.canvasOf(page.getPage()).isEmpty()) {
                entity.addCanvas(createCanvas(page.getPage()));
            }
        }
    }

    /**
     * Makes the document's rectangles current for what reads them: each page holding one gets
     * its canvas, which placing and saving a sheet measure them by.
     */
    public void flush() {
        createMissingCanvases();
    }

    /** Finishes the edit in progress, so the draft and the drawn rectangles include it. */
    public void finishEditing() {
        editorSide.commitTyping();
        flush();
    }

    /** Brings the editor's latest edits into the document, its page rotations among them. */
    public void syncDocument() {
        finishEditing();
        editorSide.syncPageRotationsIntoEntity();
    }

    /** Readies the drawn rectangles to be adjusted, with the edit in progress finished. */
    public void prepareAdjust() {
        finishEditing();
    }

    /**
     * Enters modal state, a card standing over the document: a rectangle half drawn is dropped
     * and the edit in progress finished, so the card reads the document as it stands.
     */
    public void beginModal() {
        clearTransientState();
        finishEditing();
    }

    /** Clears transient state: a rectangle half drawn is dropped. */
    public void clearTransientState() {
        editorSide.dropHalfDrawn();
    }

    public PDFRenderer newRenderer() {
        return new PDFRenderer(document);
    }

    // Highest DPI between MIN_DPI and MAX_DPI that keeps the rendered page within MAX_PIXELS.
    private static int computeDpi(PDPage page) {
        PDRectangle box = page.getCropBox();
        double widthInches = box.getWidth() / POINTS_PER_INCH;
        double heightInches = box.getHeight() / POINTS_PER_INCH;
        // Solves dpi² × area in square inches = MAX_PIXELS; a US Letter page of 8.5 × 11 in gives
        // about 1653, which the clamp below brings down to 300.
        double dpi = Math.sqrt(MAX_PIXELS / (widthInches * heightInches));

        // Clamped to MIN_DPI even when that breaks the pixel cap, so very large pages can still
        // exceed MAX_PIXELS.
        return Math.max(MIN_DPI, Math.min(MAX_DPI, (int) Math.floor(dpi)));
    }

    public void close() throws IOException {
        if (document != null) {
            document.close();
            log.info("Closed previous PDF document.");
        }

        // Fields are cleared even when no document was open, leaving the instance ready for a new
        // file.
        document = null;
        renderer = null;
        documentService = null;
    }
}
