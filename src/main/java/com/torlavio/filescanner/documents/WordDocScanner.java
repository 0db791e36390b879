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

import org.apache.poi.hwpf.HWPFOldDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Scans legacy Microsoft Word {@code .doc} files (OLE2 Compound File Binary format).
 *
 * <p>The scanner opens a {@link POIFSFileSystem} over the supplied
 * {@link InputStream} and parses the document body through
 * {@link HWPFOldDocument}. The raw text returned by
 * {@link HWPFOldDocument#getDocumentText()}
 * is cleaned before being forwarded:</p>
 * <ul>
 *   <li>The BEL control character (U+0007) is stripped prior to
 *       match-processing.</li>
 *   <li>Both {@code POIFSFileSystem} and {@code HWPFOldDocument} are opened in a
 *       try-with-resources block so they are released even on exception paths.</li>
 * </ul>
 *
 * <p>All text extracted from the document body is passed in a single call to
 * {@link #addText} using {@link TextType#UNDEFINED}.</p>
 *
 * @see AbstractFileScanner
 * @see FileScanResult
 */
@Slf4j
public class WordDocScanner extends AbstractFileScanner {
    /**
     * {@inheritDoc}
     *
     * <p>Opens the file at {@code filePath} in a try-with-resources block so the
     * stream is always closed even when an exception is thrown, then delegates to
     * {@link #doScanStream}.</p>
     */
    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath, ScanProgressListener listener, ScanSettings settings) {

        try (InputStream inputStream = new FileInputStream(String.valueOf(filePath));) {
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
     * <p>Parses the {@link InputStream} via
     * {@code POIFSFileSystem} and
     * {@link HWPFOldDocument},
     * extracts the body text, and — if non-null — strips the BEL control
     * character (U+0007) before passing it to {@link #addText}.
     * After the text is forwarded, {@link #flushParagraphs} flushes any trailing
     * paragraph content. Both POI resources are closed automatically by the
     * enclosing try-with-resources block.</p>
     */
    @Override
    protected FileScanResult doScanStream(
            ScanHandler<ScanResult, ScannerMarker> fileHandler,
            String filePath,
            InputStream stream,
            ScanProgressListener listener,
            ScanSettings settings) {

        FileScanResult scanResult = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
        setFileDates(filePath, scanResult, stream);

        try (POIFSFileSystem fs = new POIFSFileSystem(stream); HWPFOldDocument doc = new HWPFOldDocument(fs);) {
            if (doc.getDocumentText() != null) {
                scanResult = addText(fileHandler, scanResult, doc.getDocumentText().replace("\u0007", ""), listener, TextType.UNDEFINED, -1);
                scanResult = flushParagraphs(fileHandler, scanResult, listener, TextType.UNDEFINED, -1);
            }
        } catch (OutOfMemoryError e) {
            log.error("OutOfMemoryError: " + e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (AccessDeniedException ade) {
            log.error("AccessDeniedException: " + filePath);
            scanResult.recordException(ade);
            scanResult.setStatus(Status.NO_ACCESS);
        } catch (Exception e) {
            log.error("Couldn't scan file: " + filePath, e);
            scanResult.recordException(e);
        }
        return scanResult;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Always returns {@code false}; no image scan is attempted for this
     * scanner type.</p>
     */
    @Override
    public boolean hasImages(InputStream inputStream, ScanSettings settings) {
        return false;
    }

}
