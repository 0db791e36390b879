/*
 * Reads DOCX documents with Apache POI and feeds their text to the inherited addText and
 * flushParagraphs, tagging each piece with a TextType and a position. doScanFile opens the file
 * and hands the stream to doScanStream. That method scans body paragraphs, then headers, then
 * footers, then table cells, and finally, when enabled, Tesseract OCR of embedded pictures. Input
 * that is not an Office XML package is passed to a TikaPathScanner instead. Every failure is
 * caught and recorded on the result, so callers always receive a FileScanResult.
 */
package com.torlavio.filescanner.documents;

import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;
import ai.torlavio.solutions.masker.docx.DocxPositions;

import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.filescanner.filescan.AbstractFileScanner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.util.List;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import net.sourceforge.tess4j.ITesseract;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.NotOLE2FileException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

@Slf4j
public class DocxScanner extends AbstractFileScanner {

    /**
     * Read once when the class loads and defaults to true; setting the property to "false" stops
     * headers and footers from counting as paragraph breaks.
     */
    private static final boolean wrapHeaderFooter =
            Boolean.parseBoolean(System.getProperty("torlavio.organization.headerFooterLineWrap", "true"));

    @Override
    protected boolean isParagraphBreak(TextType type) {
        // PARA and TABLE_CELL always break; HEADER and FOOTER break only while wrapHeaderFooter is
        // true. Any other type returns false.
        return type == TextType.PARA || type == TextType.TABLE_CELL
                || (wrapHeaderFooter && (type == TextType.HEADER || type == TextType.FOOTER));
    }

    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler,
                                        String filePath, ScanProgressListener listener, ScanSettings scanSettings) {
        // try-with-resources closes the file stream after doScanStream has returned, including
        // when it delegates or records an error.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            return doScanStream(handler, filePath, inputStream, listener, scanSettings);
        } catch (AccessDeniedException e) {
            // Both catch paths build a fresh result carrying the file dates and the exception, so
            // the caller gets a result instead of an exception.
            FileScanResult result = new FileScanResult(filePath, handler.getDictionary().getSerialNumber());
            setFileDates(filePath, result);
            log.error("Access denied while scanning DOCX file: {}", filePath);
            result.recordException(e);
            return result;
        } catch (Exception e) {
            log.error("Failed to scan DOCX file: {}", filePath, e);
            FileScanResult result = new FileScanResult(filePath, handler.getDictionary().getSerialNumber());
            setFileDates(filePath, result);
            result.recordException(e);
            return result;
        }
    }

    @Override
    protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> handler,
                                          String fileName, InputStream inputStream,
                                          ScanProgressListener listener, ScanSettings scanSettings) {
        FileScanResult result = new FileScanResult(fileName, handler.getDictionary().getSerialNumber());
        // File dates are set before parsing, so they are present even when parsing fails later.
        setFileDates(fileName, result, inputStream);

        // OPCPackage.open reads the whole package from the stream. Closing the document on exit
        // releases it, also when an exception is thrown.
        try (XWPFDocument document = new XWPFDocument(OPCPackage.open(inputStream))) {
            scanParagraphs(handler, result, document.getParagraphs(), listener);
            scanHeaders(handler, result, document, listener);
            scanFooters(handler, result, document, listener);
            scanTables(handler, result, document.getTables(), listener);

            // createTesseract may return null; ocrImages then returns at once without OCR.
            if (scanSettings.isScanImages()) {
                ocrImages(handler, result, document, listener, scanSettings, createTesseract());
            }
        } catch (OutOfMemoryError e) {
            result.recordError(e);
            result.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (NotOLE2FileException | NotOfficeXmlFileException e) {
            // Any text already added to result is dropped. The delegate gets only the file name,
            // not the stream.
            return delegateScan(new TikaPathScanner(), handler, fileName, listener);
        } catch (Exception e) {
            result.recordException(e);
        }

        return result;
    }

    private void scanParagraphs(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result,
                                List<XWPFParagraph> paragraphs, ScanProgressListener listener) {
        // Positions are 1-based, so after the loop pos - 1 is the paragraph count: three
        // paragraphs give 3, an empty list gives 0.
        int pos = 1;
        for (XWPFParagraph paragraph : paragraphs) {
            addText(handler, result, getParagraphText(paragraph), listener, TextType.PARA, pos++);
        }
        flushParagraphs(handler, result, listener, TextType.PARA, pos - 1);
    }

    private void scanHeaders(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result,
                             XWPFDocument document, ScanProgressListener listener) {
        scanHeaderFooters(handler, result, document.getHeaderList(), listener, TextType.HEADER);
    }

    private void scanFooters(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result,
                             XWPFDocument document, ScanProgressListener listener) {
        scanHeaderFooters(handler, result, document.getFooterList(), listener, TextType.FOOTER);
    }

    private void scanHeaderFooters(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result,
                                   List<? extends XWPFHeaderFooter> headers, ScanProgressListener listener,
                                   TextType type) {
        // pos numbers the header or footer and paraPos numbers paragraphs inside it, both from 1.
        // The third paragraph of the second header is encoded as encodeIndex(HEADER, 2, 3).
        int pos = 1;
        for (XWPFHeaderFooter header : headers) {
            int paraPos = 1;
            for (XWPFParagraph paragraph : header.getParagraphs()) {
                addText(handler, result, getParagraphText(paragraph), listener, type,
                        DocxPositions.encodeIndex(type, pos, paraPos++));
            }
            pos++;
        }
    }

    private void scanTables(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result,
                            List<XWPFTable> tables, ScanProgressListener listener) {
        // tbl numbers tables from 1. In a table with 3 cells per row, the first cell of row 2 gets
        // cellPos 4.
        int tbl = 1;
        for (XWPFTable table : tables) {
            // cells are numbered through the whole table, across rows
            int cellPos = 1;
            for (XWPFTableRow tableRow : table.getRows()) {
                for (XWPFTableCell cell : tableRow.getTableCells()) {
                    // Cell may contain multiple paragraphs; emit each non-blank one separately.
                    int para = 1;
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        String text = getParagraphText(paragraph);
                        if (!text.isBlank()) {
                            int key = DocxPositions.encodeKey(tbl, cellPos, para);
                            addText(handler, result, text, listener, TextType.TABLE_CELL, key, null);
                        }
                        // para advances even for blank paragraphs, so a key keeps the paragraph's
                        // real index in its cell. For example, text in a cell's third paragraph
                        // after two blank ones is keyed with para 3.
                        para++;
                    }
                    cellPos++;
                }
            }
            tbl++;
        }
        // Flushed once after all tables, with -1 as the position argument instead of a count.
        flushParagraphs(handler, result, listener, TextType.TABLE_CELL, -1);
    }

    private void ocrImages(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result,
                           XWPFDocument document, ScanProgressListener listener,
                           ScanSettings scanSettings, ITesseract tesseract) throws IOException {
        if (tesseract == null) return;
        int pos = 1;
        for (XWPFPictureData picture : document.getAllPictures()) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture.getData()));
                // pos++ is evaluated only after doOCR returns. An image that fails to decode or
                // OCR therefore takes no position, and the next image reuses that number.
                addText(handler, result, tesseract.doOCR(image), listener, TextType.IMAGE, pos++);
            } catch (Exception ex) {
                // skip unreadable image
            }
        }
    }

    private String getParagraphText(XWPFParagraph paragraph) {
        // Run texts are joined in run order with no separator, so a word split across formatting
        // runs comes back whole.
        StringBuilder sb = new StringBuilder();
        for (XWPFRun run : paragraph.getRuns()) {
            sb.append(run.text());
        }
        return sb.toString();
    }

    @Override
    public boolean hasImages(InputStream inputStream, ScanSettings scanSettings) {
        // The stream is consumed by the parse. The result is false whenever image scanning is
        // disabled, even if pictures exist, and true for any document that fails to parse.
        try (XWPFDocument document = new XWPFDocument(OPCPackage.open(inputStream))) {
            return scanSettings.isScanImages() && !document.getAllPictures().isEmpty();
        } catch (Exception e) {
            return true;
        }
    }
}
