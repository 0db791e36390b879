package com.torlavio.filescanner.ocr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Decides what OCR says a file is and where each of its pages begins.
 *
 * <p>The detector turns the {@link OcrTypeModel}'s scores into answers a template step can
 * act on: a type code for a whole file ({@link #detectType}), a verdict on a single page
 * ({@link #detectPage}), and a file divided into typed segments
 * ({@link #composeDocument}).
 *
 * <p>A page whose best template does not reach {@link #confidenceFloor}, or stands within
 * {@link #marginFloor} of the next, is left unread rather than given a name.
 */
@Slf4j
public class DocumentTypeDetector {

    public static final String pages = "pages";
    public static final String runnerUp = "runnerUp";
    public static final String runnerUpConfidence = "runnerUpConfidence";
    public static final String anchors = "anchors";
    public static final String slotInk = "slotInk";
    public static final String template = "template";
    public static final String residual = "residual";
    public static final String valueEntities = "valueEntities";
    public static final double confidenceFloor = 0.5;
    public static final double marginFloor = 0.05;
    public static final double fillThreshold = 0.9;
    public static final String fillConfidence = "fillConfidence";

    @Getter
    private final OcrTypeModel typeModel;

    public DocumentTypeDetector(OcrTypeModel model) {
        typeModel = Objects.requireNonNull(model, "OCR type model is null");
    }

    /**
     * Classifies a page alone, on the page's own words.
     *
     * @param document the file's OCR reading
     * @param page the page number to classify
     * @return the page's template verdict, or empty when the page could not be scored
     */
    public Optional<DocumentTemplatePage> detectPage(OcrDocument document, int page) {
        return pageCandidate(document, page).map(TemplateAnchor::page);
    }

    /**
     * Scores a page and judges its best template.
     */
    Optional<TemplateAnchor> pageCandidate(OcrDocument document, int page) {
        Objects.requireNonNull(document, "OCR document is null");
        if (page < 0)
            throw new IllegalArgumentException("Page is negative: " + page);
        return scoreTypes(document, page, null)
                .flatMap(scores -> scores.topCandidate()
                        .map(top -> classifyPage(document, page, scores, top.getValue())));
    }

    private TemplateAnchor classifyPage(OcrDocument document, int page, TypeScores scores, double top) {
        // Checked first against the model's own threshold; the detector floors are checked next
        // through weakReason.
        if (top < typeModel.getThreshold())
            return rejectedPage(top, null);
        var weak = scores.weakReason();
        if (weak.isPresent())
            return rejectedPage(top, weak.get());
        var type = typeFromScores(scores);
        var templateName = typeModel.templateOf(type.code());
        // The recognised class is not a printed form of this template, so the page has
        // nothing to be located against.
        if (templateName == null) {
            log.warn("Page {} of {} was recognised as {}, which no printed form of template {} holds",
                    page, document.getFileName(), type.code(), typeModel.getCode());
            return rejectedPage(top, "it was read as " + type.code() + ", which none of its printed forms holds");
        }
        // A printed form with no declared fields has nothing to locate.
        if (typeModel.getRedactions(templateName).isEmpty())
            return rejectedPage(top, "its printed form " + templateName + " declares no fields");
        return TemplateAnchor.of(buildTemplatePage(document, page, templateName, top),
                typeModel.getThreshold());
    }

    private DocumentTemplatePage buildTemplatePage(OcrDocument document, int page, String templateName,
            double confidence) {
        var regions = FieldRegionLocator.locate(document, page, typeModel, templateName);
        return new DocumentTemplatePage(page, typeModel.getCode(), confidence, regions,
                FieldRegionLocator.missingFieldNames(regions, typeModel, templateName));
    }

    private TemplateAnchor rejectedPage(double confidence, String reason) {
        return TemplateAnchor.of(typeModel.getCode(), confidence, typeModel.getThreshold(), reason);
    }

    /**
     * Detects the document type of the whole file as one document. Thin wrapper over
     * {@link #detectTypeOnPage(OcrDocument, int, Integer)} with no page scope.
     *
     * @param document the file's OCR reading
     * @return the most probable type, or {@link OcrDocumentType#UNKNOWN} when nothing stands
     */
    public OcrDocumentType detectType(OcrDocument document) {
        // A page index of -1 scores the whole file as one document.
        return detectTypeOnPage(document, -1, null);
    }

    /**
     * Detects the document type for a single page of the file.
     *
     * @param document the file's OCR reading
     * @param pageIndex the page to classify
     * @return the most probable type, or {@link OcrDocumentType#UNKNOWN} when nothing stands
     */
    public OcrDocumentType detectPageType(OcrDocument document, int pageIndex) {
        return detectTypeOnPage(document, pageIndex, null);
    }

    /**
     * Detects the document type, optionally restricted to a page.
     *
     * @param document the file's OCR reading
     * @param pageIndex the page to score, or {@code -1} for the whole file
     * @param pageId passed on to the scoring input
     * @return the most probable type, or {@link OcrDocumentType#UNKNOWN} when nothing stands
     */
    public OcrDocumentType detectTypeOnPage(OcrDocument document, int pageIndex, Integer pageId) {
        Objects.requireNonNull(document, "OCR document is null");
        return scoreTypes(document, pageIndex, pageId)
                .map(this::typeFromScores)
                .orElse(OcrDocumentType.UNKNOWN);
    }

    /**
     * The single scoring path: the detector's probabilities and the per-template aggregation
     * every public result is built on. Empty when the document has no words, the model is
     * incomplete, or the detector throws, which is logged.
     */
    private Optional<TypeScores> scoreTypes(OcrDocument document, int pageIndex, Integer pageId) {
        // An empty document or an incomplete model gives no scores, which callers turn into
        // UNKNOWN or an empty result instead of an error.
        if (document.isEmpty() || typeModel.isIncomplete())
            return Optional.empty();
        Map<String, Double> scores;
        PageScoringInput input;
        try {
            input = PageScoringInput.extract(document, pageIndex, typeModel, pageId);
            scores = typeModel.classProbabilities(input.getMatches(), input.getFill());
        } catch (Exception ex) {
            log.error("OCR type model failed on {}", document.getFileName(), ex);
            return Optional.empty();
        }
        // Several classes may map to the same template; their probabilities are summed per
        // template, classes of no template under UNKNOWN, and the templates ranked best
        // first, ties broken by name.
        var templateScores = new LinkedHashMap<String, Double>();
        for (var e : scores.entrySet()) {
            var t = typeModel.templateOf(e.getKey());
            // Classes with no template are pooled under UNKNOWN, so their combined weight can
            // outrank a real template and make the page weak.
            templateScores.merge(t != null ? t : "UNKNOWN",
                    e.getValue(), Double::sum);
        }
        var ranked = new ArrayList<>(templateScores.entrySet());
        // Ties are broken by name so the ranking does not depend on the map's iteration order.
        ranked.sort(Map.Entry.<String, Double>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        return Optional.of(new TypeScores(input, scores, ranked));
    }

    private OcrDocumentType typeFromScores(TypeScores s) {
        var input = s.input();
        var scores = s.scores();
        var ranked = s.ranked();
        if (s.weakReason().isPresent())
            return OcrDocumentType.UNKNOWN;
        // ranked is never empty here, because weakReason has already read its first entry without
        // a guard.
        var top = ranked.get(0);
        // The strongest class that belongs to the winning template.
        Map.Entry<String, Double> bestClass = null;
        for (var e : scores.entrySet()) {
            if (!top.getKey().equals(typeModel.templateOf(e.getKey())))
                continue;
            if (bestClass == null || e.getValue() > bestClass.getValue())
                bestClass = e;
        }
        if (bestClass == null)
            return OcrDocumentType.UNKNOWN;
        // The share of the template's summed score held by its strongest class; for example 0.6
        // out of 0.8 gives 0.75, below the 0.9 needed for a certain fill.
        var fillRatio = top.getValue() > 0 ? bestClass.getValue() / top.getValue() : 0.0;
        // The code of the winning template; the best class stands in when it has none.
        var type = typeModel.resolveCode(top.getKey());
        var winningScore = top.getValue();
        var fill = fillOf(typeModel.findClass(bestClass.getKey()), fillRatio);
        // All classes in confidence order, for naming the runner-up.
        var sorted = new ArrayList<>(scores.entrySet());
        sorted.sort(Map.Entry.<String, Double>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        var details = new LinkedHashMap<String, String>();
        if (sorted.size() > 1) {
            details.put(runnerUp, sorted.get(1).getKey());
            details.put(runnerUpConfidence, String.format("%.3f", sorted.get(1).getValue()));
        }
        details.put(fillConfidence, String.format("%.3f", fillRatio));
        var match = input.matchFor(top.getKey());
        if (match != null) {
            details.put(template, top.getKey() + " " + match.anchorCount() + "/"
                    + typeModel.getTemplates().get(top.getKey()).anchorCount());
            details.put(anchors, String.valueOf(match.anchorCount()));
            if (match.hasResidual())
                details.put(residual, String.format("%.4f", match.residual()));
        }
        // Count entries share the details map with the named keys above and overwrite any that use
        // the same name.
        input.getFill().forEach((key, count) -> details.put(key, String.valueOf(count)));
        return new OcrDocumentType(
                type != null ? type : bestClass.getKey(),
                winningScore,
                fill,
                evidenceOf(input),
                details);
    }

    private static OcrDocumentType.Fill fillOf(OcrTypeModel.ClassRule rule, double fillRatio) {
        if (rule == null || !rule.hasMarginal())
            return OcrDocumentType.Fill.NOT_APPLICABLE;
        return fillRatio >= fillThreshold
                ? OcrDocumentType.Fill.named(rule.marginalCode(), fillRatio)
                : OcrDocumentType.Fill.undetermined(rule.marginalCode(), fillRatio);
    }

    /**
     * The per-class scores, for one page.
     *
     * @param document the file's OCR reading
     * @param pageIndex the page to score
     * @return class code to probability
     */
    public Map<String, Double> pageScores(OcrDocument document, int pageIndex) {
        return scoreMap(document, pageIndex, null);
    }

    /**
     * The per-class scores for one page or a whole file &mdash; the same scoring
     * {@link #detectTypeOnPage} ranks from.
     *
     * @param document the file's OCR reading
     * @param pageIndex the page to score, or {@code -1} for the whole file
     * @param pageId passed on to the scoring input
     * @return class code to probability
     */
    public Map<String, Double> scoreMap(OcrDocument document, int pageIndex, Integer pageId) {
        // Unlike scoreTypes, failures here propagate to the caller and an empty document or
        // incomplete model is not screened out.
        var input = PageScoringInput.extract(document, pageIndex, typeModel, pageId);
        return typeModel.classProbabilities(input.getMatches(), input.getFill());
    }

    /**
     * The detector's scoring input for a page or a whole file.
     *
     * @param document the file's OCR reading
     * @param pageIndex the page to score, or {@code -1} for the whole file
     * @param pageId passed on to the scoring input
     * @return the same input detection scores a page from
     */
    public PageScoringInput scoringInput(OcrDocument document, int pageIndex, Integer pageId) {
        return PageScoringInput.extract(document, pageIndex, typeModel, pageId);
    }

    /**
     * Classifies every page by itself.
     *
     * @param document the file's OCR reading
     * @return a page-typing verdict for every page of the file, in page order
     */
    public List<OcrPageType> pageTypes(OcrDocument document) {
        Objects.requireNonNull(document, "OCR document is null");
        var out = new ArrayList<OcrPageType>();
        for (var pageIndex : document.pageNumbers()) {
            out.add(new OcrPageType(pageIndex, detectPageType(document, pageIndex)));
        }
        return List.copyOf(out);
    }

    /**
     * Joins adjacent pages of the same type into segments, and attaches to every recognised
     * segment the regions where its fields are printed on each of its pages.
     *
     * @param document the file's OCR reading
     * @return the composed document
     */
    public OcrDocumentComposition composeDocument(OcrDocument document) {
        Objects.requireNonNull(document, "OCR document is null");
        if (document.isEmpty())
            return OcrDocumentComposition.EMPTY;
        var segments = new ArrayList<OcrDocumentSegment>();
        var pages = new ArrayList<OcrPageType>();
        OcrDocumentType boundType = null;
        for (var page : pageTypes(document)) {
            // A recognised page starts a new segment unless it is of the type the current
            // segment is bound to; unrecognised pages join the segment before them.
            if (page.isKnown() && !pages.isEmpty()
                    && (boundType == null || !sameType(page.type(), boundType))) {
                segments.add(segmentOf(pages));
                pages = new ArrayList<>();
                boundType = null;
            }
            pages.add(page);
            // The segment is bound to its first recognised page; later pages of the same type join
            // without rebinding.
            if (page.isKnown() && boundType == null)
                boundType = page.type();
        }
        if (!pages.isEmpty())
            segments.add(segmentOf(pages));
        var composed = List.copyOf(segments);
        return new OcrDocumentComposition(composed, fieldRegions(document, composed));
    }

    /**
     * The regions where the fields of each recognised segment are printed, located once per
     * page.
     */
    private Map<Integer, List<OcrFieldRegion>> fieldRegions(OcrDocument document,
            List<OcrDocumentSegment> segments) {
        var byPage = new LinkedHashMap<Integer, List<OcrFieldRegion>>();
        for (var segment : segments) {
            if (!segment.isKnown())
                continue;
            var templateName = typeModel.templateOf(segment.code());
            if (templateName == null)
                continue;
            if (typeModel.getRedactions(templateName).isEmpty())
                continue;
            // Assumes the segment's pages are consecutive numbers; a gap in numbering is still
            // visited and simply finds no fields.
            for (int page = segment.firstPage(); page <= segment.lastPage(); page++) {
                try {
                    var found = FieldRegionLocator.locate(document, page, typeModel, templateName);
                    if (!found.isEmpty())
                        byPage.put(page, found);
                } catch (Exception ex) {
                    // a page it cannot locate fields on loses its regions, not the document
                    log.error("Field location failed on {} page {}", document.getFileName(), page, ex);
                }
            }
        }
        return byPage;
    }

    private boolean sameType(OcrDocumentType a, OcrDocumentType b) {
        if (!a.code().equals(b.code()))
            return false;
        // When both sides are certain which form they are, the forms must match too;
        // otherwise the code alone decides.
        if (a.fill().isNamed() && b.fill().isNamed())
            return a.fill().candidate().equals(b.fill().candidate());
        return true;
    }

    private OcrDocumentSegment segmentOf(List<OcrPageType> run) {
        var first = run.get(0).page();
        var last = run.get(run.size() - 1).page();
        // The segment takes its type from one of its recognised pages.
        var seed = run.stream()
                .filter(OcrPageType::isKnown)
                .max(Comparator
                        // A page certain of its form comes first,
                        .<OcrPageType> comparingInt(o -> o.type().fill().isNamed() ? 1 : 0)
                        // then the most confident one.
                        .thenComparingDouble(o -> o.type().confidence()))
                .orElse(null);
        if (seed == null)
            return new OcrDocumentSegment(first, last, OcrDocumentType.UNKNOWN, run);
        // Evidence from the pages of the same type, strongest first.
        var evidence = new ArrayList<OcrTypeEvidence>();
        for (var pageType : run) {
            if (pageType.isKnown() && sameType(pageType.type(), seed.type()))
                evidence.addAll(pageType.type().evidence());
        }
        evidence.sort(Comparator
                .comparingDouble(OcrTypeEvidence::weight).reversed()
                .thenComparingInt(OcrTypeEvidence::line));
        var details = new LinkedHashMap<String, String>(seed.type().details());
        // Counts the span of page numbers, not pages present in the run.
        details.put(pages, String.valueOf(last - first + 1));
        var type = new OcrDocumentType(
                seed.code(), seed.type().confidence(), seed.type().fill(),
                List.copyOf(evidence), details);
        return new OcrDocumentSegment(first, last, type, run);
    }

    private static List<OcrTypeEvidence> evidenceOf(PageScoringInput input) {
        var evidence = new ArrayList<OcrTypeEvidence>();
        for (var match : input.getMatches().values()) {
            for (var word : match.matched()) {
                // Every word of a template match carries that match's score, so all words of one
                // match rank equally in segment evidence.
                evidence.add(new OcrTypeEvidence(word, match.logOdds(), 0, -1));
            }
        }
        return evidence;
    }

    /**
     * The detector's scoring of one page or a whole file, together with the templates it
     * aggregates into, ranked best first.
     */
    private record TypeScores(PageScoringInput input, Map<String, Double> scores,
            List<Map.Entry<String, Double>> ranked) {

        /** The best template that is not UNKNOWN. */
        Optional<Map.Entry<String, Double>> topCandidate() {
            return ranked.stream().filter(r -> !"UNKNOWN".equals(r.getKey())).findFirst();
        }

        /**
         * Empty when the top template stands clearly; otherwise the reason it does not.
         */
        Optional<String> weakReason() {
            var top = ranked.get(0);
            if ("UNKNOWN".equals(top.getKey()))
                return Optional.of(top.getKey() + " at " + top.getValue() + " is at least as likely");
            // This floor applies to the summed template score and holds regardless of the model
            // threshold.
            if (top.getValue() < confidenceFloor)
                return Optional.of("it is below the engine's own " + confidenceFloor);
            if (ranked.size() > 1) {
                // A margin below 0.05 counts as a tie, for example 0.62 against 0.58.
                var margin = top.getValue() - ranked.get(1).getValue();
                if (margin < marginFloor) {
                    var next = ranked.get(1);
                    return Optional.of(next.getKey() + " at " + next.getValue()
                            + " is within " + marginFloor + " of it");
                }
            }
            return Optional.empty();
        }
    }
}
