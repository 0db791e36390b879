/*
 * Extracts the text of an OpenDocument text file with the ODF Toolkit, with no OCR. First come the
 * paragraph elements directly under the content root, then every table cell, each fed into the
 * inherited addText and flushParagraphs pipeline. doScanFile opens the file and delegates to
 * doScanStream, which loads the document and catches failures so that a result is always returned.
 * Paragraphs are tagged PARA with a 1-based count and table cells TABLE with index -1, and each
 * group is flushed once after its last piece.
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

import org.odftoolkit.odfdom.doc.OdfDocument;
import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.odftoolkit.odfdom.doc.table.OdfTable;
import org.odftoolkit.odfdom.dom.element.office.OfficeTextElement;
import org.odftoolkit.odfdom.dom.element.text.TextPElement;
import org.odftoolkit.odfdom.pkg.OdfElement;

@Slf4j
public class OdfScanner extends AbstractFileScanner {

    /**
     * Only opens the file and delegates. A failure gets a new result with the two-argument
     * setFileDates and a recorded exception, with no status set.
     */
    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String fileName, ScanProgressListener progressListener, ScanSettings settings) {
        try (InputStream stream = new FileInputStream(String.valueOf(fileName))) {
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
        // The cast limits this scanner to text documents: any other loaded ODF kind fails it, and
        // the ClassCastException is recorded by the general catch below. The document is closed
        // when the block ends.
        try (OdfTextDocument document = (OdfTextDocument) OdfDocument.loadDocument(stream)) {
            // Paragraphs are scanned before tables, so all paragraph text reaches the result ahead
            // of any cell text.
            scanResult = scanParagraphs(handler, progressListener, scanResult, document.getContentRoot());
            scanResult = scanTables(handler, progressListener, scanResult, document);
        } catch (OutOfMemoryError e) {
            log.error("OutOfMemoryError: " + e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (AccessDeniedException e) {
            log.error("AccessDeniedException: {}" , fileName);
            scanResult.recordException(e);
            scanResult.setStatus(Status.NO_ACCESS);
        } catch (Exception ex) {
            log.error("Couldn't scan file: {}" , fileName, ex);
            scanResult.recordException(ex);
        }
        return scanResult;
    }

    /**
     * Walks each table row by row and, within a row, from left to right. A table with 2 rows and 3
     * columns gives six addText calls in the order r0c0, r0c1, r0c2, r1c0, r1c1, r1c2. All cells
     * share index -1, and one flush after the last table closes the TABLE text.
     */
    private FileScanResult scanTables(ScanHandler<ScanResult, ScannerMarker> handler, ScanProgressListener progressListener, FileScanResult scanResult, OdfTextDocument document) {
        for (OdfTable table : document.getTableList()) {
            int columnCount = table.getColumnCount();
            int rowCount = table.getRowCount();
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    // getCellByPosition takes the column index first, then the row.
                    String text = table.getCellByPosition(columnIndex, rowIndex).getDisplayText();
                    // This seven-argument addText overload is called for its effect on scanResult,
                    // and its return value is not assigned.
                    addText(handler,scanResult, text, progressListener, TextType.TABLE, -1, null);
                }
            }
        }
        scanResult = flushParagraphs(handler, scanResult, progressListener, TextType.TABLE, -1);
        return scanResult;
    }

    private FileScanResult scanParagraphs(ScanHandler<ScanResult, ScannerMarker> handler, ScanProgressListener progressListener, FileScanResult scanResult, OfficeTextElement content) {
        // The first text:p child of the content root is read before the loop. Each later sibling
        // of that type is read inside it, numbered 2, 3 and so on in document order.
        TextPElement n = OdfElement.findFirstChildNode(TextPElement.class, content);
        int paraCount = 1;
        String text = n.getTextContent();
        addText(handler,scanResult,text, progressListener, TextType.PARA, paraCount, null);
        while( (n = OdfElement.findNextChildNode(TextPElement.class, n) ) != null) {
            paraCount++;
            text = n.getTextContent();
            addText(handler,scanResult,text, progressListener, TextType.PARA, paraCount, null);
        }
        // After the loop, paraCount equals the number of paragraphs read, so the pre-decrement
        // passes one less: with three paragraphs, flushParagraphs receives 2.
        scanResult = flushParagraphs(handler, scanResult, progressListener, TextType.PARA, --paraCount);
        return scanResult;
    }

    /**
     * Always false, because embedded images are not inspected, so this scanner never asks for OCR.
     */
    @Override
    public boolean hasImages(InputStream stream, ScanSettings settings) {
        return false;
    }
};
