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

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

@Slf4j
public class DocScanner extends AbstractFileScanner {

    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String filePath, ScanProgressListener listener, ScanSettings settings) {
        try (InputStream inputStream = new FileInputStream(String.valueOf(filePath))) {
            return doScanStream(handler, filePath, inputStream, listener, settings);

        } catch (AccessDeniedException ex) {
            FileScanResult result = new FileScanResult(filePath, handler.getDictionary().getSerialNumber());
            setFileDates(filePath, result);
            log.error("AccessDeniedException: " + filePath);
            result.recordException(ex);
            return result;
        } catch (Exception ex) {
            log.error("Couldn't scan file: " + filePath, ex);
            FileScanResult result = new FileScanResult(filePath, handler.getDictionary().getSerialNumber());
            setFileDates(filePath, result);
            result.recordException(ex);
            return result;
        }
    }

    @Override
    protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> handler, String fileName, InputStream inputStream, ScanProgressListener listener, ScanSettings settings) {
        FileScanResult result = new FileScanResult(fileName, handler.getDictionary().getSerialNumber());
        setFileDates(fileName, result, inputStream);

        try (POIFSFileSystem poiFSFileSystem = new POIFSFileSystem(inputStream);
             HWPFDocument document = new HWPFDocument(poiFSFileSystem);
             WordExtractor extractor = new WordExtractor(document)) {

            result = extractTextboxes(handler, result, extractor, listener);

            result = extractParagraphs(handler, result, extractor, listener);

            result = extractFootnotes(handler, result, extractor, listener);

            result = extractEndnotes(handler, result, extractor, listener);

            result = extractComments(handler, result, extractor, listener);

            ITesseract instance = settings.isScanImages() ? createTesseract() : null;

            if (settings.isScanImages() && instance != null) {

                result = ocrImages(handler, result, document, listener, settings, instance);

            }
        } catch (OutOfMemoryError ex) {
            log.error("OutOfMemoryError: " + ex);
            result.recordError(ex);
            result.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (org.apache.poi.hwpf.OldWordFileFormatException ex) {
            log.error("Not valid doc document, try word95 scan");
            return delegateScan(new WordDocScanner(), handler, fileName, listener);
        } catch (org.apache.poi.poifs.filesystem.NotOLE2FileException ex) {
            log.error("Not valid doc document, try html scan");
            return delegateScan(new TikaPathScanner(), handler, fileName, listener);
        } catch (AccessDeniedException e) {
            log.error("AccessDeniedException: " + fileName);
            result.recordException(e);
            result.setStatus(Status.NO_ACCESS);
        } catch (Exception ex) {
            log.error("Couldn't scan file: " + fileName, ex);
            result.recordException(ex);
        }

        return result;
    }

    private FileScanResult extractParagraphs(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result, WordExtractor extractor, ScanProgressListener listener) {
        String[] paragraphs = extractor.getParagraphText();
        int pos = 1;
        if (paragraphs != null) {

            for (String para : paragraphs) {
                result = addText(handler, result, para.replace("\u0007", ""), listener, TextType.PARA, pos++, null);
            }
            result = flushParagraphs(handler, result, listener, TextType.PARA, pos - 1);
        }
        return result;
    }

    private FileScanResult extractFootnotes(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result, WordExtractor extractor, ScanProgressListener listener) {
        String[] footnotes = extractor.getFootnoteText();
        if (footnotes != null) {
            int pos = 1;
            for (String fn : footnotes) {
                result = addText(handler, result, fn.replace("\u0007", ""), listener, TextType.FOOTER, pos++, null);
            }
            result = flushParagraphs(handler, result, listener, TextType.FOOTER, pos - 1);
        }
        return result;
    }

    private FileScanResult extractEndnotes(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result, WordExtractor extractor, ScanProgressListener listener) {
        String[] endnotes = extractor.getEndnoteText();
        int pos = 1;
        if (endnotes != null) {
            for (String fn : endnotes) {
                result = addText(handler, result, fn.replace("\u0007", ""), listener, TextType.ENDNOTE, pos++);
            }
            result = flushParagraphs(handler, result, listener, TextType.ENDNOTE, pos - 1);
        }
        return result;
    }

    private FileScanResult extractComments(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result, WordExtractor extractor, ScanProgressListener listener) {
        String[] comments = extractor.getCommentsText();
        if (comments != null) {
            int pos = 1;
            for (String fn : comments) {
                result = addText(handler, result, fn.replace("\u0007", ""), listener, TextType.COMMENT, pos++);
            }
            result = flushParagraphs(handler, result, listener, TextType.COMMENT, pos - 1);
        }
        return result;
    }

    private FileScanResult extractTextboxes(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result, WordExtractor extractor, ScanProgressListener listener) {
        String[] textBoxes = extractor.getMainTextboxText();
        if (textBoxes != null) {
            int pos = 1;
            for (String tb : textBoxes) {
                result = addText(handler, result, tb.replace("\u0007", ""), listener, TextType.PARA, pos++);
            }
            result = flushParagraphs(handler, result, listener, TextType.PARA, pos - 1);
        }
        return result;
    }

    private FileScanResult ocrImages(ScanHandler<ScanResult, ScannerMarker> handler, FileScanResult result, HWPFDocument document, ScanProgressListener listener, ScanSettings settings, ITesseract instance) throws IOException {
        PicturesTable pictureTable = document.getPicturesTable();
        List<Picture> picturesMatrix = pictureTable.getAllPictures();

        if (picturesMatrix != null && !picturesMatrix.isEmpty()) {
            result.setStatus(Status.PART_SCANNED_AS_IMAGE);

            int pos = 1;

            for (Picture picture : picturesMatrix) {
                try {

                    InputStream is = new ByteArrayInputStream(picture.getContent());
                    BufferedImage image = ImageIO.read(is);
                    validateImage(image, result.getFileName());
                    result = addText(handler, result, instance.doOCR(image), listener, TextType.IMAGE, pos++);
                } catch (Exception ex) {
                    log.warn("OCR failed for embedded image #{} in '{}': {}", pos, result.getFileName(), ex.getMessage());
                }
            }
            result = flushParagraphs(handler, result, listener, TextType.IMAGE, pos - 1);
        }
        return result;
    }

    @Override
    public boolean hasImages(InputStream inputStream, ScanSettings scanSettings) {
        try (POIFSFileSystem poiFSFileSystem = new POIFSFileSystem(inputStream);
             HWPFDocument document = new HWPFDocument(poiFSFileSystem)) {
            // Check if document contains embedded pictures
            return scanSettings.isScanImages() && !document.getPicturesTable().getAllPictures().isEmpty();
        } catch (Exception e) {
            // unreadable documents are treated as possibly containing images
            return true;
        }
    }
}
