package ai.torlavio.solutions.file.scanner;

import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import com.torlavio.filescanner.filescan.OcrWord;
import com.torlavio.filescanner.ocr.OcrFieldRegion;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import net.sourceforge.tess4j.ITesseract;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders a PDF and marks the regions of the recognised templates as text areas.
 * Like the other runner in here, {@link #main} takes no arguments and runs on the sample PDF.
 */
@Slf4j
public class RegionMarker {

    /** Runs on the sample PDF and writes the region marked PDF next to the anonymised output. */
    public static void main(String[] args) throws Exception {
        RegionMarker marker = new RegionMarker();
        // The scanner is static and shared with PdfAnonymiser, so it has to be initialised before
        // markRegions scans anything.
        PdfAnonymiser.initScanner();
        List<OcrFieldRegion> regions = marker.markRegions(PdfAnonymiser.samplePath);
        log.info("{} regions were marked", regions.size());
    }

    /**
     * Scans {@code filePath} as the Sweeper runs it, one scan per page, collects the template
     * regions recognised on every page and writes one marked PDF, in the same place as the output of
     * {@link PdfAnonymiser}.
     *
     * @return the regions of all recognised templates, as one flat list
     */
    public List<OcrFieldRegion> markRegions(String filePath) throws Exception {
        List<OcrFieldRegion> regions = new ArrayList<>();
        File pdfFile = new File(filePath);
        try (PDDocument document = PDDocument.load(pdfFile)) {
            PDFRenderer renderer = new PDFRenderer(document);
            ITesseract tesseract = PdfAnonymiser.createTesseract();
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                // The same render, OCR and per-page scan steps as PdfAnonymiser, so the regions
                // use the same pixel coordinates at the same DPI.
                List<OcrWord> ocrWords = PdfAnonymiser.toOcrWords(PdfAnonymiser.renderPageWords(renderer, tesseract, i), i);
                FileScanResult result = PdfAnonymiser.scanPage(pdfFile.getName(), ocrWords);
                regions.addAll(collectRegions(result));
            }
            File file = PdfAnonymiser.outputFileFor(filePath);
            // The file is named after the anonymiser's output file with a _regions.pdf suffix, so
            // both runners write to the same folder.
            writeMarkedPdf(document, renderer, regions, new File(file.getPath() + "_regions.pdf"));
        } catch (IOException e) {
            log.error("Could not write the regions PDF for " + filePath, e);
        }
        return regions;
    }

    /** The regions of all templates the scan recognised, flattened out of their pages. */
    static List<OcrFieldRegion> collectRegions(FileScanResult result) {
        if (result == null) {
            return List.of();
        }
        // A scan that recognised no template is logged and contributes nothing, while the other
        // pages are still processed.
        if (result.getDocumentTemplatePages().isEmpty()) {
            log.warn("The scan of {} recognised no template, so there are no regions to mark", result.getFileName());
            return List.of();
        }
        return result.getDocumentTemplatePages().stream()
                .flatMap(page -> page.regions().stream())
                .toList();
    }

    /** Renders every page, paints the regions over the pages they belong to, saves one PDF. */
    public void writeMarkedPdf(PDDocument document, PDFRenderer renderer, List<OcrFieldRegion> regions, File output) throws IOException {
        try (PDDocument result = new PDDocument()) {
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                BufferedImage markedImage = renderMarkedPage(renderer, i, regions);
                PdfAnonymiser.addImagePage(result, markedImage);
            }
            result.save(output);
            log.info("PDF saved to {}", output.getAbsolutePath());
        }
    }

    /** Renders one page and paints the regions that belong to it as hollow frames with the field name. */
    private BufferedImage renderMarkedPage(PDFRenderer renderer, int pageIndex, List<OcrFieldRegion> regions) throws IOException {
        // re-render the page at the same DPI so the region coordinates match the pixels
        BufferedImage rendered = renderer.renderImageWithDPI(pageIndex, PdfAnonymiser.dpi);
        Graphics2D g = rendered.createGraphics();
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 22);
        g.setFont(font);
        g.setStroke(new BasicStroke(3));
        for (OcrFieldRegion region : regions) {
            // Regions from every page share one list, so each page paints only the regions whose
            // page index matches it.
            if (region.page() != pageIndex) {
                continue;
            }
            Color color = Color.BLUE;
            g.setColor(color);
            // only the frame: the fields stay readable, the colored label carries the name
            g.drawRect(region.x(), region.y(), region.w(), region.h());
            // The label sits 6 px above the frame, but is clamped to at least the font size so a
            // region at the top edge keeps its label on the image.
            g.drawString(region.field(), region.x(), Math.max(font.getSize(), region.y() - 6));
        }
        g.dispose();
        return rendered;
    }
}
