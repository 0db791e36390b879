package com.torlavio.filescanner.ocr;

import com.torlavio.filescanner.filescan.OcrWord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * A document read by OCR: every word in the file, laid out by page, line, and position.
 *
 * <p>The document also carries a handful of cached derived views (text by page, line
 * groupings, a whole-document normalized form). These are all pure transformations of the
 * word list, computed lazily and memoized. Steps may attach their own state to the document
 * through {@link #withAttribute(String, Object)}.
 */
@Slf4j
public class OcrDocument {

    @Getter
    private final String fileName;
    @Getter
    private final List<OcrWord> words;
    @Getter
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    /**
     * How large each page image is, under the coordinate space of that image. Only sizes
     * that hold the words read on their page are kept.
     */
    private final Map<Integer, OcrPageScale> imageSizes;

    /**
     * The fields from here down are lazy caches filled on first use and never cleared; they stay
     * correct only because the word list is fixed at construction. They are not guarded for
     * concurrent first use.
     */
    private Map<Integer, List<OcrWord>> wordsByPage;
    private Map<Integer, List<List<OcrWord>>> linesByPage;
    private Map<Integer, String> textByPage;
    private Map<Integer, List<String>> lineTextsByPage;
    private Map<Integer, String> flatTextByPage;
    private String fullText;
    private String normalizedText;
    private Map<Integer, OcrWord> wordsByIndex;
    private Map<Integer, Integer> pageByLine;

    /**
     * Matches the separators inside a single OCR token: a space or a line break.
     */
    private static final Pattern wordBreak = Pattern.compile("[ ]|\\R");

    /**
     * Two words are read as being on the same line when their vertical centres lie within
     * this fraction of a typical word height of one another.
     */
    private static final double lineGapRatio = 0.4;

    public OcrDocument(String fileName, List<OcrWord> words) {
        this(fileName, words, Map.of());
    }

    public OcrDocument(String fileName, List<OcrWord> words, Map<Integer, OcrPageScale> imageSizes) {
        this.fileName = Objects.requireNonNull(fileName, "File name is null");
        // The list is copied once here, so later changes to the caller's list never reach the
        // document; every cached view below depends on this list never changing.
        this.words = List.copyOf(Objects.requireNonNull(words, "OCR words are null"));
        // Runs after words is assigned because validSizes measures the words of each page;
        // reordering these two lines would filter against a null list.
        this.imageSizes = validSizes(Objects.requireNonNull(imageSizes, "Image sizes are null"));
    }

    /**
     * How large a page image is, under the coordinate space of that image.
     */
    public Optional<OcrPageScale> imageSize(int page) {
        return Optional.ofNullable(imageSizes.get(page));
    }

    /**
     * The dimensions of the page, measured from the words on it rather than from the image
     * they were read from.
     */
    public OcrPageScale pageSize(int page) {
        return measure(wordsOnPage(page));
    }

    /**
     * The extent these words reach to the right and to the bottom, at least 1 in each
     * direction.
     */
    private static OcrPageScale measure(List<OcrWord> words) {
        // Starting at 1 keeps both dimensions positive even for a page with no words, so callers
        // can divide by them.
        int w = 1, h = 1;
        for (var word : words) {
            // The extent is the far edge of the furthest word, for example a word at x 100 with
            // width 40 gives at least 140.
            w = Math.max(w, word.getX() + word.getW());
            h = Math.max(h, word.getY() + word.getH());
        }
        return new OcrPageScale(w, h);
    }

    /**
     * Keeps only the sizes that hold this file's words. A size that does not is dropped,
     * and the page is measured by its words.
     */
    private Map<Integer, OcrPageScale> validSizes(Map<Integer, OcrPageScale> given) {
        var kept = new TreeMap<Integer, OcrPageScale>();
        given.forEach((page, size) -> {
            // A null page key cannot be measured, so it falls to the warning branch and is
            // dropped.
            var measured = page == null ? null
                    : measure(words.stream().filter(w -> w.getPage() == page).toList());
            // A size is kept only when it reaches at least as far as the words measured on its
            // page; a size given for a page with no words is checked against the minimal 1 by 1
            // extent.
            if (measured != null && size != null && size.fitsWithin(measured))
                kept.put(page, size);
            else
                log.warn("Image size {} given for page {} of {} does not hold the words read on it ({}); "
                        + "the page is measured by its words alone", size, page, fileName, measured);
        });
        return Collections.unmodifiableMap(kept);
    }

    /**
     * The pages present in the document, in ascending order.
     *
     * @return the distinct page numbers
     */
    public List<Integer> pageNumbers() {
        return new ArrayList<>(groupedWords().keySet());
    }

    /**
     * The number of pages present.
     *
     * @return the page count
     */
    public int pageCount() {
        return groupedWords().size();
    }

    /**
     * Whether OCR read nothing from the file.
     *
     * @return {@code true} when the word list is empty
     */
    public boolean isEmpty() {
        return words.isEmpty();
    }

    /**
     * The words on a single page.
     *
     * @param page the page number
     * @return the page's words, or an empty list when the page is absent or blank
     */
    public List<OcrWord> wordsOnPage(int page) {
        return groupedWords().getOrDefault(page, List.of());
    }

    /**
     * The words of a page grouped into lines, top to bottom, each line ordered left to right.
     *
     * @param page the page number
     * @return the page's lines, or an empty list when the page is absent
     */
    public List<List<OcrWord>> linesOnPage(int page) {
        return linesGrouped().getOrDefault(page, List.of());
    }

    /**
     * The plain text of each line of a page, words joined by spaces.
     *
     * @param page the page number
     * @return one entry per line
     */
    public List<String> lineTextsOnPage(int page) {
        return linesOnPage(page).stream().map(OcrDocument::joinedText).collect(Collectors.toList());
    }

    /**
     * The normalized text of a page's lines, in reading order.
     *
     * @param page the page number
     * @return one entry per line
     */
    public List<String> tokensOnPage(int page) {
        return tokensByPage().getOrDefault(page, List.of());
    }

    /**
     * The normalized text of a page as one flattened string, words separated by spaces.
     *
     * @param page the page number
     * @return the page's text, flattened
     */
    public String flatTextOnPage(int page) {
        return flatTextByPageMap().getOrDefault(page, "");
    }

    /**
     * The plain text of a page: words joined by spaces, lines joined by line breaks.
     *
     * @param page the page number
     * @return the page's text, or an empty string when the page is absent
     */
    public String textOnPage(int page) {
        return textByPageMap().getOrDefault(page, "");
    }

    /**
     * The plain text of the whole document: the text of each page, pages joined by line
     * breaks.
     *
     * @return the document's text
     */
    public String fullTextCache() {
        if (fullText == null) {
            fullText = textByPageMap().values().stream()
                    .collect(Collectors.joining("\n"));
        }
        return fullText;
    }

    /**
     * Which page each non-blank line of the document's text comes from, lines numbered from 1.
     */
    public Map<Integer, Integer> linePages() {
        if (pageByLine == null) {
            var map = new LinkedHashMap<Integer, Integer>();
            var line = 1;
            for (int page : pageNumbers()) {
                // The limit of -1 keeps trailing empty lines, and blank lines are skipped below,
                // so line numbers count only lines that carry text.
                for (var text : textOnPage(page).split("\n", -1)) {
                    if (!text.isBlank())
                        map.put(line++, page);
                }
            }
            pageByLine = Collections.unmodifiableMap(map);
        }
        return pageByLine;
    }

    /**
     * An index for each "word" in the full text.
     * This is a single space separated token that can be from 0
     * to N on each line of a file.
     */
    public Map<Integer, OcrWord> indexWords() {
        if (wordsByIndex == null) {
            var index = new LinkedHashMap<Integer, OcrWord>();
            var counter = 0;
            for (var page : pageNumbers())
                for (var line : linesOnPage(page)) {
                    var words = nonBlankWords(line);
                    // A line with no readable word still uses up one index, so indexes stay
                    // aligned with the line breaks of the full text.
                    if (words.isEmpty()) {
                        counter++;
                        continue;
                    }
                    for (var word : words) {
                        // The token is indexed once for every word it holds.
                        for (var n = 0; n <= countSeparators(word.getWord().trim()); n++)
                            index.put(counter++, word);
                    }
                }
            wordsByIndex = Collections.unmodifiableMap(index);
        }
        return wordsByIndex;
    }

    private static List<OcrWord> nonBlankWords(List<OcrWord> line) {
        return line.stream()
                .filter(w -> !w.getWord().trim().isEmpty())
                .collect(Collectors.toUnmodifiableList());
    }

    private static int countSeparators(String token) {
        return (int) wordBreak.matcher(token).results().count();
    }

    /**
     * The normalized form of {@link #fullTextCache()}.
     */
    public String normalizedTextCache() {
        if (normalizedText == null) {
            normalizedText = TextMatcher.normalize(fullTextCache());
        }
        return normalizedText;
    }

    /**
     * Returns a new document containing only the given pages' words, carrying the
     * source's attributes and the image sizes of those pages across.
     *
     * @param firstPage the first page to keep
     * @param lastPage the last page to keep, inclusive
     * @return a document of the surviving pages
     */
    public OcrDocument restrictToPages(int firstPage, int lastPage) {
        var filtered = new ArrayList<OcrWord>();
        for (var word : words) {
            if (word.getPage() < firstPage || word.getPage() > lastPage)
                continue;
            filtered.add(word);
        }
        // Carry the image sizes of the surviving pages rather than dropping them.
        var sizes = new TreeMap<Integer, OcrPageScale>(imageSizes);
        sizes.keySet().removeIf(p -> p < firstPage || p > lastPage);
        var restricted = new OcrDocument(fileName, filtered, sizes);
        // Attributes are copied shallowly: the new document gets its own map, but the values are
        // the same objects.
        restricted.getAttributes().putAll(attributes);
        return restricted;
    }

    /**
     * Returns a copy of this document containing only the words on the given page.
     *
     * @param page the page number to keep
     * @return a document with a single page of words, carrying a copy of this document's
     * attributes
     */
    public OcrDocument forPage(int page) {
        return restrictToPages(page, page);
    }

    /**
     * Attaches a named piece of derived state to this document.
     *
     * @param key the attribute name
     * @param value the attribute value
     * @return this document, for chaining
     */
    public OcrDocument withAttribute(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    private Map<Integer, List<OcrWord>> groupedWords() {
        if (wordsByPage == null) {
            var map = new TreeMap<Integer, List<OcrWord>>();
            for (var word : words) {
                // The TreeMap keeps pages in ascending order, which every per-page view and
                // pageNumbers rely on.
                map.computeIfAbsent(word.getPage(), p -> new ArrayList<>()).add(word);
            }
            map.replaceAll((p, ws) -> Collections.unmodifiableList(ws));
            wordsByPage = Collections.unmodifiableMap(map);
        }
        return wordsByPage;
    }

    private Map<Integer, List<List<OcrWord>>> linesGrouped() {
        if (linesByPage == null) {
            var map = new TreeMap<Integer, List<List<OcrWord>>>();
            groupedWords().forEach((page, ws) -> map.put(page, groupLines(ws)));
            linesByPage = Collections.unmodifiableMap(map);
        }
        return linesByPage;
    }

    private Map<Integer, List<String>> tokensByPage() {
        if (lineTextsByPage == null) {
            var map = new TreeMap<Integer, List<String>>();
            for (int page : pageNumbers()) {
                map.put(page, lineTextsOnPage(page).stream()
                        .map(TextMatcher::normalize)
                        .collect(Collectors.toUnmodifiableList()));
            }
            lineTextsByPage = Collections.unmodifiableMap(map);
        }
        return lineTextsByPage;
    }

    private Map<Integer, String> flatTextByPageMap() {
        if (flatTextByPage == null) {
            var map = new TreeMap<Integer, String>();
            tokensByPage()
                    .forEach((page, lines) -> map.put(page, String.join(" ", lines)));
            flatTextByPage = Collections.unmodifiableMap(map);
        }
        return flatTextByPage;
    }

    private Map<Integer, String> textByPageMap() {
        if (textByPage == null) {
            var map = new TreeMap<Integer, String>();
            linesGrouped().forEach((page, lines) -> {
                var text = lines.stream()
                        .map(OcrDocument::joinedText)
                        .collect(Collectors.joining("\n"));
                map.put(page, text);
            });
            textByPage = Collections.unmodifiableMap(map);
        }
        return textByPage;
    }

    private static List<List<OcrWord>> groupLines(List<OcrWord> pageWords) {
        // The tolerance comes from the median word height of this page, so line grouping adapts to
        // the print size; for example a median height of 30 gives round(0.4 * 30) = 12.
        var tolerance = lineTolerance(pageWords);
        var sorted = new ArrayList<>(pageWords);
        // Sorting by vertical centre first lets a single top-to-bottom pass split lines wherever
        // the gap grows; x only breaks ties.
        sorted.sort(Comparator.comparingInt(OcrDocument::centerY)
                .thenComparingInt(OcrWord::getX));

        var lines = new ArrayList<List<OcrWord>>();
        var current = new ArrayList<OcrWord>();
        var lastCenterY = 0;
        for (var word : sorted) {
            var center = centerY(word);
            // Each word is compared with the previous word's centre rather than the first word of
            // the line, so a gently sloping line stays in one group while centres creep downward.
            if (current.isEmpty() || center - lastCenterY <= tolerance) {
                current.add(word);
                lastCenterY = center;
            } else {
                lines.add(sortedByX(current));
                current = new ArrayList<>();
                current.add(word);
                lastCenterY = center;
            }
        }
        if (!current.isEmpty()) {
            lines.add(sortedByX(current));
        }
        return Collections.unmodifiableList(lines);
    }

    private static int lineTolerance(List<OcrWord> pageWords) {
        var heights = pageWords.stream()
                .mapToInt(OcrWord::getH)
                .sorted()
                .toArray();
        if (heights.length == 0) {
            return 1;
        }
        // For an even count this takes the upper of the two middle heights.
        var median = heights[heights.length / 2];
        // The floor of 1 keeps words whose centres differ by one pixel on the same line even when
        // heights are tiny or zero.
        return Math.max(1, (int) Math.round(lineGapRatio * median));
    }

    private static int centerY(OcrWord word) {
        // Integer division rounds the half height down, so a word at y 10 with height 5 has centre
        // 12.
        return word.getY() + word.getH() / 2;
    }

    private static List<OcrWord> sortedByX(List<OcrWord> line) {
        // Sorts the list it is given in place; groupLines passes a list it owns and drops
        // afterwards.
        line.sort(Comparator.comparingInt(OcrWord::getX));
        return Collections.unmodifiableList(line);
    }

    private static String joinedText(List<OcrWord> line) {
        return nonBlankWords(line).stream()
                .map(w -> w.getWord().trim())
                .collect(Collectors.joining(" "));
    }

}
