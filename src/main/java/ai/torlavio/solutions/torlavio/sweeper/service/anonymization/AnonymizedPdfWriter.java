package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageOrientation;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageSize;
import ai.torlavio.solutions.torlavio.sweeper.config.PdfQuality;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

/**
 * Writes the final anonymized PDF.
 *
 * <p>Every source page is re-rendered to an image and approved boxes are
 * painted over in black, so the original text does not reach the output.</p>
 *
 * <p>The {@link Edition#DEMO} edition adds a watermark. When requested, an
 * invisible (text rendering mode {@link RenderingMode#NEITHER}) layer of the
 * recognized words that are not covered by approved boxes is placed over
 * the page image.</p>
 */
@Slf4j
public class AnonymizedPdfWriter {

    /** Font of the hidden text layer. */
    private static final String FONT_PATH = "/fonts/DejaVuSans.ttf";

    /**
     * Render progress of the export; {@link #cancelled()} is polled at
     * every page boundary so a long document can be abandoned mid-save.
     */
    public interface RenderProgress {

        /** No progress reporting, no cancellation. */
        RenderProgress NONE = new RenderProgress() {
            @Override
            public void onPage(int page, int total) {}

            @Override
            public boolean cancelled() {
                return false;
            }
        };

        void onPage(int page0Based, int totalPages);

        /** {@code true} → stop rendering and discard the output. */
        boolean cancelled();
    }

    /**
     * Export options: the edition, whether to add the hidden text layer, the
     * output quality preset, the target page size and orientation, and whether
     * manual page rotations are baked into the rendered pixels. A missing
     * quality, page size or orientation falls back to its default.
     */
    public record RenderOptions(Edition edition,
                                boolean hiddenTextLayer,
                                PdfQuality quality,
                                ExportPageSize pageSize,
                                ExportPageOrientation pageOrientation,
                                boolean bakeManualRotation) {

        public RenderOptions {
            if (quality == null) quality = PdfQuality.defaults();
            if (pageSize == null) pageSize = ExportPageSize.SOURCE;
            if (pageOrientation == null) pageOrientation = ExportPageOrientation.AUTO;
        }

        /** Default orientation, no rotation baking. */
        public RenderOptions(Edition edition, boolean hiddenTextLayer, PdfQuality quality,
                             ExportPageSize pageSize) {
            this(edition, hiddenTextLayer, quality, pageSize, null, false);
        }

        /** Quality-only shorthand - default size and orientation. */
        public RenderOptions(Edition edition, boolean hiddenTextLayer, PdfQuality quality) {
            this(edition, hiddenTextLayer, quality, null, null, false);
        }
    }

    private static final String WATERMARK_TEXT = "TORLAVIO SWEEPER";

    private final AnnotationFilter annotationFilter = new AnnotationFilter();

    /**
     * Returns CANCELLED without saving when progress reports cancellation at any page boundary, so
     * a cancelled export never writes the output path; WRITTEN means the whole document was saved.
     */
    public RenderOutcome render(PdfPageRenderer renderer, DocumentEntity entity, RenderOptions options, Path output, RenderProgress progress) throws IOException {
        int pageCount = renderer.getDocument().getNumberOfPages();
        // Pages are rendered and added one at a time.
        try (PDDocument document = new PDDocument()) {
            PDFRenderer pdfRenderer = renderer.newRenderer();
            // A null font, from an absent or unreadable resource, silently turns the hidden layer
            // off for every page.
            PDType0Font hiddenFont = options.hiddenTextLayer()
                    ? loadFont(document) : null;
            // Reports page 0 before the first render so a listener sees the total at once; with
            // zero pages nothing is reported and an empty document is saved.
            if (pageCount > 0 && !progress.cancelled()) {
                progress.onPage(0, pageCount);
            }
            // Cancellation is checked before each page, so at most the page in flight is rendered
            // after a cancel request.
            for (int i = 0; i < pageCount && !progress.cancelled(); i++) {
                PdfPageRenderer.RenderedPage rendered = renderer.renderPageCapped(
                        pdfRenderer, i, options.quality().dpi());
                PDPage srcPage = renderer.getPage(i);
                // Manual rotation the user set for this page.
                int rotation = entity.getPageRotations().getOrDefault(i, 0);
                drawPage(document, srcPage, rendered.image(), rendered.scale(),
                        collectAnnotations(entity, i), i, options, hiddenFont, rotation);
                // Progress is reported as pages done, from 1 to pageCount, and is skipped once
                // cancelled so a listener sees no progress after a stop.
                if (!progress.cancelled()) {
                    progress.onPage(i + 1, pageCount);
                }
            }
            // Checked again after the loop because cancellation during the last page would
            // otherwise still save the file.
            if (progress.cancelled()) {
                log.info("Anonymized PDF cancelled before saving (output {} not written).", output);
                return RenderOutcome.CANCELLED;
            }
            document.save(output.toFile());
            log.info("Saved anonymized PDF ({} pages) to {}.", pageCount, output);
            return RenderOutcome.WRITTEN;
        }
    }

    private void drawPage(PDDocument document,
                          PDPage srcPage,
                          BufferedImage image,
                          double scale,
                          List<BoxAnnotation> annotations,
                          int pageIndex,
                          RenderOptions options,
                          PDType0Font hiddenFont,
                          int manualRotationDeg) throws IOException {
        Graphics2D g = image.createGraphics();
        // Boxes are burnt into the pixels before the image is embedded, so the covered text exists
        // only as black pixels in the output.
        fillApprovedBoxes(g, annotations, pageIndex, scale);
        if (options.edition() == Edition.DEMO) {
            drawWatermark(g, image);
        }
        // Watermark and boxes share this context; it is disposed before the image is rotated or
        // encoded so all drawing has landed.
        g.dispose();

        // With bakeManualRotation the manual rotation is drawn into a rotated
        // copy of the page image; otherwise the image is used as rendered.
        int bakeRotation = options.bakeManualRotation()
                ? Math.floorMod(manualRotationDeg, 360) : 0;
        BufferedImage toDraw = bakeRotation == 0 ? image : rotateImage(image, bakeRotation);

        // Target page size and image placement follow the export page size
        // and orientation settings, the source crop box and its rotation.
        int compensated = PageLayout.normalizeRotation(srcPage.getRotation(), bakeRotation);
        PageLayout layout = PageLayout.of(options.pageSize(), options.pageOrientation(),
                srcPage.getCropBox(), compensated, toDraw);
        PDPage newPage = new PDPage(new PDRectangle(
                layout.width(), layout.height()));
        document.addPage(newPage);

        // The page image is embedded as JPEG at the quality preset's level.
        PDImageXObject imageXObject = JPEGFactory.createFromImage(
                document, toDraw, options.quality().jpegQuality());
        try (PDPageContentStream cs = new PDPageContentStream(document, newPage)) {
            cs.drawImage(imageXObject, layout.offsetX(), layout.offsetY(),
                    layout.imageWidth(), layout.imageHeight());

            if (hiddenFont != null) {
                // The hidden text uses the unrotated image size plus bakeRotation, so box
                // coordinates, which refer to the unrotated render, are mapped into the rotated
                // image.
                writeHiddenText(cs, hiddenFont,
                        annotationFilter.filterAnnotations(pageIndex, annotations),
                        image, bakeRotation, layout, scale);
            }
        }
    }

    /**
     * Returns a copy of the image rotated clockwise about its centre; width
     * and height are swapped for 90 and 270 degrees.
     *
     * @param image unrotated image
     * @param degrees rotation, a multiple of 90
     */
    static BufferedImage rotateImage(BufferedImage image, int degrees) {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean swap = degrees == 90 || degrees == 270;
        BufferedImage rotated = new BufferedImage(swap ? h : w, swap ? w : h, image.getType());
        Graphics2D g = rotated.createGraphics();
        try {
            // Centre the new canvas, rotate, then move the old image's centre onto the origin;
            // this order keeps the whole image inside the swapped canvas.
            g.translate((double) rotated.getWidth() / 2.0, (double) rotated.getHeight() / 2.0);
            g.rotate(Math.toRadians(degrees));
            g.translate(-w / 2.0, -h / 2.0);
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return rotated;
    }

    private static void fillApprovedBoxes(Graphics2D g,
                                          List<BoxAnnotation> annotations,
                                          int pageIndex,
                                          double scale) {
        // Approved boxes of this page are covered with solid black.
        g.setColor(Color.BLACK);
        for (BoxAnnotation a : annotations) {
            if (a.getState() != BoxState.APPROVED || a.getPage() != pageIndex) continue;
            // Floor of the start and ceil of the end grow the rectangle to whole pixels so no
            // partly covered pixel is left; e.g. x 10.2..20.1 at scale 2 fills 20..41.
            int x = (int) Math.floor(a.getX() * scale);
            int y = (int) Math.floor(a.getY() * scale);
            int x2 = (int) Math.ceil((a.getX() + a.getW()) * scale);
            int y2 = (int) Math.ceil((a.getY() + a.getH()) * scale);
            g.fillRect(x, y, x2 - x, y2 - y);
        }
    }

    private static void writeHiddenText(PDPageContentStream cs, PDType0Font font,
                                        List<BoxAnnotation> annotations, BufferedImage image,
                                        int renderRotation, PageLayout layout, double scale) throws IOException {
        cs.setRenderingMode(RenderingMode.NEITHER);
        int baseWidth = image.getWidth();
        int baseHeight = image.getHeight();
        // Box corners are mapped into the rotated image, and the text is
        // turned by the same rotation so it lines up with the drawn pixels.
        boolean transposed = renderRotation == 90 || renderRotation == 270;
        float scaleX = layout.imageWidth() / (float) (transposed ? baseHeight : baseWidth);
        float scaleY = layout.imageHeight() / (float) (transposed ? baseWidth : baseHeight);
        // Negative because the image is turned clockwise while PDF rotation is counter-clockwise.
        double radians = Math.toRadians(-renderRotation);
        // Scale along the axis the box height lies on after rotation.
        float fontFactor = transposed ? scaleX : scaleY;
        for (BoxAnnotation a : annotations) {
            float x = (float) (a.getX() * scale);
            float y = (float) (a.getY() * scale);
            float h = (float) (a.getH() * scale);
            // Baseline anchored at the box's bottom-left corner.
            PagePoint corner = rotatePoint(x, y + h, baseWidth, baseHeight, renderRotation);
            float px = layout.offsetX() + corner.x * scaleX;
            // PDF y grows upward while image y grows downward, hence the flip against the image
            // height.
            float py = layout.offsetY() + (layout.imageHeight() - corner.y * scaleY);
            // Clamped to at least 1 so a zero or tiny box height still yields a usable font size.
            float fontSize = Math.max(1f, h * fontFactor);
            cs.beginText();
            cs.setFont(font, fontSize);
            cs.setTextMatrix(Matrix.getRotateInstance(radians, px, py));
            cs.showText(a.getWord());
            cs.endText();
        }
    }

    /** Source-pixel point mapped onto the rotated canvas (baseWidth/
     *  baseHeight are the unrotated image's dimensions). */
    private record PagePoint(float x, float y) {}

    private static PagePoint rotatePoint(float x, float y, int baseWidth, int baseHeight,
                                          int renderRotation) {
        return switch (renderRotation) {
            // Maps a point through the same clockwise rotation as rotateImage; e.g. at 90 on
            // 800x600, (0,0) becomes (600,0).
            case 90  -> new PagePoint(baseHeight - y, x);
            case 180 -> new PagePoint(baseWidth - x, baseHeight - y);
            case 270 -> new PagePoint(y, baseWidth - x);
            default  -> new PagePoint(x, y);
        };
    }

    private static void drawWatermark(Graphics2D g, BufferedImage image) {
        g.setFont(new Font("Arial", Font.BOLD, 100));
        // Alpha 40 of 255 keeps the watermark faint enough to leave the page readable.
        g.setColor(new Color(0, 0, 0, 40));
        // Replaces the transform rather than composing, so the text is turned -45 degrees about
        // the image centre in device pixels.
        g.setTransform(AffineTransform.getRotateInstance(
                Math.toRadians(-45), image.getWidth() / 2.0, image.getHeight() / 2.0));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(WATERMARK_TEXT,
                (image.getWidth() - fm.stringWidth(WATERMARK_TEXT)) / 2,
                image.getHeight() / 2);
    }

    /**
     * Gathers annotations from box hits of the page only; other hit contents carry no box
     * annotations and are skipped.
     */
    private static List<BoxAnnotation> collectAnnotations(DocumentEntity entity, int pageIndex) {
        return entity.getPages().stream()
                .filter(p -> p.getPage() == pageIndex)
                .flatMap(p -> p.getHits().stream())
                .map(HitGroup::getContent)
                .filter(BoxHitContent.class::isInstance)
                .map(BoxHitContent.class::cast)
                .flatMap(box -> box.annotations().stream())
                .toList();
    }

    private PDType0Font loadFont(PDDocument document) {
        try (InputStream is = getClass().getResourceAsStream(FONT_PATH)) {
            if (is == null) {
                log.error("Hidden text layer font not found: {}.", FONT_PATH);
                return null;
            }
            // The font is embedded as a subset, holding only glyphs actually shown.
            return PDType0Font.load(document, is, true);
        } catch (IOException e) {
            log.error("Could not load font for the hidden text layer.", e);
            return null;
        }
    }
}
