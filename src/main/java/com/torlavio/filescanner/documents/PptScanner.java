/*
 * Extracts the text of a binary PowerPoint file with Apache POI's HSLF classes, one slide at a
 * time. doScanFile opens the path through Tika and delegates to doScanStream. For each slide,
 * doScanStream adds the notes first and then the text of each auto shape, all as PAGE text tagged
 * with the 1-based slide number, and flushes once at the end. Failures are caught and logged;
 * inside doScanStream only the exception's class name is recorded on the result.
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

import org.apache.poi.hslf.usermodel.HSLFAutoShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hslf.usermodel.HSLFTextRun;
import org.apache.tika.io.TikaInputStream;

@Slf4j
public class PptScanner extends AbstractFileScanner {

    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String fileName, ScanProgressListener progressListener, ScanSettings settings) {
        // TikaInputStream.get opens the path for reading, and the stream is closed once
        // doScanStream returns. A failure gets a new result with the two-argument setFileDates and
        // the full exception recorded, with no status set.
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
        // The slide show is closed when the block ends, whether the loop finishes or throws.
        try (HSLFSlideShow ppt = new HSLFSlideShow(stream)) {
                List<HSLFSlide> slides = ppt.getSlides();
                int i = 1;
                for(HSLFSlide slide : slides) {
                    // Notes are added before the slide's shapes, so on each slide the notes text
                    // comes ahead of the shape text.
                    scanResult = scanNotes(handler, progressListener, scanResult, slide, i);
                    for (HSLFShape shape : slide.getShapes()) {
                        // Only HSLFAutoShape instances are read; shapes of other types on the
                        // slide add no text.
                        if (shape instanceof HSLFAutoShape) {
                            HSLFAutoShape autoShape = (HSLFAutoShape) shape;
                            String paraText = autoShape.getText();
                            scanResult = addText(handler, scanResult, paraText, progressListener, TextType.PAGE, i);
                        }
                    }
                    i++;
                }
                // After the loop, i is one more than the slide count, so a 3-slide file flushes
                // with 4.
                scanResult = flushParagraphs(handler, scanResult, progressListener, TextType.PAGE, i);
        } catch (OutOfMemoryError e) {
            log.error("OutOfMemoryError: " + e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (AccessDeniedException e) {
            log.error("AccessDeniedException: {}" , fileName);
            // Only the exception's class name is kept here, through recordErrorMessage, and the
            // general catch below does the same; the exception object itself is not recorded.
            scanResult.recordErrorMessage(e.getClass().toString());
            scanResult.setStatus(Status.NO_ACCESS);
        }
        catch (Exception ex) {
            log.error("Couldn't scan file: {}" , fileName, ex);
            scanResult.recordErrorMessage(ex.getClass().toString());
        }
        return scanResult;
    }

    /**
     * Walks each text block of the slide's notes, then each paragraph and each text run, adding
     * every run's raw text as PAGE text for slide i. A slide without notes leaves scanResult
     * unchanged.
     */
    private FileScanResult scanNotes(ScanHandler<ScanResult, ScannerMarker> handler, ScanProgressListener progressListener, FileScanResult scanResult, HSLFSlide slide, int i) {
        if (slide.getNotes()!=null) {
            for (List<HSLFTextParagraph> paragraphs : slide.getNotes().getTextParagraphs()) {
                for (HSLFTextParagraph paragraph : paragraphs) {
                    for (HSLFTextRun textRun : paragraph) {
                        scanResult = addText(handler, scanResult, textRun.getRawText(), progressListener, TextType.PAGE, i);
                    }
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
