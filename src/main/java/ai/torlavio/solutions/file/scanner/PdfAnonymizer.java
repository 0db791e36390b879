package ai.torlavio.solutions.file.scanner;

import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import com.torlavio.filescanner.filescan.OcrWord;
import com.torlavio.filescanner.ocr.OcrDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Word;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads every page of a PDF with Tesseract, scans the words of all pages at once, writes a report
 * of the run and an anonymised copy of the file with the hits masked.
 */
public class PdfAnonymizer {

    private static final Logger LOG = LoggerFactory.getLogger(PdfAnonymizer.class);

    public static void main(String[] args) throws Exception {
        PdfAnonymiser.initScanner();
        List<OcrWord> maskedHits = new PdfAnonymizer().maskPdf("src/test/resources/a.pdf");
        LOG.info("{} boxes were masked in the anonymised copy", maskedHits.size());
    }

    /**
     * Marks up the file at the given path. The pages are read one at a time, their words merged
     * and scanned once; a failure to read or write the files is logged.
     *
     * @param filePath
     *            the path of the file to anonymise
     * @return the words that were masked, or an empty list if the file could not be processed
     */
    public List<OcrWord> maskPdf(String filePath) throws Exception {
        List<ScanReport.ReadPage> readPages = new ArrayList<>();
        List<OcrWord> totalWords = new ArrayList<>();
        // Stays empty unless the scan finishes, so a file that cannot be read or written returns
        // an empty list rather than partial hits.
        List<OcrWord> maskedWords = List.of();

        File f = new File(filePath);
        try (PDDocument doc = PDDocument.load(f)) {
            PDFRenderer renderer = new PDFRenderer(doc);

            // One Tesseract instance is used for every page.
            ITesseract tesseract = PdfAnonymiser.createTesseract();

            // Page indexes are zero-based, as PDFBox counts them; the same index goes to the read
            // page and to every word taken from it, so hits can later be drawn on the right page.
            for (int page = 0; page < doc.getNumberOfPages(); page++) {
                List<Word> found = PdfAnonymiser.renderPageWords(renderer, tesseract, page);
                readPages.add(new ScanReport.ReadPage(page, found));
                totalWords.addAll(PdfAnonymiser.toOcrWords(found, page));
            }

            // One scan over the words of every page, handed over only once they have all been
            // read.
            FileScanResult report = PdfAnonymiser.scanPage(f.getName(), totalWords);
            // The hits are chosen from the same merged list the scanner was given, because every
            // index in the result is a position in that list.
            maskedWords = PdfAnonymiser.selectHits(totalWords, report);

            ScanReport scanReport = new ScanReport(
                    f.getName(),
                    "pages read one at a time, merged, then scanned once",
                    readPages,
                    List.of(new ScanReport.ScanPass("one scan of the whole file", totalWords, new OcrDocument(f.getName(), totalWords), report)));

            File outBase = PdfAnonymiser.outputFileFor(filePath);
            PdfAnonymiser.writeReport(scanReport, renderer, outBase, "_whole");

            // The copy is written while the document is still open, because the renderer reads its
            // pages from it.
            new PdfAnonymiser().writeAnonymisedPdf(doc, renderer, maskedWords, new File(outBase.getPath() + "_whole_acme_sweeper.pdf"));
        } catch (IOException e) {
            // Only read and write failures are caught here; anything else thrown by the scan or
            // mapping reaches the caller.
            LOG.error("Could not write the anonymised PDF for " + filePath, e);
        }
        return maskedWords;
    }
}
