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
import com.torlavio.filescanner.filescan.OcrEngine;
import com.torlavio.filescanner.ocr.OcrDocument;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

/**
 * Scans standalone raster image files with OCR extraction.
 *
 * <p>It reads the image from the supplied {@link InputStream},
 * runs OCR via {@link #createOcrEngine()}, and feeds the recognised text into
 * the match pipeline.</p>
 *
 * <p>{@link #hasImages} always returns {@code true} because the file itself is
 * the image being scanned.</p>
 *
 * @see AbstractFileScanner
 */
@Slf4j
public class OcrImageScanner extends AbstractFileScanner {
    /**
     * {@inheritDoc}
     *
     * <p>Opens the file at {@code filePath} in a try-with-resources block so the
     * stream is always closed even when an exception is thrown, then delegates to
     * {@link #doScanStream}.</p>
     */
    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath, ScanProgressListener listener, ScanSettings settings) {

        try (InputStream inputStream = new FileInputStream(filePath);) {
            return doScanStream(fileHandler, filePath, inputStream, listener, settings);
        } catch (AccessDeniedException ade) {
            FileScanResult result = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
            setFileDates(filePath, result);
            log.error("AccessDeniedException: " + filePath);
            result.recordException(ade);
            return result;
        } catch (Exception e) {
            log.error("Couldn't scan file: " + filePath, e);
            FileScanResult result = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
            setFileDates(filePath, result);
            result.recordException(e);
            return result;
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>If OCR is disabled in {@link ScanSettings}, the scan aborts immediately
     * with {@link Status#IMAGE_NOT_PROCESSED_OCR_DISABLED} without decoding the
     * image. When OCR is enabled the image is decoded via {@link ImageIO#read},
     * validated, then processed by the {@link OcrEngine} from
     * {@link #createOcrEngine()}. The resulting text is passed to
     * {@link #addText} and {@link #flushParagraphs} with a page index of 0.
     * After OCR completes, {@link #applyTemplate} is called with the recognised
     * words.</p>
     */
    @Override
    protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath, InputStream stream,
            ScanProgressListener listener, ScanSettings settings) {
        // The result is created before any decoding so every early return or caught failure still
        // reports path and file dates.
        FileScanResult scanResult = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
        setFileDates(filePath, scanResult, stream);
        // With OCR disabled the image is never decoded, which avoids decoding cost for files that
        // cannot be scanned anyway.
        if (!settings.isScanImages()) {
            scanResult.setStatus(Status.IMAGE_NOT_PROCESSED_OCR_DISABLED);
            return scanResult;
        }
        try {
            // ImageIO.read returns null when no installed reader accepts the data, so validation
            // must run before the image reaches the OCR engine.
            BufferedImage image = ImageIO.read(stream);
            // Throws the size and readability exceptions handled below; each maps to its own
            // Status.
            validateImage(image, scanResult.getFileName());
            // Page index 0 is used because a standalone image is treated as a single page; the
            // same index goes to addText and flushParagraphs.
            OcrEngine.PageResult pageResult = createOcrEngine().recognize(image, filePath, 0);
            scanResult = addText(fileHandler, scanResult, pageResult.text(), listener, TextType.IMAGE, 0);
            scanResult = flushParagraphs(fileHandler, scanResult, listener, TextType.IMAGE, 0);
            // Runs after the text is flushed, using the word data from the same OCR pass, so no
            // second recognition is needed.
            applyTemplate(scanResult, new OcrDocument(filePath, pageResult.words()), settings);
        } catch (OutOfMemoryError e) {
            log.error("OutOfMemoryError: " + e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (TooSmallImageException e) {
            log.error("TooSmallImageException: " + scanResult.getFileName());
            scanResult.recordException(e);
            scanResult.setStatus(Status.SMALL_FILE);
        } catch (TooBigImageException e) {
            log.error("ToBigImageException: " + scanResult.getFileName());
            scanResult.recordException(e);
            scanResult.setStatus(Status.BIG_FILE);
        } catch (ImageNotReadableException e) {
            log.error("ImageNotReadableException: " + scanResult.getFileName());
            scanResult.recordException(e);
            scanResult.setStatus(Status.IMAGE_NOT_READABLE);
        } catch (Exception e) {
            log.error("Couldn't scan file: " + filePath, e);
            scanResult.recordException(e);
        }
        return scanResult;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Always returns {@code true}. When a standalone image file is passed to
     * this scanner the file itself <em>is</em> the image being inspected.</p>
     */
    @Override
    public boolean hasImages(InputStream inputStream, ScanSettings settings) {
		return true;
	}
}
