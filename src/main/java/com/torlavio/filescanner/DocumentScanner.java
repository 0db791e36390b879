/*
 * Declares the operations a document scanner offers: scanning pre-extracted OCR words, a file path
 * or an open stream into a FileScanResult, each reporting through a ScanHandler and
 * ScanProgressListener under ScanSettings. hasImages answers whether a stream holds images worth
 * OCR, and setTemplateLibrary supplies a DocumentTemplateLibrary.
 */
package com.torlavio.filescanner;

import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.filescanner.filescan.OcrWord;
import com.torlavio.filescanner.ocr.DocumentTemplateLibrary;

import java.io.InputStream;
import java.util.List;

public interface DocumentScanner extends ScannerMarker {

    /**
     * Takes words already produced by OCR instead of raw file content, so the file name only
     * labels the result.
     */
    FileScanResult scanWords(ScanHandler<ScanResult, ScannerMarker> handler, String fileName, List<OcrWord> wordList,
                       ScanProgressListener listener, ScanSettings scanSettings);

    /**
     * Takes a path string, while scanStream takes a caller-supplied stream plus a name for
     * labelling the result.
     */
    FileScanResult scanPath(ScanHandler<ScanResult, ScannerMarker> handler, String filePath,
                            ScanProgressListener listener, ScanSettings scanSettings);

    FileScanResult scanStream(ScanHandler<ScanResult, ScannerMarker> handler, String fileName, InputStream stream,
                        ScanProgressListener listener, ScanSettings scanSettings);

    boolean hasImages(InputStream inputStream, ScanSettings scanSettings);

    void setTemplateLibrary(DocumentTemplateLibrary tmplLibrary);
}
