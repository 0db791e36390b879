/*
 * Runs OCR over one image and feeds the recognized text into the scan pipeline inherited from
 * AbstractFileScanner. doScanFile only opens the file and passes the stream to doScanStream.
 * doScanStream decodes and validates the image, recognizes its text, then adds the text, flushes
 * paragraphs and applies templates, in that order. No failure escapes: each is recorded on the
 * FileScanResult, with a status chosen by the kind of failure.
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

@Slf4j
public class ImageFileScanner extends AbstractFileScanner {

    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String filePath, ScanProgressListener listener, ScanSettings request) {
        // The try-with-resources closes the file stream as soon as doScanStream returns, so
        // nothing may keep reading it after that call.
        try ( InputStream stream = new FileInputStream(filePath) ) {
            return doScanStream(handler, filePath, stream, listener, request);
        } catch (AccessDeniedException e) {
            FileScanResult scanResult = new FileScanResult(filePath, handler.getDictionary().getSerialNumber());
            setFileDates(filePath, scanResult);
            log.error("AccessDeniedException: " + filePath);
            scanResult.recordException(e);
            return scanResult;
        } catch (Exception e) {
            log.error("Couldn't scan file: " + filePath, e);
            FileScanResult scanResult = new FileScanResult(filePath, handler.getDictionary().getSerialNumber());
            setFileDates(filePath, scanResult);
            scanResult.recordException(e);
            return scanResult;
        }
    }

    @Override
    protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> handler, String filePath, InputStream stream, ScanProgressListener listener, ScanSettings request) {
        FileScanResult scanResult = new FileScanResult(filePath, handler.getDictionary().getSerialNumber());
        setFileDates(filePath, scanResult, stream);
        // With image scanning turned off the stream is never decoded, so the result carries only
        // the file dates and this status.
        if (!request.isScanImages()) {
            scanResult.setStatus(Status.IMAGE_NOT_PROCESSED_OCR_DISABLED);
            return scanResult;
        }
        try {
            // ImageIO.read returns null when no installed reader can decode the stream, and that
            // value goes to validateImage as is.
            BufferedImage bufferedImage = ImageIO.read(stream);
            validateImage(bufferedImage, scanResult.getFileName());

            var page = createOcrEngine().recognize(bufferedImage, filePath, 0);
            // addText and flushParagraphs may return a different result object, so each return
            // value replaces scanResult before the next step; the text goes in as type IMAGE at
            // position 0, the same 0 passed to recognize.
            scanResult = addText(handler, scanResult, page.text(), listener, TextType.IMAGE, 0);
            scanResult = flushParagraphs(handler, scanResult,listener, TextType.IMAGE, 0);
            applyTemplate(scanResult, new OcrDocument(filePath, page.words()), request);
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

    @Override
    public boolean hasImages(InputStream stream, ScanSettings request) {
        // Every stream counts as containing images, without being read.
        return true;
    }
}
