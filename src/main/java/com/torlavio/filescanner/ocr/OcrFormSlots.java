package com.torlavio.filescanner.ocr;

import com.torlavio.filescanner.filescan.OcrWord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

/**
 * The set of <em>slots</em> a scanned page offers.
 *
 * <ul>
 *   <li>A <b>slot</b> is a position on the form, identified by the printed anchor words a template
 *       lists as its slots.</li>
 *   <li>Each slot found on the page carries the words to the right of its anchor on its row.</li>
 *   <li><b>Form ink</b> is the set of those words that are not ignored form words.</li>
 * </ul>
 */
public final class OcrFormSlots {

    /** Below this a reading is too weak to transcribe. */
    public static final float MIN_CONFIDENCE = 70.0F;

    /** Fraction of the anchor height above the anchor's top still counted as its row. */
    private static final double ROW_ABOVE_FACTOR = 0.6;

    /** Reach of the anchor's row below its top, in anchor heights. */
    private static final double ROW_BELOW_FACTOR = 1.6;

    /** Height, in median anchor heights, from which a word counts as ink rather than readable print. */
    private static final double INK_HEIGHT_FACTOR = 1.8;

    /** Widest width/height ratio of a compact word. */
    private static final double MAX_ASPECT = 8.0;

    /* Slots in model order; each carries the words right of its anchor. */
    @Getter
    private final List<Anchor> anchors;
    private final Set<String> ignoredWords;
    @Getter
    private final boolean hasConfidence;

    private OcrFormSlots(List<Anchor> anchors, Set<String> ignoredWords, boolean hasConfidence) {
        // The copies make the slot model unchangeable after it is built.
        this.anchors = List.copyOf(anchors);
        this.ignoredWords = Set.copyOf(ignoredWords);
        this.hasConfidence = hasConfidence;
    }


    /**
     * Builds the slot model for one page.
     */
    public static OcrFormSlots fromDocument(OcrDocument document, int page, OcrTypeModel model) {
        Objects.requireNonNull(document, "OCR document is null");
        Objects.requireNonNull(model, "OCR type model is null");

        final List<OcrWord> words = document.wordsOnPage(page);
        // One word with a confidence marks the whole page as having confidences; inkCount then
        // counts even when other words lack them.
        final boolean confidenceSource = words.stream().anyMatch(OcrWord::hasConfidence);
        final List<Anchor> found = new ArrayList<>();
        for (final String label : model.getSlots()) {
            // A slot label missing from the page is skipped, so anchors can be fewer than the
            // model's slots.
            final OcrWord a = findAnchor(words, label);
            if (a == null) {
                continue;
            }
            /*
             * Everything printed right of the anchor on its own row.
             */
            found.add(new Anchor(label, a, wordsRightOf(words, a)));
        }
        return new OcrFormSlots(found, model.getFormWords(), confidenceSource);
    }


    public int anchorCount() {
        return anchors.size();
    }

    public boolean isEmpty() {
        return anchors.isEmpty();
    }


    /**
     * Number of distinct normalised ink words next to the anchors, or -1 when the page carries no
     * confidence values.
     */
    public int inkCount() {
        if (!hasConfidence) {
            return -1;
        }
        // With no anchors the median is 0, so the threshold is 0 and every non-ignored, compact
        // word counts as ink.
        final double threshold = medianPrintHeight() * INK_HEIGHT_FACTOR;
        final Set<String> ink = new LinkedHashSet<>();
        for (final Anchor anchor : anchors) {
            for (final OcrWord word : anchor.candidates()) {
                if (isInk(word, threshold)) {
                    // Normalised words are counted as a set, so the same ink read beside two
                    // anchors counts once.
                    ink.add(TextMatcher.normalize(word.getWord()));
                }
            }
        }
        return ink.size();
    }

    /** True when the word is non-empty, not ignored, not repetitive and compact at the given height threshold. */
    boolean isInk(OcrWord word, double heightThreshold) {
        final String text = TextMatcher.normalize(word.getWord());
        // Ignored form text is filtered before the shape tests, so printed words never count as
        // ink.
        if (!text.isEmpty() && !isIgnored(text)) {
            return !isRepetitive(text) && isCompactWord(word, heightThreshold);
        }
        return false;
    }

    /**
     * Readable words next to the anchors: at least three letters, not ignored, with a vowel, below
     * the ink height and, where a confidence is known, confident enough.
     */
    public List<OcrWord> readableWords() {
        final double handwritingFloor = medianPrintHeight() * INK_HEIGHT_FACTOR;
        final List<OcrWord> readable = new ArrayList<>();
        for (final Anchor anchor : anchors) {
            for (final OcrWord word : anchor.candidates()) {
                final String text = TextMatcher.normalize(word.getWord());
                if (text.length() >= 3 && !isIgnored(text)
                    && hasVowel(text)
                    && (handwritingFloor <= 0 || word.getH() < handwritingFloor)
                    && (!word.hasConfidence() || !(word.getConfidence() < MIN_CONFIDENCE))) {
                    readable.add(word);
                }
            }
        }
        return readable;
    }

    /**
     * Ignorable means equal to an ignored word, a fuzzy match of an ignored word of four or more
     * letters, or a read of three or more letters cut from the start or end of an ignored word of
     * five or more letters (or containing such a word).
     */
    private boolean isIgnored(String text) {
        if (ignoredWords.contains(text)) {
            return true;
        }
        for (final String ignored : ignoredWords) {
            // Fuzzy matching is limited to ignored words of four or more letters, so short form
            // words only match exactly.
            if (ignored.length() >= 4 && TextMatcher.withinDistance(text, ignored, TextMatcher.tolerance(ignored))) {
                return true;
            }
        }
		// Only ignored words of five or more letters act as stems, and only for reads of three or
		// more letters. For example, a read of "ation" can match the end of a longer ignored word.
		final List<String> stems = ignoredWords.stream().filter(w -> w.length() >= 5 && text.length() >= 3).toList();
		for (final String ignored : stems) {
			if (ignored.startsWith(text) || ignored.endsWith(text) || text.contains(ignored)) {
				return true;
			}
		}
        return false;
    }

    /** Median height of the anchor words; 0 when there are none. */
    private double medianPrintHeight() {
        final List<Integer> heights = new ArrayList<>();
        for (final Anchor anchor : anchors) {
            heights.add(anchor.anchorWord().getH());
        }
        if (heights.isEmpty()) {
            return 0;
        }
        java.util.Collections.sort(heights);
        // This is the upper median for an even count.
        return heights.get(heights.size() / 2);
    }

    /**
     * True iff the word is at least the height threshold tall and no wider than
     * {@link #MAX_ASPECT} of its heights.
     */
    static boolean isCompactWord(final OcrWord word, final double heightThreshold) {
        // Words below the threshold count as print, not ink; with a median anchor height of 20,
        // only words 36 or more tall count.
        if (word.getH() < heightThreshold) {
            return false;
        }
        // With a height of 40, widths up to 320 still count as compact; wider strokes such as
        // underlines are rejected.
        return word.getW() <= word.getH() * MAX_ASPECT;
    }

    /** True when a word of at least 3 characters has few distinct characters. */
    static boolean isRepetitive(String word) {
        if (word.length() < 3) {
            return false;
        }
        final Set<Character> distinct = new java.util.LinkedHashSet<>();
		for (final char c : word.toCharArray()) {
			distinct.add(c);
		}
		// For example, "aaab" has 2 distinct characters against a limit of max(2, 1) = 2, so it is
		// repetitive; "llama" has 3 distinct characters, so it is not.
		return distinct.size() <= Math.max(2, word.length() / 4);
    }

    /**
     * True iff the word contains a lowercase vowel.
     */
    private static boolean hasVowel(String word) {
        return word.chars().anyMatch(c -> "aeiouy".indexOf(c) >= 0);
    }

    /** Exact matches are preferred; otherwise a fuzzy match is taken. */
    private static OcrWord findAnchor(List<OcrWord> words, String label) {
        final OcrWord exact = findWord(words, label, 0);
        // An exact match anywhere on the page beats a fuzzy match higher up.
        return exact != null ? exact : findWord(words, label, TextMatcher.tolerance(label));
    }

    private static OcrWord findWord(List<OcrWord> words, String label, int fuzzy) {
		OcrWord best = null;
		for (final OcrWord word : words) {
			final String token = TextMatcher.normalize(word.getWord());
            final boolean match = fuzzy == 0
                                  ? token.equals(label)
                                  : TextMatcher.withinDistance(token, label, fuzzy);
			if (match && (best == null || word.getY() < best.getY())) {
				best = word; // topmost occurrence
			}
		}
        return best;
    }

    private static List<OcrWord> wordsRightOf(List<OcrWord> words, OcrWord label) {
        final double top = label.getY() - label.getH() * ROW_ABOVE_FACTOR;
        final double bottom = label.getY() + label.getH() * ROW_BELOW_FACTOR;
        final int right = label.getX() + label.getW();
        final List<OcrWord> row = new ArrayList<>();
		for (final OcrWord word : words) {
			if (word == label) {
				continue;
			}

			final double centreY = word.getY() + word.getH() / 2.0;
			final double centreX = word.getX() + word.getW() / 2.0;
			// Only a word's centre decides; a word whose centre is right of the anchor's end is
			// included even if it overlaps the anchor.
			if (centreY >= top && centreY <= bottom && centreX > right) {
				row.add(word);
			}
		}

        row.sort(Comparator.comparingInt(OcrWord::getX));
        return row;
    }

    /** A slot found on the page: its label, the anchor word found, and the words right of it. */
    public record Anchor(String label, OcrWord anchorWord, List<OcrWord> candidates) {
    }


    @Override
    public String toString() {
        return String.format(Locale.ROOT, "OcrFormSlots[anchors=%d, ink=%d, readable=%d]",
                             anchorCount(), inkCount(), readableWords().size());
    }
}
