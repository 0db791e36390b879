/*
 * Turns tess4j OCR words from one rendered page into OcrWord records and runs the shared scanner's
 * template-based OCR scan on them. scan is the entry point: toOcrWords stamps each word with the
 * canvas page number and copies its bounding box and confidence, a single-entry page-scale map is
 * built from the canvas pixel size, and scanWords hands both to the scanner from ScannerManager.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.detection;

import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.scanning.ScannerManager;

import com.torlavio.filescanner.filescan.OcrWord;
import com.torlavio.filescanner.ocr.OcrPageScale;

import java.util.List;
import java.util.Map;

import net.sourceforge.tess4j.Word;

public class OcrPageScanner {
    public FileScanResult scan(final String fileName, final List<Word> ocrWords, final PageCanvas canvas, final ScanSettings scanSettings
    ) {
        // The scale map has exactly one key, the canvas page, which matches the page number
        // written into every converted word.
        return scanWords(
                fileName,
                toOcrWords(ocrWords, canvas.page()),
                Map.of(canvas.page(), new OcrPageScale(canvas.widthPx(), canvas.heightPx())),
                scanSettings
        );
    }

    protected FileScanResult scanWords(final String fileName, final List<OcrWord> words, final Map<Integer, OcrPageScale> pageScales, final ScanSettings scanSettings) {
        return ScannerManager.getScanner().scanOcrWordsWithTemplates(fileName, words, pageScales, scanSettings);
    }

    private List<OcrWord> toOcrWords(final List<Word> words, final int page) {
        // Bounding-box values are copied from the tess4j Rectangle as they are, with no scaling or
        // offset applied here.
        return words.stream()
                .map(word -> new OcrWord(
                        word.getText(),
                        page,
                        word.getBoundingBox().x,
                        word.getBoundingBox().y,
                        word.getBoundingBox().width,
                        word.getBoundingBox().height,
                        word.getConfidence()
                ))
                .toList();
    }
}
