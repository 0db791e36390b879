/*
 * Parses a file of any format Apache Tika detects into plain body text and scans that text line by
 * line through the inherited addText pipeline. Like the path-based Tika scanner it parses the
 * whole content before walking the lines, but it opens the file as a plain FileInputStream. The
 * scan stops early on cancellation or on the shared iteration limit, and each failure is recorded
 * on the result rather than thrown.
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
public class TikaStreamScanner extends AbstractFileScanner {

    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String filePath, ScanProgressListener listener, ScanSettings request) {
        // The stream is closed when doScanStream returns, so it must not be used after that call.
        try (InputStream stream = new FileInputStream(filePath) ) {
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
    protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> handler, String filePath,
                                          InputStream stream, ScanProgressListener listener, ScanSettings request) {
        FileScanResult scanResult = new FileScanResult(filePath, handler.getDictionary().getSerialNumber());
        setFileDates(filePath, scanResult, stream);
        try {
            // Passing -1 removes the handler's write limit, so all body text is collected before
            // scanning starts.
            BodyContentHandler contentHandler = new BodyContentHandler(-1);
            Metadata metadata = new Metadata();
            AutoDetectParser parser = new AutoDetectParser();
            ParseContext context = new ParseContext();
            parser.parse(stream, contentHandler, metadata, context);
            // Trailing empty strings are dropped by split, so blank lines at the very end never
            // reach the loop.
            String[] splits = contentHandler.toString().split("\n");

            // Line numbers follow positions in splits from 1, and a skipped blank line still uses
            // its number, so the numbers match the extracted text.
            int index = 1;
            for (String rawLine : splits) {
                String line = rawLine.trim();
                if (!line.isEmpty()) {
                    scanResult = addText(handler, scanResult, line, listener, TextType.LINE, index);
                }

                // A cancelled scan returns CANCEL straight away, without flushing the paragraphs
                // gathered so far.
                if (listener != null && listener.isCancelled()) {
                    listener.reportCurrentFile("Scan cancelled");
                    log.info("Scan cancelled");
                    scanResult.setStatus(Status.CANCEL);
                    return scanResult;
                }
                if (request.getMaxIterationToStop() != -1) {
                    // Unless the limit is -1, a batchCount above it ends the scan with
                    // PARTIAL_SCAN after paragraphs are flushed up to the current line.
                    if (batchCount > request.getMaxIterationToStop()) {
                        log.info("Too many iterations, scan stopped");
                        scanResult = flushParagraphs(handler, scanResult, listener, TextType.LINE, index);
                        scanResult.setStatus(Status.PARTIAL_SCAN);
                        return scanResult;
                    }
                }
                ++index;
            }

            // The pre-decrement undoes the last increment, so the flush gets the number of the
            // final line, which equals the length of splits.
            scanResult = flushParagraphs(handler, scanResult, listener, TextType.LINE, --index);
        } catch (OutOfMemoryError e) {
            log.error("OutOfMemoryError: ", e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (AccessDeniedException e) {
            log.error("AccessDeniedException: " + filePath, e);
            scanResult.recordException(e);
            scanResult.setStatus(Status.NO_ACCESS);
        } catch (Exception e) {
            log.error("Couldn't scan file: " + filePath, e);
            scanResult.recordException(e);
        }
        return scanResult;
    }

    @Override
    public boolean hasImages(InputStream stream, ScanSettings request) {
        // Always reports no images, whatever the stream holds.
        return false;
    }
}
