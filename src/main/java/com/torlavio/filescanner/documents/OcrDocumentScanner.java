/*
 * Scans text that OCR has already produced. The recognized words are wrapped in an OcrDocument,
 * its full text is scanned line by line through addText, and each hit is then pointed back at its
 * word in the word list. While the lines are scanned, a static SlotFilter holds a predicate built
 * from recognizeTemplates, and it is cleared in a finally block. The file and stream entry points
 * throw, so a scan has to start from scanWords or scanDocument.
 */
package com.torlavio.filescanner.documents;

import ai.torlavio.solutions.commons.mapper.data.OcrTextEntry;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.cerbers.scanner.SlotFilter;
import com.torlavio.filescanner.filescan.AbstractFileScanner;
import com.torlavio.filescanner.filescan.OcrWord;
import com.torlavio.filescanner.filescan.WordCollector;
import com.torlavio.filescanner.ocr.OcrDocument;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OcrDocumentScanner extends AbstractFileScanner {

    @Override
    public FileScanResult scanWords(ScanHandler<ScanResult, ScannerMarker> handler, String fileName, List<OcrWord> words, ScanProgressListener listener, ScanSettings request) {
        return scanDocument(handler, new OcrDocument(fileName, words), listener, request);
    }

    public FileScanResult scanDocument(ScanHandler<ScanResult, ScannerMarker> handler, OcrDocument document, ScanProgressListener listener, ScanSettings request) {
        // A null argument fails at once with a NullPointerException carrying the given message,
        // before any scan state is set.
        Objects.requireNonNull(handler, "Scanner is null");
        Objects.requireNonNull(document, "OCR document is null");
        Objects.requireNonNull(request, "Scan settings data is null");
        setScanSettings(request);

        var filePath = document.getFileName();
        // The full text is encoded as UTF-8 here and decoded as UTF-8 in scanLines, so both sides
        // must use the same charset.
        var stream = new ByteArrayInputStream(document.fullTextCache().getBytes(StandardCharsets.UTF_8) );

        // The filter is active only while the lines are scanned
        SlotFilter.setFilter(createIndexFilter(document, request));
        FileScanResult scanResult;
        try {
            scanResult = scanLines(handler, filePath, stream, listener, request);
        } finally {
            // The finally block clears the filter even when scanLines throws something it does not
            // catch.
            SlotFilter.clearFilter();
        }
        // Hits carry positions from the line scan; map them to positions in the word list
        remapHitIndices(scanResult, document);

        applyTemplate(scanResult, document, request);
        return scanResult;
    }

    /**
     * The predicate accepts an index i only when linePages maps i to a value in the set from
     * recognizeTemplates. For example, with the set {2} and linePages {5=2, 6=3}, index 5 is
     * accepted, while 6 and an unmapped 7 are not. An empty set gives a predicate that rejects
     * every index without looking at linePages.
     */
    private SlotFilter.SlotBearingPredicate createIndexFilter(OcrDocument document, ScanSettings request) {
        Set<Integer> lines = recognizeTemplates(document, request);
        if (lines.isEmpty()) {
            return i -> false;
        }
        Map<Integer, Integer> linePages = document.linePages();
        return i -> {
            var page = linePages.get(i);
            return page != null && lines.contains(page);
        };
    }

    /**
     * Re-points the position of every hit entry at its word in the word list, and drops the
     * entries whose position names no word.
     */
    private void remapHitIndices(FileScanResult scanResult, OcrDocument document) {
        if (scanResult == null || scanResult.getSensitiveDataSearch() == null) {
            return;
        }

        // lineIndex maps the positions used in the line scan to word objects, and wordIndex maps
        // word objects to their places in the list; resolveIndex chains the two.
        var wordIndex = checkPopularWords(document.getWords());
        var lineIndex = document.indexWords();
        Set<Integer> resolved = new HashSet<>();

        for (var hit : scanResult.getSensitiveDataSearch().getHits()) {
            Iterator<OcrTextEntry> entries = hit.getEntries().iterator();
            while (entries.hasNext()) {
                var entry = entries.next();
                // Example: an entry at position 7, where indexWords maps 7 to a word sitting at
                // list position 3, is set to 3, and 3 is added to resolved.
                Integer word = resolveIndex(entry, lineIndex, wordIndex);
                if (word == null) {
                    log.warn("Hit \"{}\" carries text position {}, which names no word of {} - dropping the entry, because keeping it would put a box somewhere else",
                            hit.getText(), entry.getIndex(), document.getFileName());
                    entries.remove();
                    continue;
                }
                entry.setIndex(word);
                resolved.add(word);
            }
        }

        // The external ids become the set of resolved word positions, so each position appears
        // once even when several entries share it, and dropped entries leave no id.
        var people = scanResult.getSensitiveDataSearch().getExternalIds();
        people.clear();
        people.addAll(resolved);
    }

    /**
     * Returns null when the entry has no position, when lineIndex has no word for it, or when that
     * word object is not in wordIndex.
     */
    private static Integer resolveIndex(OcrTextEntry entry, Map<Integer, OcrWord> lineIndex, Map<OcrWord, Integer> wordIndex) {
        if (entry.getIndex() == null) {
            return null;
        }
        var word = lineIndex.get(entry.getIndex());
        return word == null ? null : wordIndex.get(word);
    }

    /**
     * When the same object occurs twice, the first position is kept: for the list [a, b, a] with
     * one object a, the map holds a=0 and b=1.
     */
    private static Map<OcrWord, Integer> checkPopularWords(List<OcrWord> words) {
        // Identity, not equality - equal words at different positions are different entries
        Map<OcrWord, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < words.size(); i++) {
            index.putIfAbsent(words.get(i), i);
        }
        return index;
    }

    protected FileScanResult scanLines(ScanHandler<ScanResult, ScannerMarker> handler, String filePath,
                                       InputStream stream, ScanProgressListener listener, ScanSettings request) {
        FileScanResult scanResult = new FileScanResult(filePath, handler.getDictionary().getSerialNumber());
        List<Integer> letterToWordMapping = new ArrayList<>();

        try(final InputStreamReader isr = new InputStreamReader(stream, StandardCharsets.UTF_8);
             final BufferedReader bufferedReader = new BufferedReader(isr);
             final LineIterator it = new LineIterator(bufferedReader)) {

            // run over the text line-by-line
            int lineIndex = 1, wordIndex = 0;
            while (it.hasNext()) {
                final String line = it.nextLine();
                letterToWordMapping.clear();

                for (int i = 0; i < line.length(); i++) {
                    // A separator raises the counter before its own entry is added, so the space
                    // belongs to the word after it: starting at 0, "ab cd" maps to 0, 0, 1, 1, 1.
                    if (line.charAt(i) == ' ' || line.charAt(i) == '\n') {
                        wordIndex++;
                    }
                    letterToWordMapping.add(wordIndex);
                }

                // A blank line adds no text and takes no line number, but its characters and the
                // step at the end of the loop still move wordIndex.
                if (StringUtils.isNotBlank(line)) {
                    scanResult = addText(handler, scanResult, line, listener, TextType.LINE, lineIndex++, letterToWordMapping);
                }

                // Cancellation is checked after each line and returns with CANCEL, skipping the
                // paragraph flush and word collection.
                if (listener != null && listener.isCancelled() ) {
                    String error = "Scan cancelled.";
                    listener.reportCurrentFile(error);
                    log.info(error);
                    scanResult.setStatus(Status.CANCEL);
                    return scanResult;
                }
                // A limit of -1 turns the check off; otherwise the scan stops with PARTIAL_SCAN
                // once the inherited batchCount exceeds the limit, also skipping the flush.
                if (request.getMaxIterationToStop() != -1) {
                    if (batchCount > request.getMaxIterationToStop()) {
                        log.info("Too many iterations, scan stopped.");
                        scanResult.setStatus(Status.PARTIAL_SCAN);
                        return scanResult;
                    }
                }

                // The line break counts as one word step, so after the line "ab cd" the next line
                // starts at word 2.
                wordIndex++;
            }

            // The pre-decrement passes the number of the last non-blank line, or 0 when there was
            // none.
            scanResult = flushParagraphs(handler, scanResult, listener, TextType.LINE, --lineIndex);

            initWordCollector(scanResult);

        } catch (OutOfMemoryError e) {
            log.error("Out of memory: " + e);
            scanResult.recordError(e);
            scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
        } catch (AccessDeniedException e) {
            log.error("Access denied: " + filePath);
            scanResult.recordException(e);
            scanResult.setStatus(Status.NO_ACCESS);
        } catch (Exception e) {
            log.error("Failed to scan file: " + filePath, e);
            scanResult.recordException(e);
        }

        return scanResult;
    }

    private void initWordCollector(FileScanResult scanResult) {
        // Each call puts a new collector with Locale.ROOT into the inherited field before
        // collectWords fills it from the result.
        this.wordCollector = new WordCollector(Locale.ROOT);
        collectWords(scanResult);
    }

    @Override
    protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> handler, String filePath, ScanProgressListener listener, ScanSettings request) {
        // Only the word-based entry points work here, and both the file scan and the stream scan
        // throw UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> handler, String filePath, InputStream stream, ScanProgressListener listener, ScanSettings request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasImages(InputStream stream, ScanSettings request) {
        return false;
    }
}
