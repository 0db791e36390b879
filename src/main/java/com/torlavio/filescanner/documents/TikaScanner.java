/*
 * Extracts the body text of any document Apache Tika can auto-detect and feeds it, line by line,
 * into the inherited match pipeline. doScanFile opens the file and hands the stream to
 * doScanStream. doScanStream parses the whole body into memory, then sends each trimmed non-empty
 * line to addText with a 1-based line number. After every line it checks for cancellation and the
 * iteration cap, and it finishes with one flushParagraphs call. Failures are recorded on the
 * FileScanResult rather than thrown, so callers always get a result back.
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

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;

import lombok.extern.slf4j.Slf4j;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

@Slf4j
public class TikaScanner extends AbstractFileScanner {
    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath,
            ScanProgressListener listener, ScanSettings settings) {
        // The stream is closed once doScanStream returns; doScanStream records its own parse
        // errors, so these catch blocks mainly cover failures to open the file.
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

    @Override
    protected FileScanResult doScanStream(
            ScanHandler<ScanResult, ScannerMarker> fileHandler,
            String filePath,
            InputStream stream,
            ScanProgressListener listener,
            ScanSettings settings) {

        FileScanResult scanResult = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
        setFileDates(filePath, scanResult, stream);

        try {
            // -1 = unlimited
            BodyContentHandler handler = new BodyContentHandler(-1);
            Metadata metadata = new Metadata();

            // Tika-level parser handles PDF, DOCX, PPTX, etc.
            AutoDetectParser parser = new AutoDetectParser();
            ParseContext context = new ParseContext();

            // Parse document text into the handler
            parser.parse(stream, handler, metadata, context);

            String[] lines = handler.toString().split("\n");
            int currentLine = 1;
            for (String line : lines) {
                line = line.trim();
                if (!line.isEmpty()) {
                    scanResult = addText(fileHandler, scanResult, line, listener, TextType.LINE, currentLine);
                }
                // CHECK CANCELLATION
                if (listener != null && listener.isCancelled()) {
                    listener.reportCurrentFile("Scan cancelled");
                    log.info("Scan cancelled");
                    scanResult.setStatus(Status.CANCEL);
                    return scanResult;
                }
                // MAX ITERATION CHECK
                if (settings.getMaxIterationToStop() != -1 && batchCount > settings.getMaxIterationToStop()) {
                    log.info("Too many iterations, scan stopped");
                    scanResult = flushParagraphs(fileHandler, scanResult, listener, TextType.LINE, currentLine);
                    scanResult.setStatus(Status.PARTIAL_SCAN);
                    return scanResult;
                }
                currentLine++;
            }
            scanResult = flushParagraphs(fileHandler, scanResult, listener, TextType.LINE, --currentLine);
        } catch (OutOfMemoryError e) {
            log.error("OutOfMemoryError: ", e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (AccessDeniedException ade) {
            log.error("AccessDeniedException: " + filePath, ade);
            scanResult.recordException(ade);
            scanResult.setStatus(Status.NO_ACCESS);
        } catch (Exception e) {
            log.error("Couldn't scan file: " + filePath, e);
            scanResult.recordException(e);
        }
        return scanResult;
    }

    @Override
    public boolean hasImages(InputStream inputStream, ScanSettings settings) {
        // This scanner never requests image scanning, so embedded images are not OCR'd here.
        return false;
    }
}
