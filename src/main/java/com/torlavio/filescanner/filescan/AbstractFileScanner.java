/*
 * Provides the shared pipeline that format-specific scanners extend. scanPath or scanStream sets
 * the scan settings and opens an optional debug file. It then calls the subclass's doScanFile or
 * doScanStream, closes the debug file, builds word statistics and, when enabled, asks the
 * classifier for document types. During extraction, subclasses feed text through the addText
 * overloads, which tokenize it and send the tokens to the scan handler in batches; flushParagraphs
 * sends whatever is still pending. The pending token list, word collector, popular-words flag and
 * debug writer are instance state, so concurrent scans on one instance would share them.
 */
package com.torlavio.filescanner.filescan;

import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.ValidatorSet;

import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerbers.exceptions.ImageNotReadableException;
import com.torlavio.cerbers.exceptions.TooBigImageException;
import com.torlavio.cerbers.exceptions.TooSmallImageException;
import com.torlavio.cerbers.scanner.AiContentScanner;
import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.cerbers.scanner.Settings;
import com.torlavio.cerbers.service.TextTokenizer;
import com.torlavio.filescanner.DocumentScanner;
import com.torlavio.filescanner.ocr.DocumentTemplateLibrary;
import com.torlavio.filescanner.ocr.OcrDocument;

import java.awt.image.BufferedImage;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.jetbrains.annotations.NotNull;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Base class for scanners that split extracted text into paragraphs, flush them
 * in batches, and collect words for sensitive-data search and (optionally)
 * document classification.
 *
 * <p>Paragraphs are accumulated in {@link #paragraphs}; once their count
 * exceeds {@link #FLUSH_THRESHOLD} they are flushed to the scan handler with
 * settings. When the count reaches {@link #MAX_PENDING} a "max-loop" strategy
 * flushes in batches of {@link #FLUSH_THRESHOLD}, advancing by
 * {@link #TRIM_COUNT} paragraphs after each batch until none are left.
 */
@Slf4j
public abstract class AbstractFileScanner implements DocumentScanner {

    /** Flush threshold: upper bound of paragraphs handled in a single batch. */
    private static final int FLUSH_THRESHOLD = 500;

    /**
     * Pending paragraph count from which the "max-loop" path sends the
     * pending list in batches of {@link #FLUSH_THRESHOLD}.
     */
    private static final int MAX_PENDING = 700;

    /**
     * Number of paragraphs dropped from the front of the pending list after
     * each batch in the "max-loop" path.
     */
    private static final int TRIM_COUNT = 190;

    private static final int SMALL_LIMIT = 7;

    public static final double MIN_CONFIDENCE = 0.4;

    @Getter
    private int processedCount = 0;

    /**
     * Incremented once per batch sent from addText, in both its flush paths; nothing in this class
     * resets it, so it accumulates across scans run on the same instance.
     */
    @Getter
    protected int batchCount = 0;

    protected static final int MIN_PARAGRAPH_LENGTH = 25;

    protected static final int MAX_PARAGRAPH_LENGTH = 1000;

    /** Accumulated paragraphs waiting for flush to the scan handler. */
    @Getter
    private List<WordToken> paragraphs = new ArrayList<>();

    /**
     * Overwritten at the start of each scanPath and scanStream call and handed to the handler on
     * every flush, so batches use the settings of the scan in progress.
     */
    private ScanSettings scanSettings = new ScanSettings();

    /**
     * Defaults to the shared library instance; delegateScan copies it into nested scanners, and
     * the template helpers narrow it per call with forSettings.
     */
    @Getter(AccessLevel.PROTECTED)
    private DocumentTemplateLibrary templateLibrary = DocumentTemplateLibrary.getInstance();

    /**
     * Off by default; while on, isEmptyResult can report a result as empty, and checkPopularWords
     * switches it off once a single token list holds four popular words, after which isEmptyResult
     * returns false for every result until it is set again.
     */
    @Setter
    @Getter
    private boolean popularWordsEnabled = false;

    /**
     * Built when the instance is created, from the configured scanner language upper-cased to
     * match a DictionaryLanguage constant (e.g. "pl" is looked up as "PL"); valueOf throws
     * IllegalArgumentException when no constant matches, so the scanner cannot be constructed
     * then.
     */
    @Getter
    private final TextTokenizer paragraphSplitter = new TextTokenizer(DictionaryLanguage.valueOf(Settings.INSTANCE.getScannerSettings().getLanguage().toUpperCase()), new ValidatorSet(DictionaryLanguage.valueOf(Settings.INSTANCE.getScannerSettings().getLanguage().toUpperCase())));

    /**
     * Null until a scan starts; every collectWords call replaces it, so after a scan it holds that
     * scan's words, and the classification guard checks it for emptiness.
     */
    @Getter
    protected WordCollector wordCollector;

    /**
     * These flags and the debug folder are read from the global settings once, when the instance
     * is built, so later settings changes do not affect an existing scanner.
     */
    @Getter
    private final boolean classificationEnabled = Settings.INSTANCE.getScannerSettings().isFileTypeDetection();

    @Getter
    private final boolean textOnlyMode = Settings.INSTANCE.getScannerSettings().isTextOnlyMode();

    @Getter
    private final boolean debugEnabled = Settings.INSTANCE.getScannerSettings().isDebug();

    @Getter
    private final String debugDirectory = Settings.INSTANCE.getScannerSettings().getDebugModelFolder();

    /**
     * Set per scan by openDebugFile only in debug mode and closed by closeDebugFile; writeDebug
     * does nothing while it is null.
     */
    @Getter
    private FileWriter debugWriter = null;

    /**
     * Debug-file line prefixes; every flush writes the whole pending token list after
     * PARAGRAPH_PREFIX.
     */
    protected static final String PARAGRAPH_PREFIX = "Paragraph: ";

    protected static final String LINE_PREFIX = "Line: ";

    protected static final String SEPARATOR = " ";

    /**
     * File-format-specific implementation of the actual scan.
     *
     * @param scanHandler handler that receives paragraphs and persists results
     * @param name path of the file to scan
     * @param progressListener optional listener used for cancellation and progress reports
     * @param scanSettings current scan settings
     * @return the file scan result
     */
    protected abstract FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> scanHandler, String name, ScanProgressListener progressListener, ScanSettings scanSettings);

    /**
     * Stream counterpart of doScanFile, called by scanStream with the name and the already-open
     * stream between opening and closing the debug file.
     */
    protected abstract FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> scanHandler, String name, InputStream inputStream, ScanProgressListener progressListener, ScanSettings scanSettings);

    /**
     * Also used by delegateScan to push this scanner's settings into another instance before
     * calling its doScanFile.
     */
    protected void setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    @Override
    public void setTemplateLibrary(DocumentTemplateLibrary templateLibrary) {
        // Rejects null with a NullPointerException carrying the given message.
        this.templateLibrary = Objects.requireNonNull(templateLibrary, "Template library is null");
    }

    /**
     * Runs {@code scanner} with this scanner's current settings and template
     * library applied.
     */
    protected FileScanResult delegateScan(AbstractFileScanner scanner, ScanHandler<ScanResult, ScannerMarker> scanHandler,
                                           String filePath, ScanProgressListener progressListener) {
        // Settings and library are copied first because the delegate's doScanFile is called
        // directly, without the delegate's own scanPath steps: no size check, no debug file and no
        // word collection on the delegate.
        scanner.setScanSettings(scanSettings);
        scanner.setTemplateLibrary(templateLibrary);
        return scanner.doScanFile(scanHandler, filePath, progressListener, scanSettings);
    }

    @Override
    public FileScanResult scanPath(final ScanHandler<ScanResult, ScannerMarker> scanHandler, final String filePath, final ScanProgressListener progressListener, final ScanSettings settings) {

        // Set first so that every flush made during doScanFile sends these settings.
        setScanSettings(settings);

        try {
            // Size is checked before any parsing; if it cannot be read (for example a missing
            // file), the error is logged and the scan continues as if the size were in range.
            long fileSizeInBytes = Files.size(Path.of(filePath));
            // Bounds are inclusive. Example with min 10 and max 1000 bytes: 5 bytes gives
            // SMALL_FILE, 1001 gives BIG_FILE, and exactly 1000 is scanned.
            if (fileSizeInBytes < settings.getMinFileSizeInBytes() || fileSizeInBytes > settings.getMaxFileSizeInBytes()) {
                // Out-of-range files get a result holding only the dictionary serial number, file
                // dates and status; no content is read.
                final FileScanResult result = new FileScanResult(filePath, scanHandler.getDictionary().getSerialNumber());
                setFileDates(filePath, result);
                if (fileSizeInBytes > settings.getMaxFileSizeInBytes()) {
                    result.setStatus(Status.BIG_FILE);
                }
                if (fileSizeInBytes < settings.getMinFileSizeInBytes()) {
                    result.setStatus(Status.SMALL_FILE);
                }
                return result;
            }
        } catch (Exception e) {
            log.error("Failed to assess file size: ", e.getMessage());
        }

        openDebugFile(filePath);

        final FileScanResult r = doScanFile(scanHandler, filePath, progressListener, settings);

        closeDebugFile();

        try {
            // Word statistics are built before the text-only return, so text-only results still
            // carry features; classification below uses these features as its input.
            collectWords(r);

            if (textOnlyMode) {
                return r;
            }

            // Classification needs the feature flag, a loaded classifier and a non-empty
            // collector; the feature keys produced by collectWords form the classifier's input
            // set.
            if (classificationEnabled) {
                // Run document type detection if model available
                if (Settings.INSTANCE.getClassifier() != null && wordCollector != null && !wordCollector.getWords().isEmpty()) {
                    Set<String> target = new HashSet<>(r.getSensitiveDataSearch().getFeatures().keySet());
                    Map<String, Double> multiple = Settings.INSTANCE.getClassifier().predictMultiple(target);
                    // Store the detected document type in the result
                    if( scanHandler instanceof AiContentScanner ) {
                        r.getSensitiveDataSearch().setDocumentStructures(multiple);
                        // The chosen type is the highest-scoring one strictly above 0.8, otherwise
                        // the fixed fallback label. Example: {A=0.95, B=0.85, C=0.3} gives A;
                        // {A=0.8, B=0.5} gives the fallback because 0.8 is not above the
                        // threshold.
                        r.getSensitiveDataSearch().setDocumentStructure(multiple.entrySet().stream().filter(entry -> entry.getValue() > 0.8).max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("nierozpoznany"));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in word collection or classification is only logged, and the result from
            // doScanFile is still returned.
            log.error("Document type detection failed: " + e.getMessage());
        }

        return r;
    }

    /**
     * Processes words extracted by OCR. Not supported by this
     * implementation.
     *
     * @param scanHandler handler that receives the result
     * @param name format-specific parameter (implementation dependent)
     * @param words words extracted from an image OCR document
     * @param progressListener optional listener notified about progress
     * @param scanSettings current scan settings
     * @return the file scan result
     */
    @Override
    public FileScanResult scanWords(final ScanHandler<ScanResult, ScannerMarker> scanHandler, final String name, final List<OcrWord> words, final ScanProgressListener progressListener, final ScanSettings scanSettings) {
        // Every call throws IllegalStateException unless a subclass overrides it.
        throw new IllegalStateException("This method is not supported");
    }


    protected void collectWords(FileScanResult r) {
        // Builds a fresh collector from this result's words, then replaces the result's features
        // with the collector's statistics.
        initWordCollector(r);

        if( !textOnlyMode ) {
        }

        r.getSensitiveDataSearch().setFeatures(wordCollector.getStats());
    }

    private void initWordCollector(FileScanResult r) {
        // The collector uses the Polish locale regardless of the configured scanner language, and
        // replaces the ROOT-locale collector that scanStream creates.
        wordCollector = new WordCollector(new Locale("pl"));

        wordCollector.addWords(r.getWords(), textOnlyMode);
    }


    /**
     * Populates the creation and modification dates on the scan result
     * by reading the file's basic attributes.
     *
     * @param name path to the file on disk
     * @param result the scan result to populate
     */
    protected void setFileDates(String name, FileScanResult result) {
        try {
            // Times are converted to UTC and truncated to whole seconds; on an IOException both
            // dates stay unset and the error is only logged.
            BasicFileAttributes attrs = Files.readAttributes(Path.of(name), BasicFileAttributes.class);
            result.setDateOfCreation(ZonedDateTime.ofInstant(attrs.creationTime().toInstant(), ZoneOffset.UTC).withNano(0));
            result.setDateOfModification(ZonedDateTime.ofInstant(attrs.lastModifiedTime().toInstant(), ZoneOffset.UTC).withNano(0));
        } catch (IOException e) {
            log.error("Read attributes failed, set date failed");
        }
    }

    protected void setFileDates(String name, FileScanResult result, InputStream inputStream) {
        try {
            // Reads the attributes of the file at name, the same way as the two-argument overload.
            BasicFileAttributes attrs = Files.readAttributes(Path.of(name), BasicFileAttributes.class);
            result.setDateOfCreation(ZonedDateTime.ofInstant(attrs.creationTime().toInstant(), ZoneOffset.UTC).withNano(0));
            result.setDateOfModification(ZonedDateTime.ofInstant(attrs.lastModifiedTime().toInstant(), ZoneOffset.UTC).withNano(0));
        } catch (IOException e) {
            log.error("Read attributes failed, set date failed");
        }
    }

    protected void setPdfCreationDate(String name, FileScanResult result, PDDocument document, ScanHandler<ScanResult, ScannerMarker> scanHandler) {
        try {
            // The original creation date is set only when both the PDF's document information and
            // its creation date are present; otherwise the field is left as it was, and any
            // exception is logged with the file name and ignored.
            if( document.getDocumentInformation() != null &&  document.getDocumentInformation().getCreationDate() != null) {
                result.setDateOfCreationOriginal(ZonedDateTime.ofInstant(document.getDocumentInformation().getCreationDate().toInstant(), ZoneOffset.UTC).withNano(0));
            }
        } catch (Exception e) {
            log.error("Problem with getting date of creation : " + name, e);
        }
    }


    @Override
    public FileScanResult scanStream(final ScanHandler<ScanResult, ScannerMarker> scanHandler, final String name, final InputStream inputStream, final ScanProgressListener progressListener, final ScanSettings settings) {
        // Unlike scanPath, no file-size check is made for streams.
        setScanSettings(settings);
        // Assigned before doScanStream, so the collector is non-null while the subclass scans;
        // collectWords then swaps in a new one.
        wordCollector = new WordCollector(Locale.ROOT);

        openDebugFile(name);

        final FileScanResult r = doScanStream(scanHandler, name, inputStream, progressListener, settings);

        closeDebugFile();

        try {
            collectWords(r);

            if (textOnlyMode) {
                return r;
            }

            if (classificationEnabled) {
                // Run document type detection if model available
                if (Settings.INSTANCE.getClassifier() != null && wordCollector != null && !wordCollector.getWords().isEmpty()) {
                    Set<String> target = new HashSet<>(r.getSensitiveDataSearch().getFeatures().keySet());
                    Map<String, Double> multiple = Settings.INSTANCE.getClassifier().predictMultiple(target);
                    // Store the detected document type in the result
                    if (scanHandler instanceof AiContentScanner) {
                        r.getSensitiveDataSearch().setDocumentStructures(multiple);
                        r.getSensitiveDataSearch().setDocumentStructure(multiple.entrySet().stream().filter(entry -> entry.getValue() > 0.8).max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("nierozpoznany"));
                    }
                    // Called only inside the classification branch, after the document type has
                    // been stored.
                    r.ensureSensitiveDataCounted();
                }
            }
        } catch (Exception e) {
            log.error("Document type detection failed: " + e.getMessage());
        }

        return r;
    }

    private void openDebugFile(String name) {
        if (debugEnabled) {
            String fileName = name;
            try {
                // Path separators, colons and spaces become underscores so the source name fits in
                // one file name, e.g. "C:\docs\a b.pdf" becomes
                // "<debugDirectory>/C__docs_a_b.pdf.txt". FileWriter opens without append, so an
                // existing file of that name is overwritten.
                fileName = name.replace('/', '_').replace('\\', '_').replace(':', '_').replace(' ', '_');
                fileName = debugDirectory + "/" + fileName + ".txt";
                debugWriter = new FileWriter(fileName);
            } catch (IOException e) {
                log.error("Failed to create debug file: " + fileName, e.getMessage());
            }
        }
    }

    private void closeDebugFile() {
        if( debugWriter == null ) {
            return;
        }

        try {
            debugWriter.close();
        } catch (IOException e) {
            log.error("Failed to close debug file: " + e.getMessage());
        }
    }

    protected void writeDebug(String content, String prefix) {
        if( debugWriter == null ) {
            return;
        }

        try {
            // Each entry is one line: prefix, content, then the platform line separator; write
            // errors are logged and the scan continues.
            String l = prefix + content + System.lineSeparator();
            debugWriter.write(l);
        } catch (IOException e) {
            log.error("Problem with writing debug file: " + e.getMessage());
        }
    }

    /**
     * Flushes all pending paragraphs to the scan handler together with the
     * cumulative format-specific result.
     */
    protected FileScanResult flushParagraphs(ScanHandler<ScanResult, ScannerMarker> scanHandler,
                                             FileScanResult cumulativeResult,
                                             ScanProgressListener progressListener,
                                             TextType textType,
                                             int pageNumber) {
        // On cancellation the pending tokens are kept and the result is returned unchanged.
        if (progressListener != null && progressListener.isCancelled()) {
            progressListener.reportCurrentFile("Scan cancelled");
            return cumulativeResult;
        }
        if (CollectionUtils.isNotEmpty(paragraphs)) {
            writeDebug(paragraphs.toString(), PARAGRAPH_PREFIX);
            // The handler receives the whole pending list in one call, whatever its size, and
            // returns the updated cumulative result; the list is cleared only after that call
            // returns.
            cumulativeResult = (FileScanResult) scanHandler.processWithSettings(this, cumulativeResult, paragraphs, scanSettings);
            paragraphs.clear();
        }
        return cumulativeResult;
    }

    /**
     * Same flush as the five-argument overload, for callers with no text type or page number.
     */
    protected FileScanResult flushParagraphs(ScanHandler<ScanResult, ScannerMarker> scanHandler,
                                             FileScanResult cumulativeResult,
                                             ScanProgressListener progressListener) {
        if (progressListener != null && progressListener.isCancelled()) {
            progressListener.reportCurrentFile("Scan cancelled");
            return cumulativeResult;
        }
        if (CollectionUtils.isNotEmpty(paragraphs)) {
            writeDebug(paragraphs.toString(), PARAGRAPH_PREFIX);
            cumulativeResult = (FileScanResult) scanHandler.processWithSettings(this, cumulativeResult, paragraphs, scanSettings);
            paragraphs.clear();
        }
        return cumulativeResult;
    }

    protected FileScanResult addText(final ScanHandler<ScanResult, ScannerMarker> scanHandler,
                                     final FileScanResult cumulativeResult,
                                     final String text,
                                     final ScanProgressListener progressListener,
                                     final TextType textType,
                                     final int pageNumber,
                                     final List<Integer> lineBreakPositions,
                                     final int beginIndex, final int endIndex) {

        // A cancelled scan drops this text: nothing is tokenized or queued.
        if (progressListener != null && progressListener.isCancelled()) {
            progressListener.reportCurrentFile("Scan cancelled");
            return cumulativeResult;
        }

        FileScanResult scanUnitReport = cumulativeResult;

        // Null or blank text is ignored and the cumulative result is returned unchanged.
        if (StringUtils.isNotBlank(text)) {
            List<WordToken> wordTokens;

            // When tokens are pending, the last one is handed to the tokenizer with the new text;
            // at the start of a scan or right after a flush, null is passed instead.
            if( !paragraphs.isEmpty() ) {
                wordTokens = paragraphSplitter.tokenize(text, pageNumber, paragraphs.get(paragraphs.size() - 1), textType, lineBreakPositions, beginIndex, endIndex);
            } else {
                wordTokens = paragraphSplitter.tokenize(text, pageNumber, null, textType, lineBreakPositions, beginIndex, endIndex);
            }

            // Runs on each new token list before it is queued, and the match counter restarts on
            // every call.
            checkPopularWords(wordTokens);

            // When the subclass hook reports a break for this text type, every new token is
            // flagged.
            if( isParagraphBreak(textType) ) {
                wordTokens.forEach(wt -> {
                    wt.setParagraphBreak(true);
                });
            }

            if (CollectionUtils.isNotEmpty(wordTokens)) {
                paragraphs.addAll(wordTokens);

                // From 501 to 699 pending tokens, the whole list goes to the handler in one call
                // and is cleared; at 500 or fewer, nothing is sent yet.
                if ((paragraphs.size() > FLUSH_THRESHOLD) && (paragraphs.size() < MAX_PENDING)) {
                    writeDebug(paragraphs.toString(), PARAGRAPH_PREFIX);
                    scanUnitReport = (FileScanResult) scanHandler.processWithSettings(this, scanUnitReport, paragraphs, scanSettings);
                    paragraphs.clear();
                    batchCount++;
                } else if (paragraphs.size() >= MAX_PENDING) {
                    writeDebug(paragraphs.toString(), PARAGRAPH_PREFIX);
                    while (!paragraphs.isEmpty()) {
                        List<WordToken> toSend = paragraphs.stream().limit(FLUSH_THRESHOLD).toList();
                        // Only its size is used: min(pending, 190). Each pass removes at least one
                        // token, so the loop always ends.
                        List<WordToken> toRemove = toSend.stream().limit(TRIM_COUNT).toList();
                        scanUnitReport = (FileScanResult) scanHandler.processWithSettings(this, scanUnitReport, toSend, scanSettings);
                        paragraphs = paragraphs.subList(toRemove.size(), paragraphs.size());
                        batchCount++;
                    }
                }
            }
        }
        return scanUnitReport;
    }

    /**
     * Hook called by the by-type {@link #addText} overload to check whether
     * a paragraph boundary should be forced. Default returns {@code false}.
     */
    protected boolean isParagraphBreak(TextType textType) {
        return false;
    }


    protected FileScanResult addText(final ScanHandler<ScanResult, ScannerMarker> scanHandler,
                                     final FileScanResult cumulativeResult,
                                     final String text,
                                     final ScanProgressListener progressListener,
                                     final TextType textType,
                                     final int pageNumber) {

        // Passes no line-break positions and -1 for both indexes.
        return addText(scanHandler, cumulativeResult, text, progressListener, textType, pageNumber, null, -1, -1);
    }

    protected FileScanResult addText(final ScanHandler<ScanResult, ScannerMarker> scanHandler,
                                     final FileScanResult cumulativeResult,
                                     final String text,
                                     final ScanProgressListener progressListener,
                                     final TextType textType,
                                     final int pageNumber,
                                     int beginIndex, int endIndex) {

        // Passes the given range with no line-break positions.
        return addText(scanHandler, cumulativeResult, text, progressListener, textType, pageNumber, null, beginIndex, endIndex);
    }


    protected FileScanResult addText(final ScanHandler<ScanResult, ScannerMarker> scanHandler,
                                     final FileScanResult cumulativeResult,
                                     final String text,
                                     final ScanProgressListener progressListener,
                                     final TextType textType,
                                     final int pageNumber,
                                     final List<Integer> lineBreakPositions) {

        // Passes the line-break positions with -1 for both indexes.
        return addText(scanHandler, cumulativeResult, text, progressListener, textType, pageNumber, lineBreakPositions, -1, -1);
    }

    /**
     * Determines whether the scan result is considered empty: the popular
     * words check must be enabled and neither sensitive nor personal data
     * may have been found.
     *
     * @param r the scan result to check
     * @return {@code true} if the result is considered empty
     */
    public boolean isEmptyResult(final FileScanResult r) {
        if (!popularWordsEnabled) {
            return false;
        }

        // A null hit list leaves the result counted as non-empty. With an empty hit list, the
        // result is empty only when there is no personal search or it counted zero words.
        if( r.getSensitiveDataSearch().getHits() != null ) {
            if( !r.getSensitiveDataSearch().getHits().isEmpty() ) {
                return false;
            }

            return r.getPersonalSearch() == null || r.getPersonalSearch().getWordCount() <= 0;
        }

        return false;
    }

    private void checkPopularWords(final List<WordToken> wordTokens) {
        // Needs both the popular-words list in the global dictionary and the flag set; words are
        // lower-cased with the ROOT locale before lookup, so only lower-case list entries can
        // match.
        if( Settings.INSTANCE.getWordDictionary().getImportantWords().containsKey(ImportantWords.POPULAR_WORDS) && popularWordsEnabled ) {
            int match = 0;

            for( WordToken c : wordTokens ) {
                String word = c.getText();

                if( Settings.INSTANCE.getWordDictionary().getImportantWords().get(ImportantWords.POPULAR_WORDS).contains(word.toLowerCase(Locale.ROOT)) ) {
                    ++match;

                    // The fourth match in one token list switches the flag off and stops the loop;
                    // with three or fewer matches the flag stays as it was.
                    if( match >= 4 ) {

                        setPopularWordsEnabled(false);

                        return;
                    }
                }
            }
        }
    }

    protected static Charset detectCharset(PushbackInputStream inputStream) {
        // A null stream yields the platform default charset, whereas the read and unread failures
        // below yield UTF-8.
        if (inputStream == null) {
            return Charset.defaultCharset();
        }

        // Only one read of at most 4096 bytes is made, and detection uses whatever that single
        // read returns. The stream's pushback buffer must take back that many bytes, or unread
        // fails and UTF-8 is returned with those bytes already consumed.
        byte[] bytes = new byte[4096];
        UniversalDetector detector = new UniversalDetector(null);

        int read;
        try {
            read = inputStream.read(bytes);
        } catch (IOException e) {
            log.error("Read bytes failed", e);

            return StandardCharsets.UTF_8;
        }

        // Empty stream: nothing to detect or push back
        if (read < 0) {
            return StandardCharsets.UTF_8;
        }

        detector.handleData(bytes, 0, read);
        detector.dataEnd();

        String encoding = detector.getDetectedCharset();

        detector.reset();

        try {
            // Pushing the bytes back lets the caller read the stream from its start after
            // detection.
            inputStream.unread(bytes, 0, read);
        } catch (IOException e) {
            log.error("Unread bytes failed", e);

            return StandardCharsets.UTF_8;
        }

        // When the detector reaches no conclusion, UTF-8 is used.
        return encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
    }

    protected Set<Integer> recognizeTemplates(OcrDocument ocrWords, ScanSettings scanSettings) {
        try {
            // Any failure is logged with the file name and yields an empty immutable set, so
            // callers get no template IDs instead of an exception.
            return templateLibrary.forSettings(scanSettings).findTemplateIds(ocrWords);
        } catch (Exception e) {
            log.error("Template recognition failed on: " + ocrWords.getFileName() , e);
        }

        return Set.of();
    }

    @NotNull
    protected static OcrEngine createOcrEngine() {
        // Both factories go through configureTesseract, so OCR engines and plain Tesseract
        // instances get the same language, data path and segmentation mode.
        return configureTesseract(new OcrEngine());
    }

    @NotNull
    protected static ITesseract createTesseract() {
        return configureTesseract(new Tesseract());
    }

    @NotNull
    private static <T extends ITesseract> T configureTesseract(T tesseract) {
        // The configured language is lower-cased before matching, so "PL" and "en_GB" are
        // accepted; any other value throws IllegalArgumentException and no engine is built. "pl"
        // loads Polish plus English data from config/pl, and "en_gb" loads English data from
        // config/en_gb.
        switch (Settings.INSTANCE.getScannerSettings().getLanguage().toLowerCase()) {
            case "pl" -> {
                tesseract.setLanguage("pl+eng");
                tesseract.setDatapath("config/pl");
            }
            case "en_gb" -> {
                tesseract.setLanguage("eng");
                tesseract.setDatapath("config/en_gb");
            }
            default -> throw new IllegalArgumentException(
                    "Unsupported language: " + Settings.INSTANCE.getScannerSettings().getLanguage());
        }
        tesseract.setPageSegMode(12);
        return tesseract;
    }

    protected void applyTemplate(FileScanResult scanResult, OcrDocument ocrWords, ScanSettings scanSettings) {
        // The library is narrowed to the current settings once and used for both lookups, so the
        // document date and template pages come from the same template set.
        DocumentTemplateLibrary templates = templateLibrary.forSettings(scanSettings);
        scanResult.setDateOfBeginOfDocument(templates.findDocumentDate(ocrWords));
        scanResult.setDocumentTemplatePages(templates.findTemplatePages(ocrWords));
    }

    protected static void validateImage(BufferedImage img, String name) throws TooSmallImageException, TooBigImageException, ImageNotReadableException {
        if (img == null) {
            log.warn("Image rejected: unsupported or corrupted format ({})", name);
            throw new ImageNotReadableException("Unsupported or corrupted image: " + name);
        }

        int w = img.getWidth();
        int h = img.getHeight();

        // Bounds are inclusive: 200 and 4000 pixels on a side are accepted. The small check runs
        // first, so 150x5000 is rejected as too small; 199x3000 is too small and 4001x300 is too
        // big.
        if (w < 200 || h < 200) {
            log.warn("Image rejected: too small ({}x{}) (file: {})", w, h, name);
            throw new TooSmallImageException("Image too small (" + w + "x" + h + "): " + name);
        }
        if (w > 4000 || h > 4000) {
            log.warn("Image rejected: too big ({}x{}) (file: {})", w, h, name);
            throw new TooBigImageException("Image too big (" + w + "x" + h + "): " + name);
        }
    }
}
