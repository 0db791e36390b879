/*
 * Extracts the text of an OOXML PowerPoint file with Apache POI's XSLF classes. doScanFile opens
 * the path through Tika and delegates to doScanStream, which opens the package. For each slide it
 * adds the notes paragraphs and then the text of each auto shape as PAGE text tagged with the
 * 1-based slide number, with one flush at the end. Errors are logged and recorded on the result,
 * never thrown.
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
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.tika.io.TikaInputStream;

@Slf4j
public class PptxScanner extends AbstractFileScanner {

    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String fileName, ScanProgressListener progressListener, ScanSettings settings) {

        // TikaInputStream.get opens the path for reading, and the stream is closed once
        // doScanStream returns. A failure gets a new result with the two-argument setFileDates and
        // the exception recorded, with no status set.
        try (InputStream stream = TikaInputStream.get(Paths.get(fileName))) {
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
        // OPCPackage.open reads the stream as a ZIP-based package, so a stream that is not one
        // fails here and is recorded by the general catch below.
        try (XMLSlideShow ppt = new XMLSlideShow(OPCPackage.open(stream))) {
                List<XSLFSlide> slides = ppt.getSlides();
                int i = 1;
                for(XSLFSlide slide : slides) {
                    // Notes are added before the slide's shapes, so on each slide the notes text
                    // comes ahead of the shape text.
                    scanResult = scanNotes(handler, progressListener, scanResult, slide, i);
                    for (XSLFShape shape : slide.getShapes()) {
                        // Only XSLFAutoShape instances are read; shapes of other types on the
                        // slide add no text.
                        if (shape instanceof XSLFAutoShape) {
                            XSLFAutoShape autoShape = (XSLFAutoShape) shape;
                            String paraText = autoShape.getText();
                            scanResult = addText(handler, scanResult, paraText, progressListener, TextType.PAGE, i);
                        }
                    }
                    i++;
                }
                // After the loop, i is one past the last slide, so the pre-decrement passes the
                // last slide number: 3 for a 3-slide file, 0 when there are no slides.
                scanResult = flushParagraphs(handler, scanResult, progressListener, TextType.PAGE, --i);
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
     * Adds the text of each notes paragraph, grouped by text block, as PAGE text for slide i. This
     * works per paragraph, where the binary PowerPoint scanner works per text run. A slide without
     * notes leaves scanResult unchanged.
     */
    private FileScanResult scanNotes(ScanHandler<ScanResult, ScannerMarker> handler, ScanProgressListener progressListener, FileScanResult scanResult, XSLFSlide slide, int i) {
        if (slide.getNotes()!=null) {
            for (List<XSLFTextParagraph> paragraphs : slide.getNotes().getTextParagraphs()) {
                for (XSLFTextParagraph paragraph : paragraphs) {
                    scanResult = addText(handler, scanResult, paragraph.getText(), progressListener, TextType.PAGE, i);
                }
            }
        }
        return scanResult;
    }

    /**
     * Always false, because pictures in the slides are not inspected.
     */
    @Override
    public boolean hasImages(InputStream stream, ScanSettings settings) {
        return false;
    }
};
