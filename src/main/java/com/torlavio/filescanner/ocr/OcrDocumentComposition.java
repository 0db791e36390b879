package com.torlavio.filescanner.ocr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Состав файла: документы по отрезкам страниц и закрашиваемые области полей по страницам.
 */
@Getter
@Accessors(fluent = true)
public final class OcrDocumentComposition implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Пустой состав: ни документов, ни областей. */
    public static final OcrDocumentComposition EMPTY = new OcrDocumentComposition(List.of());

    /** Документы всего файла, по порядку. */
    private final List<OcrDocumentSegment> segments;

    /** Области полей: страница -> что на ней закрасить. */
    private final Map<Integer, List<OcrFieldRegion>> redactionRegions;

    public OcrDocumentComposition(List<OcrDocumentSegment> segments) {
        this(segments, Map.of());
    }

    public OcrDocumentComposition(List<OcrDocumentSegment> segments,
                                  Map<Integer, List<OcrFieldRegion>> redactionRegions) {
        // The list copy is immutable and rejects null segments.
        this.segments = List.copyOf(Objects.requireNonNull(segments, "Segments are null"));

        // Each page's list is copied first, so later changes to the caller's lists do not reach
        // this composition.
        Map<Integer, List<OcrFieldRegion>> copy = new LinkedHashMap<>();
        Objects.requireNonNull(redactionRegions, "Redaction regions are null")
                .forEach((page, regions) -> copy.put(page, List.copyOf(regions)));
        // Map.copyOf has no defined iteration order, so callers that need pages in order must sort
        // them, as allRegions does.
        this.redactionRegions = Map.copyOf(copy);
    }

    /**
     * Закрашиваемые поля на странице.
     */
    public List<OcrFieldRegion> regionsOnPage(int page) {
        // A page with nothing to redact gets an empty list, never null.
        return redactionRegions.getOrDefault(page, List.of());
    }

    /**
     * Все закрашиваемые поля файла плоским списком, по возрастанию страниц.
     */
    public List<OcrFieldRegion> allRegions() {
        List<OcrFieldRegion> all = new ArrayList<>();
        // Keys are sorted because the stored map keeps no order, so the result runs from the
        // lowest page up.
        redactionRegions.keySet().stream().sorted().forEach(page -> all.addAll(redactionRegions.get(page)));
        return all;
    }

    public boolean hasRedactions() {
        // True when at least one page key is present, even if that page's list is empty.
        return !redactionRegions.isEmpty();
    }

    /** Единственный документ в файле. */
    public boolean isSingleSegment() {
        return segments.size() == 1;
    }

    /**
     * Два и более документа в одном файле.
     */
    public boolean hasMultipleSegments() {
        return segments.size() > 1;
    }

    public int segmentCount() {
        return segments.size();
    }

    /**
     * Документ, которому принадлежит страница.
     */
    public Optional<OcrDocumentSegment> segmentOnPage(int page) {
        // Segments are not checked for overlap, so the first matching segment in list order wins.
        return segments.stream().filter(segment -> segment.containsPage(page)).findFirst();
    }

    /**
     * Вид документа, которому принадлежит страница.
     */
    public OcrDocumentType typeOnPage(int page) {
        // A page outside every segment resolves to UNKNOWN rather than an empty result.
        return segmentOnPage(page).map(OcrDocumentSegment::type).orElse(OcrDocumentType.UNKNOWN);
    }

    /**
     * Документы файла нужного вида — по короткому коду или полному.
     */
    public List<OcrDocumentSegment> segmentsOf(String key) {
        // A key matches either the short code or the full code. For example, "X" also returns
        // "X_A" segments, but "X_A" returns no plain "X" segments.
        return segments.stream()
                .filter(segment -> segment.code().equals(key) || segment.fullCode().equals(key))
                .toList();
    }

    /**
     * Полные коды распознанных видов в файле, по порядку появления.
     */
    public List<String> knownFullCodes() {
        return segments.stream().filter(OcrDocumentSegment::isKnown).map(OcrDocumentSegment::fullCode).distinct().toList();
    }

    /**
     * Короткие коды распознанных видов в файле, по порядку появления.
     */
    public List<String> knownCodes() {
        return segments.stream().filter(OcrDocumentSegment::isKnown).map(OcrDocumentSegment::code).distinct().toList();
    }

    /**
     * Основной вид файла: известный полный код с наибольшим числом страниц; если известных нет — неизвестный.
     */
    public OcrDocumentType dominantType() {
        // Page counts add up across segments that share a full code. For example, segments of 2
        // and 3 pages with code "A" give A=5.
        Map<String, Integer> pagesByFullCode = new LinkedHashMap<>();
        for (OcrDocumentSegment segment : segments) {
            if (segment.isKnown()) {
                pagesByFullCode.merge(segment.fullCode(), segment.pageCount(), Integer::sum);
            }
        }
        // When counts tie, max keeps the first entry it met, and the type returned is that of the
        // first segment with the winning full code.
        return pagesByFullCode.entrySet().stream()
                .max(Comparator.comparingInt(Map.Entry::getValue))
                .flatMap(entry -> segments.stream()
                        .filter(segment -> segment.fullCode().equals(entry.getKey()))
                        .findFirst())
                .map(OcrDocumentSegment::type)
                .orElse(OcrDocumentType.UNKNOWN);
    }

    @Override
    public String toString() {
        return segments.isEmpty() ? "empty" : segments.toString();
    }
}
