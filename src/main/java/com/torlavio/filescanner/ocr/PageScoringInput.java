package com.torlavio.filescanner.ocr;

import com.torlavio.filescanner.filescan.OcrWord;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

/**
 * The evidence extracted from one page: the match of every template of the model,
 * the anchor positions found on the page, the best form-slot layout and the fill counts.
 *
 * <p>Known fill keys: {@value #SLOT_INK}, {@value #SLOT_VALUES}, {@value #VALUE_ENTITIES}.
 */
@Getter
public final class PageScoringInput {

    public static final String VALUE_ENTITIES = "valueEntities";
    public static final String SLOT_INK = "slotInk";
    public static final String SLOT_VALUES = "slotValues";

    private final Map<String, TemplateMatch> matches;
    private final Map<String, Integer> fill;
    private final Map<String, double[]> positions;
    private final OcrFormSlots slots;

    /**
     * All three maps become immutable copies, so a null key or value in any of them throws here.
     */
    private PageScoringInput(Map<String, TemplateMatch> matches, Map<String, Integer> fill,
            Map<String, double[]> positions, OcrFormSlots slots) {
        this.matches = Map.copyOf(matches);
        this.fill = Map.copyOf(fill);
        this.positions = Map.copyOf(positions);
        this.slots = slots;
    }

    /**
     * Extracts from the given page only, or from all pages of the document when
     * {@code pageIndex < 0}.
     */
    public static PageScoringInput extract(OcrDocument document, int pageIndex, OcrTypeModel model) {
        return extract(document, pageIndex, model, null);
    }

    /**
     * @param entityCount number of value entities on the page, or {@code null} if not
     *     known; stored under {@value #VALUE_ENTITIES}
     */
    public static PageScoringInput extract(OcrDocument document, int pageIndex, OcrTypeModel model,
            Integer entityCount) {
        Objects.requireNonNull(document, "OCR document is null");
        Objects.requireNonNull(model, "OCR type model is null");
        // A negative index spans every page, so anchors, vocabulary and the layout below are
        // gathered across the whole document.
        List<Integer> pages = pageIndex < 0 ? document.pageNumbers() : List.of(pageIndex);

        // Anchor positions on the page, normalized to the page size (topmost occurrence).
        Map<String, double[]> positions = new LinkedHashMap<>();
        for (String anchor : model.getAnchorNames()) {
            // An anchor name listed twice is located only once, and the first lookup stands.
            if (positions.containsKey(anchor)) {
                continue;
            }
            double[] position = locateWord(document, pages, anchor);
            if (position != null) {
                positions.put(anchor, position);
            }
        }

        // Each OCR word yields one normalized token, which may itself contain spaces when the word
        // held separators.
        Set<String> vocabulary = new LinkedHashSet<>();
        for (Integer page : pages) {
            for (OcrWord word : document.wordsOnPage(page)) {
                String token = TextMatcher.normalize(word.getWord());
                if (!token.isEmpty()) {
                    vocabulary.add(token);
                }
            }
        }

        Map<String, TemplateMatch> matches = new LinkedHashMap<>();
        model.getTemplates().forEach((code, template) -> {
            CueSetStatistics cues = model.getCueSet(code);
            // Templates without a cue set get NO_CUES, so their match reports hasCues() as false.
            matches.put(code, TemplateMatch.match(template, positions,
                    cues == null ? TemplateMatch.NO_CUES : cues.countMatchedGroups(vocabulary)));
        });

        OcrFormSlots slots = bestLayout(document, pages, model);
        Map<String, Integer> fill = new LinkedHashMap<>();
        // Slot fill keys appear only for a non-empty layout with a non-negative ink count, and
        // then both are written together.
        if (slots != null && !slots.isEmpty()) {
            int ink = slots.inkCount();
            if (ink >= 0) {
                fill.put(SLOT_INK, ink);
                fill.put(SLOT_VALUES, slots.readableWords().size());
            }
        }
        // A null count leaves the key out rather than storing zero.
        if (entityCount != null) {
            fill.put(VALUE_ENTITIES, entityCount);
        }
        return new PageScoringInput(matches, fill, positions, slots);
    }

    /**
     * Normalized page position of the cue: the center of the TOPMOST word that fuzzily
     * equals it, or {@code null} if no word does.
     */
    private static double[] locateWord(OcrDocument document, List<Integer> pages, String cue) {
        // Width and height are read only once a hit is found, and then hold the size of the page
        // the winning word sits on.
        OcrWord bestWord = null;
        int bestWidth = 1;
        int bestHeight = 1;
        for (Integer page : pages) {
            List<OcrWord> words = document.wordsOnPage(page);
            OcrPageScale size = document.pageSize(page);
            int tolerance = TextMatcher.tolerance(cue);
            for (OcrWord word : words) {
                String token = TextMatcher.normalize(word.getWord());
                // Cues of three characters or fewer must match exactly; longer ones allow one or
                // two edits.
                boolean isHit = tolerance == 0
                        ? token.equals(cue)
                        : TextMatcher.withinDistance(token, cue, tolerance);
                // Strict less-than: on equal Y the earliest word in page order is kept.
                if (isHit && (bestWord == null || word.getY() < bestWord.getY())) {
                    bestWord = word;
                    bestWidth = size.width();
                    bestHeight = size.height();
                }
            }
        }
        if (bestWord == null) {
            return null;
        }
        // Box center divided by page size: x=100, w=50 on a 1000-pixel-wide page gives 0.125.
        return new double[] {
            (bestWord.getX() + bestWord.getW() / 2.0) / bestWidth,
            (bestWord.getY() + bestWord.getH() / 2.0) / bestHeight };
    }

    /** The layout carrying the most template anchors; the first one wins on a tie. */
    private static OcrFormSlots bestLayout(OcrDocument document, List<Integer> pages, OcrTypeModel model) {
        // With no pages the result is null, which extract treats like an empty layout.
        OcrFormSlots best = null;
        for (Integer page : pages) {
            OcrFormSlots slots = OcrFormSlots.fromDocument(document, page, model);
            if (best == null || slots.anchorCount() > best.anchorCount()) {
                best = slots;
            }
        }
        return best;
    }

    /** The match of one template against this page's anchors ({@code null} if unknown). */
    public TemplateMatch matchFor(String templateCode) {
        return matches.get(templateCode);
    }

    @Override
    public String toString() {
        return "OcrPageFeatures[matches=" + matches.values() + ", fill=" + fill + "]";
    }
}
