package ai.torlavio.solutions.file.scanner;

import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import com.torlavio.cerbers.scanner.AiContentScanner;
import com.torlavio.cerbers.scanner.Settings;
import com.torlavio.filescanner.filescan.FileSystemScanner;
import com.torlavio.filescanner.filescan.OcrWord;
import com.torlavio.filescanner.ocr.OcrDocument;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders a PDF one page at a time at {@link #dpi}, recognises its words once per page, and runs the
 * scan as the Sweeper runs it: one scan per page. The report lives in {@link ScanReport}; an anonymised
 * copy with every hit masked is written as well.
 */
@Slf4j
public class PdfAnonymiser {
    /**
     * Both the OCR pass and the masking pass render at this DPI, so OCR pixel boxes line up with
     * the rendered image; changing it in one place only would shift the masks.
     */
    static final float dpi = 300;
    // The sample document the runners in here work on.
    static final String samplePath = "src/test/resources/a.pdf";

    /** Where the runs write their results. */
    private static final String outputDir = "target/ocr-run";
    /** The header templates the pages are recognised against. */
    private static final String templateDir = "config/templates";

    private static FileSystemScanner scanner;
    private static ScanSettings scanSettings;

    /** Runs on the sample PDF and writes its results under target/ocr-run. */
    public static void main(String[] args) throws Exception {
        PdfAnonymiser anonymiser = new PdfAnonymiser();
        // Must run before anonymise, which scans through the static scanner and scanSettings set
        // here.
        initScanner();
        List<OcrWord> hits = anonymiser.anonymise(samplePath);
        log.info("{} boxes were masked in the anonymised copy", hits.size());
    }

    static void initScanner() {
        Settings.INSTANCE.initializeTest();
        Settings.INSTANCE.setExternalIds(true);
        Settings.INSTANCE.setCleaning(true);
        Settings.INSTANCE.setExternalData(true);
        Settings.INSTANCE.setSecondaryPass(true);
        AiContentScanner contentScanner = new AiContentScanner(Settings.INSTANCE.getWordDictionary(),
                Settings.INSTANCE.getScannerSettings());
        scanner = new FileSystemScanner(contentScanner, null);
        scanSettings = ScanSettings.builder()
                .templateCodes(scanner.loadTemplates(listTemplates()).templateCodes())
                .build();
    }

    /**
     * Scans {@code filePath} one page at a time as the Sweeper runs it: one scan per page.
     *
     * <p>Every page is read once; its words and its scan go into a {@link ScanReport}, which is written
     * next to the output file together with the hit boxes drawn on the pages, followed by the
     * anonymised PDF.
     *
     * @return the hits of all pages, as one flat list
     */
    public List<OcrWord> anonymise(String filePath) throws Exception {
        List<OcrWord> hits = new ArrayList<>();
        List<ScanReport.ReadPage> readPages = new ArrayList<>();
        List<ScanReport.ScanPass> scanPasses = new ArrayList<>();
        File pdfFile = new File(filePath);
        try (PDDocument document = PDDocument.load(pdfFile)) {
            PDFRenderer renderer = new PDFRenderer(document);
            ITesseract tesseract = createTesseract();
            // Page indices are zero-based; the same index is stored in every OcrWord so the
            // masking pass can match hits to their page.
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                // OCR the page once: the scan and the report both use these words
                List<Word> detectedWords = renderPageWords(renderer, tesseract, i);
                List<OcrWord> ocrWords = toOcrWords(detectedWords, i);
                // A null result (failed scan) still gets a report entry; selectHits then returns
                // no hits for that page, so the page stays unmasked.
                FileScanResult result = scanPage(pdfFile.getName(), ocrWords);
                // the words read on the page, whatever the scan made of them
                readPages.add(new ScanReport.ReadPage(i, detectedWords));
                // the scan pass: its words, its document and its result
                scanPasses.add(new ScanReport.ScanPass("scan of page " + (i + 1), ocrWords,
                        new OcrDocument(pdfFile.getName(), ocrWords), result));
                List<OcrWord> pageHits = selectHits(ocrWords, result);
                hits.addAll(pageHits);
            }
            // one scan pass per page, in page order
            ScanReport report = new ScanReport(pdfFile.getName(), "as the Sweeper runs it: one scan per page",
                    readPages, scanPasses);

            // write the report next to the output file
            File file = outputFileFor(filePath);
            // An empty suffix, so the report files are named after the output file itself.
            writeReport(report, renderer, file, "");

            File anonymisedPdf = new File(file.getPath() + "_acme_sweeper.pdf");
            // The document is still open here; writeAnonymisedPdf re-renders its pages, so this
            // must stay inside the try block.
            writeAnonymisedPdf(document, renderer, hits, anonymisedPdf);
        } catch (IOException e) {
            // Only IOException is caught; the hits gathered so far are still returned, and the
            // anonymised PDF may not have been written.
            log.error("Could not write the anonymised PDF for " + filePath, e);
        }
        return hits;
    }

    static ITesseract createTesseract() {
        ITesseract tesseract = new Tesseract();
        tesseract.setLanguage("pl+eng");
        tesseract.setDatapath("config/pl");
        // Page segmentation mode 12 is passed as a raw Tesseract mode number.
        tesseract.setPageSegMode(12);
        return tesseract;
    }

    /**
     * The words Tesseract read on one page, with the boxes and confidences it reported, exactly as it
     * returned them.
     */
    static List<Word> renderPageWords(PDFRenderer renderer, ITesseract tesseract, int pageIndex) throws IOException {
        // render the page at the scanner's DPI, then OCR it as one image
        BufferedImage image = renderer.renderImageWithDPI(pageIndex, dpi);
        return tesseract.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_WORD);
    }

    /**
     * The words we scan with: Tesseract words mapped straight to {@link OcrWord}, one per word, with
     * no merging.
     */
    static List<OcrWord> toOcrWords(List<Word> detectedWords, int pageIndex) {
        List<OcrWord> wordList = new ArrayList<>();
        for (Word word : detectedWords) {
            Rectangle box = word.getBoundingBox();
            wordList.add(new OcrWord(word.getText(), pageIndex, box.x, box.y, box.width, box.height, word.getConfidence()));
        }
        return wordList;
    }

    /**
     * One scan of one page: the page is scanned on its own, as a document of its own, returning its own
     * hits, or {@code null} when the scan fails.
     */
    static FileScanResult scanPage(String fileName, List<OcrWord> wordList) {
        try {
            // Each page is scanned as a document of its own, with the template codes loaded once
            // in initScanner.
            return scanner.scanOcrWordsWithSettings(fileName, wordList, scanSettings);
        } catch (Exception e) {
            log.error("Failed to access file: " + fileName, e);
            return null;
        }
    }

    /**
     * Every regular file in {@link #templateDir}, sorted, for the scanner to recognise a template
     * against. Empty when the folder is missing or cannot be listed.
     */
    private static List<String> listTemplates() {
        Path dir = Path.of(templateDir);
        if (!Files.isDirectory(dir)) {
            log.warn("There is no {}, so the scans recognise no template", templateDir);
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile)
                    .map(Path::toString)
                    .sorted()
                    .toList();
        } catch (IOException e) {
            log.warn("Could not list {}, so the scans recognise no template", templateDir, e);
            return List.of();
        }
    }

    /**
     * The hits of a scan, still in the coordinates of the page they were read on: this is what gets masked.
     */
    static List<OcrWord> selectHits(List<OcrWord> scannedWords, FileScanResult result) {
        if (result == null) {
            return List.of();
        }
        // The word indices are positions in the list that was scanned, so the hits are picked from
        // that same list in the same order.
        Set<Integer> hitIndices = new HashSet<>(result.getSensitiveDataSearch().getExternalIds());
        List<OcrWord> hits = new ArrayList<>();
        for (int i = 0; i < scannedWords.size(); i++) {
            if (hitIndices.contains(i)) {
                hits.add(scannedWords.get(i));
            }
        }
        return hits;
    }

    /** The output file for {@code filePath}: its name in {@link #outputDir} if that can be created, else in the java temp dir. */
    static File outputFileFor(String filePath) {
        // create the output dir if needed, fall back to the OS temp dir
        File dir = new File(outputDir);
        // The output directory is used if it already exists or can be created; otherwise the file
        // goes to the JVM temp dir under the same name.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            File fallback = new File(System.getProperty("java.io.tmpdir"));
            log.warn("Could not create {} - writing to {} instead", dir.getAbsolutePath(), fallback.getAbsolutePath());
            dir = fallback;
            return new File(dir, new File(filePath).getName());
        }
        return new File(dir, new File(filePath).getName());
    }

    /** Writes the report, draws its hit boxes into a _boxes.pdf copy, and saves the report's files. */
    static void writeReport(ScanReport report, PDFRenderer renderer, File file, String s) {
        // The report is written before the annotated copy; a failure while drawing the boxes is
        // logged, and the report files are still saved afterwards.
        report.writeReport();
        File annotatedPdf = new File(file.getPath() + s + "_boxes.pdf");
        try {
            report.writeAnnotatedPdf(renderer, annotatedPdf);
            log.info("Hit boxes drawn on {}", annotatedPdf.getAbsolutePath());
        } catch (IOException e) {
            log.error("Could not draw the hit boxes on {}", annotatedPdf.getAbsolutePath(), e);
        }
        report.saveReports(file, s);
    }

    /**
     * Renders every page, masks the boxes found on it, and saves the whole document as one PDF.
     * <p>
     * Pages are rendered again here, one at a time.
     */
    public void writeAnonymisedPdf(PDDocument document, PDFRenderer renderer, List<OcrWord> hits, File output) throws IOException {
        try (PDDocument result = new PDDocument()) {
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                // re-render the page and mask it, one page image per iteration
                BufferedImage maskedImage = maskPage(renderer, i, hits);
                addImagePage(result, maskedImage);
            }
            result.save(output);
            log.info("PDF saved to {}", output.getAbsolutePath());
        }
    }

    /** Renders one page and paints a filled black rectangle over every hit that belongs to it. */
    private BufferedImage maskPage(PDFRenderer renderer, int pageIndex, List<OcrWord> hits) throws IOException {
        // re-render the page at the same DPI so OCR coordinates match the pixels, one page at a time
        BufferedImage rendered = renderer.renderImageWithDPI(pageIndex, dpi);
        Graphics2D g = rendered.createGraphics();
        g.setColor(Color.BLACK);
        // OcrWord has a page number and the same pixel box the render uses: mask exactly that rectangle
        for (OcrWord hit : hits) {
            if (hit.getPage() == pageIndex) {
                // Fills exactly the OCR box in render pixels, with no padding around the word.
                g.fillRect(hit.getX(), hit.getY(), hit.getW(), hit.getH());
            }
        }
        g.dispose();
        return rendered;
    }

    /**
     * Appends the image as a new A4 page of the output document, scaled to fit and centered.
     */
    static void addImagePage(PDDocument document, BufferedImage image) throws IOException {
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        PDImageXObject pdImage = LosslessFactory.createFromImage(document, image);
        // The stream is closed only on success; an exception from drawImage leaves it open.
        PDPageContentStream contents = new PDPageContentStream(document, page);

        // Scales to fit A4 while keeping the aspect ratio. A 300 DPI A4 render of 2480x3508 px
        // gives a scale of about 0.24, which fills the page.
        float scale = Math.min(PDRectangle.A4.getWidth() / image.getWidth(),
                PDRectangle.A4.getHeight() / image.getHeight());
        float w = image.getWidth() * scale, h = image.getHeight() * scale;
        // Any leftover space is split evenly between both sides, which centres the image.
        contents.drawImage(pdImage, (PDRectangle.A4.getWidth() - w) / 2, (PDRectangle.A4.getHeight() - h) / 2, w, h);

        contents.close();
    }
}
