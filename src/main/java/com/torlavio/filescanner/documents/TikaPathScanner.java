/*
 * Extracts the plain body text of any format Apache Tika can detect and scans it line by line
 * through the inherited addText pipeline. doScanFile opens the path as a TikaInputStream and
 * delegates to doScanStream. doScanStream parses the whole content first, then walks its lines.
 * The scan can stop early on cancellation or on the shared iteration limit, and failures are
 * recorded on the result instead of being thrown.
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

import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

@Slf4j
public class TikaPathScanner extends AbstractFileScanner {

    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String filePath, ScanProgressListener listener, ScanSettings request) {
        // The TikaInputStream is opened on the path and closed once doScanStream returns.
        try (InputStream stream = TikaInputStream.get(Paths.get(filePath)) ) {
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
            // A write limit of -1 turns off the BodyContentHandler cap, so the entire body text is
            // held in memory before the first line is scanned.
            BodyContentHandler contentHandler = new BodyContentHandler(-1);
            Metadata metadata = new Metadata();
            AutoDetectParser parser = new AutoDetectParser();
            ParseContext context = new ParseContext();
            parser.parse(stream, contentHandler, metadata, context);
            // String.split drops trailing empty strings, so blank lines at the end of the text
            // never reach the loop.
            String[] splits = contentHandler.toString().split("\n");

            int index = 1;
            for (String rawLine : splits) {
                String line = rawLine.trim();
                if (!line.isEmpty()) {
                    scanResult = addText(handler, scanResult, line, listener, TextType.LINE, index);
                }

                // On cancellation the result is returned with CANCEL and no paragraph flush.
                if (listener != null && listener.isCancelled()) {
                    listener.reportCurrentFile("Scan cancelled");
                    log.info("Scan cancelled");
                    scanResult.setStatus(Status.CANCEL);
                    return scanResult;
                }
                // With a limit other than -1, once the inherited batchCount exceeds it, paragraphs
                // are flushed up to the current line before PARTIAL_SCAN is returned.
                if (request.getMaxIterationToStop() != -1) {
                    if (batchCount > request.getMaxIterationToStop()) {
                        log.info("Too many iterations, scan stopped");
                        scanResult = flushParagraphs(handler, scanResult, listener, TextType.LINE, index);
                        scanResult.setStatus(Status.PARTIAL_SCAN);
                        return scanResult;
                    }
                }
                ++index;
            }

            // After the loop, index is one past the last line, so the pre-decrement passes the
            // count of lines in splits, 3 in the example above.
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

    private String openDebugFile(String line) {
        return line.replaceAll("<a href=[^{}]*\">", "")
                .replaceAll("<img src=[^{}]*>", "")
               .replaceAll("<meta [^{}]*>", "")
               .replaceAll("<link [^{}]*>", "");
    }

    @Override
    public boolean hasImages(InputStream stream, ScanSettings request) {
        // No images are reported, and the stream is not read.
        return false;
    }
}
