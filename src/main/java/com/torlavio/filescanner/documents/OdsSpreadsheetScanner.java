/*
 * Reads the cell text of an OpenDocument spreadsheet and feeds it into the inherited addText
 * pipeline, column by column inside each table. doScanFile only opens the file and delegates to
 * doScanStream. The scan ends early on cancellation, on the shared iteration limit or at the
 * column cap, and each table ends with a paragraph flush. Failures are recorded on the result
 * instead of being thrown.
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
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.odftoolkit.odfdom.doc.OdfSpreadsheetDocument;
import org.odftoolkit.odfdom.doc.table.OdfTable;
import org.odftoolkit.odfdom.doc.table.OdfTableColumn;

@Slf4j
public class OdsSpreadsheetScanner extends AbstractFileScanner {

    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String filePath, ScanProgressListener listener, ScanSettings request) {
        // The file stream is closed once doScanStream returns.
        try(InputStream stream = new FileInputStream(String.valueOf(filePath))) {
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
        // The try-with-resources closes the document on every exit, the early returns included.
        try(OdfSpreadsheetDocument ods = OdfSpreadsheetDocument.loadDocument(stream)) {
            for (OdfTable table : ods.getTableList() ) {
                // Cells are read down each column, so all text of one column is added before the
                // next column starts.
                List<OdfTableColumn> columns = table.getColumnList();

                int i = 1;
                for (int columnCount = 0; columnCount < columns.size(); columnCount++) {
                    OdfTableColumn column = columns.get(columnCount);

                    // Cancellation and the iteration limit are checked once per column, not per
                    // cell; a limit of -1 skips the batchCount check.
                    if (listener != null && listener.isCancelled()) {
                        listener.reportCurrentFile("Scan cancelled");
                        log.info("Scan cancelled");
                        scanResult.setStatus(Status.CANCEL);
                        return scanResult;
                    }
                    if (request.getMaxIterationToStop() != -1) {
                        if (batchCount > request.getMaxIterationToStop()) {
                            log.info("Too much iteration, scan stopped");
                            scanResult.setStatus(Status.PARTIAL_SCAN);
                            return scanResult;
                        }
                    }

                    // Indices 0 to 25 pass, so at most 26 columns per table are scanned; reaching
                    // the 27th ends the whole scan with PARTIAL_SCAN, not just that table.
                    if (columnCount > 25) {
                        log.info("Too much iteration, scan stopped");
                        scanResult.setStatus(Status.PARTIAL_SCAN);
                        return scanResult;
                    }

                    final var cellCount = column.getCellCount();
                    for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                        final var cell = column.getCellByIndex(cellIndex);
                        String line = cell.getDisplayText();

                        // Cells 0 to 1000 are scanned, and at index 1001 the loop leaves this
                        // column and goes on to the next one.
                        if (cellIndex > 1_000) {
                            break;
                        }

                        if (StringUtils.isNotBlank(line)) {
                            scanResult = addText(handler, scanResult, openDebugFile(line), listener, TextType.LINE, i);
                        }
                    }
                }

                // The flush runs once per table, after all of its columns, through the overload
                // that takes no text type or position.
                scanResult = flushParagraphs(handler, scanResult, listener);
            }
        } catch (OutOfMemoryError e) {
            log.error("OutOfMemoryError: " + e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (AccessDeniedException e) {
            log.error("AccessDeniedException: " + filePath);
            scanResult.recordException(e);
            scanResult.setStatus(Status.NO_ACCESS);
        } catch (Exception e) {
            log.error("Couldn't scan file: " + filePath, e);
            scanResult.recordException(e);
        }

        return scanResult;
    }

    /**
     * Replaces each comma, semicolon and double quote with a space, so the length stays the same:
     * "a,b;\"c\"" becomes "a b  c ". A null line is returned as null.
     */
    private String openDebugFile(String line) {
        if (line == null) {
            return null;
        }
        return line.replace(',', ' ')
                .replace(';', ' ')
                .replace("\"", " ");
    }

    @Override
    public boolean hasImages(InputStream stream, ScanSettings request) {
        return false;
    }
}
