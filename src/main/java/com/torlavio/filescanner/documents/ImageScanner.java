/*
 * Reads one image file or stream, decodes it with ImageIO, validates it and runs OCR on it as a
 * single page. The recognized text and words then go into the result pipeline inherited from
 * AbstractFileScanner. doScanFile only opens the file and hands the stream to doScanStream, which
 * builds the FileScanResult, adds the OCR text as IMAGE text, flushes it and applies templates to
 * the recognized words. Failures do not escape: each is logged and recorded on the result, and
 * known image problems map to their own Status values.
 */
package com.torlavio.filescanner.documents;

import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import com.torlavio.cerbers.exceptions.ImageNotReadableException;
import com.torlavio.cerbers.exceptions.TooBigImageException;
import com.torlavio.cerbers.exceptions.TooSmallImageException;
import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.filescanner.filescan.AbstractFileScanner;
import com.torlavio.filescanner.ocr.OcrDocument;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

/**
 * Scans a single image and extracts its text through OCR.
 *
 * <p>The OCR engine is <b>only created if
 * {@link ScanSettings#isScanImages()} is on</b>; otherwise the image is
 * marked as not processed.
 */
@Slf4j
public class ImageScanner extends AbstractFileScanner {

    /**
     * Opening the file is the only work done here, and try-with-resources closes the stream after
     * doScanStream returns. If opening or scanning throws, a new result is built with the
     * two-argument setFileDates, since no stream is available, and the exception is recorded
     * without setting a status.
     */
    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String fileName,
                                     ScanProgressListener progressListener, ScanSettings settings) {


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
        // Dates are set before any decoding, so they are on the result even when OCR is off or
        // reading fails.
        setFileDates(fileName, scanResult, stream);
        if(!settings.isScanImages()){
            scanResult.setStatus(Status.IMAGE_NOT_PROCESSED_OCR_DISABLED);
            return scanResult;
        } try {
            BufferedImage image = ImageIO.read(stream);
            validateImage(image, scanResult.getFileName());
            // The image counts as one page with index 0, so the OCR call and the addText and
            // flushParagraphs calls below all use 0.
            var pageResult = createOcrEngine().recognize(image, fileName, 0);
            scanResult = addText(handler, scanResult, pageResult.text(), progressListener, TextType.IMAGE, 0);
            scanResult = flushParagraphs(handler, scanResult, progressListener, TextType.IMAGE, 0);
            // Templates are matched against the OCR word list rather than the flattened text, and
            // only after that text has been flushed into the result.
            applyTemplate(scanResult, new OcrDocument(fileName, pageResult.words()), settings);
            return scanResult;
        } catch (OutOfMemoryError e) {
            log.error("OutOfMemoryError: " + e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (TooSmallImageException e) {
            log.error("TooSmallImageException: {}",scanResult.getFileName());
            scanResult.recordException(e);
            scanResult.setStatus(Status.SMALL_FILE);
        } catch (TooBigImageException e) {
            log.error("ToBigImageException: {}",scanResult.getFileName());
            scanResult.recordException(e);
            scanResult.setStatus(Status.BIG_FILE);
        } catch (ImageNotReadableException e) {
            log.error("ImageNotReadableException: {}",scanResult.getFileName());
            scanResult.recordException(e);
            scanResult.setStatus(Status.IMAGE_NOT_READABLE);
        } catch (Exception e) {
            log.error("Couldn't scan file: {}" , fileName, e);
            scanResult.recordException(e);
        }
        return scanResult;
    }

    /**
     * Always true, whatever the settings, because the whole file is an image; doScanStream still
     * checks isScanImages on its own.
     */
    @Override
    public boolean hasImages(InputStream stream, ScanSettings settings) {
        return true;
    }

}
