/*
 * Extracts text from a PDF page by page with PDFBox. A page's text layer is used when it holds
 * enough characters; otherwise, with image scanning on, the page is rendered and read by OCR.
 * doScanFile opens the file and hands the stream to doScanStream, which loads the document with
 * temp-file buffering, adds each page's text as PAGE text, flushes once at the end and matches
 * templates against the words of all OCR'd pages together. A static SlotFilter holds a predicate
 * over the pages where a template was recognised; it is set before the page loop and cleared in
 * finally on every exit. hasImages uses a stricter text-length test to decide whether a PDF needs
 * OCR at all.
 */
package com.torlavio.filescanner.documents;

import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.filescanner.filescan.AbstractFileScanner;
import com.torlavio.filescanner.filescan.OcrEngine;
import com.torlavio.filescanner.ocr.OcrDocument;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

@Slf4j
public class PdfScanner extends AbstractFileScanner{

    /**
     * Opening the file, and closing it after doScanStream returns, is the only work here. A
     * failure gets a new result with the two-argument setFileDates and a recorded exception, with
     * no status set.
     */
    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String fileName, ScanProgressListener progressListener, ScanSettings settings) {
        try (InputStream stream = new FileInputStream(fileName)) {
            return doScanStream(handler, fileName, stream, progressListener, settings);
        } catch (AccessDeniedException e) {
            FileScanResult scanResult = new FileScanResult(
                    fileName,
                    handler.getDictionary().getSerialNumber());
            setFileDates(fileName, scanResult);
            log.error("AccessDeniedException: {}" , fileName);
            scanResult.recordException(e);
            return scanResult;
        } catch (Exception ex) {
            log.error("Couldn't scan file: {}" , fileName, ex);
            FileScanResult scanResult = new FileScanResult(
                    fileName,
                    handler.getDictionary().getSerialNumber());
            setFileDates(fileName, scanResult);
            scanResult.recordException(ex);
            return scanResult;
        }
    }

    @Override
    protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> handler, String fileName, InputStream stream, ScanProgressListener progressListener, ScanSettings settings) {
        FileScanResult scanResult = new FileScanResult(
                fileName,
                handler.getDictionary().getSerialNumber());
        setFileDates(fileName, scanResult, stream);
        // setupTempFileOnly makes PDFBox buffer the document in temporary files instead of main
        // memory. A protected document that cannot be opened fails here with
        // InvalidPasswordException, which is mapped to NO_ACCESS below.
        try (PDDocument document = PDDocument.load(stream, "", MemoryUsageSetting.setupTempFileOnly())) {
            // Runs right after loading because the creation date is read from the loaded document.
            setPdfCreationDate(fileName, scanResult, document, handler);
            PDFTextStripper pdfTextStripper = new PDFTextStripper();
            pdfTextStripper.setSortByPosition(true);
            int pageCount = document.getNumberOfPages();
            PDFRenderer renderer = new PDFRenderer(document);
            // Created lazily on the first page that needs OCR, then reused for the rest of the
            // document, so a PDF whose pages all use their text layer never builds an engine.
            OcrEngine ocrEngine = null;
            // Collects the OCR words of every OCR'd page in page order. Pages read from their text
            // layer add nothing, so the templates applied at the end see only OCR'd content.
            List documentWords = new ArrayList<>();
            /* Pages that were read from their text layer rather than OCR'd. */
            List<Integer> textLayerPages = new ArrayList<>();
            /* Pages where a template was recognised. */
            Set<Integer> templatePages = new HashSet<>();
            // The predicate is a method reference to the live set, so pages added to templatePages
            // during the loop are visible to the filter straight away.
            com.torlavio.cerbers.scanner.SlotFilter.setFilter(templatePages::contains);
            String text = "";
            int page;
            // The loop leaves page at pageCount + 1, and that value is later passed to
            // flushParagraphs: 6 for a 5-page PDF.
            for (page = 1; page <= pageCount; page++) {
                // Cancellation is checked before each page, and only when a listener was given. A
                // cancelled scan returns with CANCEL and whatever text was added so far, without
                // flushing or applying templates.
                if (progressListener != null) {
                    if (progressListener.isCancelled()) {
                        progressListener.reportCurrentFile("Scan cancelled");
                        log.info("Scan cancelled");
                        scanResult.setStatus(Status.CANCEL);
                        return scanResult;
                    }
                }
                // A value of -1 turns the iteration limit off. Otherwise, once batchCount exceeds
                // the limit, the scan stops before this page with PARTIAL_SCAN and returns the
                // result as built so far.
                if (settings.getMaxIterationToStop() != -1) {
                    if (batchCount > settings.getMaxIterationToStop()) {
                        log.info("Too much iteration, scan stopped");
                        scanResult.setStatus(Status.PARTIAL_SCAN);
                        return scanResult;
                    }
                }
                // Setting the start and end page to the same number makes the stripper return only
                // that page's text, sorted by position.
                pdfTextStripper.setStartPage(page);
                pdfTextStripper.setEndPage(page);
                text = pdfTextStripper.getText(document);
                /* A page with little or no text layer is rendered and read
                 * through OCR instead, if image scanning is on. */
                if (settings.isScanImages() && (text == null || text.length() < 100)) {
                    // PDFRenderer takes a 0-based page index, hence page - 1. At 300 DPI an A4
                    // page renders to about 2481 by 3508 pixels.
                    BufferedImage image = renderer.renderImageWithDPI(page - 1, 300);
                    if (ocrEngine == null) ocrEngine = createOcrEngine();
                    var page1 = ocrEngine.recognize(image, fileName, page - 1);
                    text = page1.text();
                    documentWords.addAll(page1.words());
                    // Templates are tried per page only to mark which pages have one; the result
                    // itself gets its templates from applyTemplate after the loop.
                    var templates = recognizeTemplates(new OcrDocument(fileName, page1.words()), settings);
                    if (!templates.isEmpty()) templatePages.add(page);
                } else {
                    // This list stores the 0-based index, while templatePages stores the 1-based
                    // page number, and the log message below prints these 0-based indices.
                    textLayerPages.add(page - 1);
                }
                // Each page's text goes in as PAGE text with its 1-based number, whether it came
                // from the text layer or from OCR.
                scanResult = addText(handler, scanResult, text, progressListener, TextType.PAGE, page);
            }
            scanResult = flushParagraphs(handler, scanResult, progressListener, TextType.PAGE, page);
            // Logged only when template codes are configured and at least one page skipped OCR,
            // because only OCR'd pages supply words for template matching.
            if (!textLayerPages.isEmpty()
                    && !settings.getTemplateCodes().isEmpty())
                log.info("Page(s) {} of {} were read from their text layer, not OCR,"
                                + " so no template is recognised on them",
                        textLayerPages, fileName);
            applyTemplate(scanResult, new OcrDocument(fileName, documentWords), settings);
            return scanResult;
        } catch( OutOfMemoryError e) {
            log.error("OutOfMemoryError: " + e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
            return scanResult;
        } catch (InvalidPasswordException e) {
            log.error("InvalidPasswordException: {}" , fileName);
            scanResult.recordException(e);
            scanResult.setStatus(Status.NO_ACCESS);
            return scanResult;
        } catch (AccessDeniedException e) {
            log.error("AccessDeniedException: {}" , fileName);
            scanResult.recordException(e);
            scanResult.setStatus(Status.NO_ACCESS);
            return scanResult;
        } catch (Exception ex) {
            log.error("Couldn't scan file: {}" , fileName, ex);
            scanResult.recordException(ex);
            return scanResult;
        } finally {
            // Runs on every exit, including the cancel and partial-scan returns, so the static
            // filter does not outlive this scan.
            com.torlavio.cerbers.scanner.SlotFilter.clearFilter();
        }
    }

    // Get all images found in a page
    private List<RenderedImage> listImages(PDResources resources) throws IOException {
        List<RenderedImage> images = new ArrayList<RenderedImage>();

        if (resources == null)
            return images;

        for (COSName xObjectName : resources.getXObjectNames())
        {
            PDXObject xObject = resources.getXObject(xObjectName);

            if (xObject instanceof PDFormXObject)
            {
                // Recursively enter form xobjects
                images.addAll(listImages(((PDFormXObject)xObject).getResources()));
            }
            else if (xObject instanceof PDImageXObject)
            {
                // Simply return image objects
                images.add(((PDImageXObject)xObject).getImage());
            }
        }
        return images;
    }

    /**
     * Returns false at once when image scanning is off. Otherwise the stream is loaded as a PDF
     * and pages are checked in order, and the first page whose trimmed text has fewer than 10
     * characters returns true. This test is stricter than the 100-character one in doScanStream: a
     * page with 50 characters is OCR'd there but does not count here. Any failure to load or read,
     * including OutOfMemoryError, returns false.
     */
    @Override
    public boolean hasImages(InputStream stream, ScanSettings settings) {
        if(!settings.isScanImages()) return false;
        try (PDDocument document = PDDocument.load(stream, "", MemoryUsageSetting.setupTempFileOnly())) {
            PDFTextStripper pdfTextStripper = new PDFTextStripper();
            pdfTextStripper.setSortByPosition(true);
            int pageCount = document.getNumberOfPages();
            int page;
            String text = "";
            for (page = 1; page <= pageCount; page++) {
                pdfTextStripper.setStartPage(page);
                pdfTextStripper.setEndPage(page);
                text = pdfTextStripper.getText(document);
                /* A page with almost no text layer is taken to hold images to OCR. */
                if (settings.isScanImages() && text.trim().length() < 10) {
                    return true;
                }
            }
        } catch (OutOfMemoryError | Exception ignore) {
        }
        return false;
    }
}
