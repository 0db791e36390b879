/*
 * Maps a file extension to a new scanner for that format, throwing ExtensionException for any
 * extension not listed.
 */
package com.torlavio.filescanner.filescan;

import ai.torlavio.solutions.file.scanner.result.exception.ExtensionException;
import com.torlavio.filescanner.DocumentScanner;
import com.torlavio.filescanner.documents.CsvFileScanner;
import com.torlavio.filescanner.documents.DocScanner;
import com.torlavio.filescanner.documents.DocxScanner;
import com.torlavio.filescanner.documents.ImageFileScanner;
import com.torlavio.filescanner.documents.ImageScanner;
import com.torlavio.filescanner.documents.OcrImageScanner;
import com.torlavio.filescanner.documents.OdfScanner;
import com.torlavio.filescanner.documents.OdsSpreadsheetScanner;
import com.torlavio.filescanner.documents.PdfScanner;
import com.torlavio.filescanner.documents.PptScanner;
import com.torlavio.filescanner.documents.PptxScanner;
import com.torlavio.filescanner.documents.TikaStreamScanner;
import com.torlavio.filescanner.documents.TikaPathScanner;
import com.torlavio.filescanner.documents.TikaScanner;
import com.torlavio.filescanner.documents.TikaTextScanner;
import com.torlavio.filescanner.documents.XlsScanner;
import com.torlavio.filescanner.documents.XlsxScanner;
import com.torlavio.filescanner.documents.ZipArchiveScanner;

public class ScannerFactory {
    public DocumentScanner createScanner(final String ext) throws ExtensionException {
        // Matching uses String equality, so it is case-sensitive and expects no leading dot: "pdf"
        // works, while "PDF" and ".pdf" throw ExtensionException, and a null extension makes the
        // switch throw NullPointerException. Every call builds a new scanner, so instance state is
        // not shared between scans. Some classes serve several extensions: txt, md, markdown and
        // odp all use TikaStreamScanner.
        return switch (ext) {
            case "csv" -> new CsvFileScanner();
            case "xlsx" -> new XlsxScanner();
            case "pdf" -> new PdfScanner();
            case "xls" -> new XlsScanner();
            case "xml" -> new TikaTextScanner();
            case "doc" -> new DocScanner();
            case "docx" -> new DocxScanner();
            case "rtf" -> new TikaScanner();
            case "html" -> new TikaPathScanner();
            case "txt", "md", "markdown" -> new TikaStreamScanner();

            case "odt" -> new OdfScanner();
            case "ods" -> new OdsSpreadsheetScanner();
            case "pptx" -> new PptxScanner();
            case "ppt" -> new PptScanner();
            case "odp" -> new TikaStreamScanner();
            case "png" -> new ImageScanner();
            case "jpg", "jpeg" -> new ImageFileScanner();
            case "tif", "tiff" -> new OcrImageScanner();
            case "zip" -> new ZipArchiveScanner();

            default -> throw new ExtensionException("Extension " + ext + " is not supported");
        };
    }
}
