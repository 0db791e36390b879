/*
 * Built only through load, which returns null rather than throwing when the model file is absent
 * or fails to load, so callers must check for null before annotating. annotate gathers evidence
 * about one word: its own flags, marker types of the word just before it, and the best categories
 * of up to nine words on each side. It then asks the model for a posterior and writes first-name
 * and last-name scores back onto that same word. Each observation is made only where the model has
 * both the node and the state, so a model with fewer nodes still scores.
 */
package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;

import com.torlavio.ai.bnmodels.context.NameNodeVocabulary;
import com.torlavio.ai.bnmodels.context.TypedContextModel;
import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.ModelPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * The name model (a {@link TypedContextModel#NAME_STAR} network) reading a first or last name
 * candidate in its context: the marker words before it, its capitalisation and the categories of
 * its neighbours. Its posterior becomes the word's first-name and last-name scores.
 */
@Slf4j
public final class NameContextClassifier {

    /**
     * State names for the boolean nodes; a node whose states lack the needed one is left
     * unobserved.
     */
    private static final String TRUE = "TRUE";
    private static final String FALSE = "FALSE";
    /**
     * Neighbours are observed at offsets 1 to 9 on each side; the loop ends sooner once both
     * directions run out of words.
     */
    private static final int MAX_OFFSET = 9;

    private final TypedContextModel model;
    private final WordDictionary dictionary;

    private NameContextClassifier(TypedContextModel model, WordDictionary dictionary) {
        this.model = model;
        this.dictionary = dictionary;
    }

    /**
     * The classifier, or null when no model file is there or it does not load.
     */
    public static NameContextClassifier load(Path path, WordDictionary dictionary) {
        // The dictionary is required even when no model exists, so a null dictionary fails here
        // before the path is looked at.
        Objects.requireNonNull(dictionary, "Dictionary is null");
        if (path == null || !Files.exists(path)) {
            log.info("No name model at {}; names are scanned on the dictionary alone", path);
            return null;
        }
        // Any failure while loading, including one from resolving the model key, is logged and
        // turned into null.
        try {
            return new NameContextClassifier(
                    TypedContextModel.load(path, ModelPaths.resolveModelKey(), TypedContextModel.NAME_STAR), dictionary);
        } catch (Exception e) {
            log.error("Failed to load name model from {}: {}", path, e.getMessage());
            return null;
        }
    }

    public void annotate(ScoredWord word) {
        TypedContextModel.EvidenceBuilder evidence = model.evidence();
        observe(evidence, NameNodeVocabulary.IS_CAPITALIZED, word.isFlagged());
        // The word counts as a marker word when it is a first-name or a last-name marker; address
        // markers are tested only on the preceding word.
        observe(evidence, NameNodeVocabulary.IS_MARKER_WORD, isMarker(word, MarkerType.NAME_FIRSTNAME)
                || isMarker(word, MarkerType.NAME_LASTNAME));
        ScoredWord previous = word.getPrev();
        // Only the word directly before is tested for markers; words further back reach the model
        // only through their best category.
        observe(evidence, NameNodeVocabulary.MARKER_FIRSTNAME, previous != null && isMarker(previous, MarkerType.NAME_FIRSTNAME));
        observe(evidence, NameNodeVocabulary.MARKER_LASTNAME, previous != null && isMarker(previous, MarkerType.NAME_LASTNAME));
        observe(evidence, NameNodeVocabulary.MARKER_ADDRESS, previous != null && isMarker(previous, MarkerType.ADDRESS));
        ScoredWord before = previous;
        ScoredWord after = word.getNext();
        // before and after advance together. A side that has run out stays null and
        // observeNeighbour skips it, so the first word of a text still gets its following
        // neighbours. At offset 3, the nodes for -3 and +3 receive the third word back and the
        // third word ahead.
        for (int offset = 1; offset <= MAX_OFFSET && (before != null || after != null); offset++) {
            observeNeighbour(evidence, NameNodeVocabulary.neighbourNode(-offset), before);
            observeNeighbour(evidence, NameNodeVocabulary.neighbourNode(offset), after);
            before = before == null ? null : before.getPrev();
            after = after == null ? null : after.getNext();
        }
        TypedContextModel.Result result = model.score(evidence.build());
        // A score is written only for a category the model has among its target states; otherwise
        // that score is not touched here.
        if (model.targetStates().contains(WordCategory.FIRST_NAME.name())) {
            word.setScore(WordCategory.FIRST_NAME, result.posteriorOf(WordCategory.FIRST_NAME.name()));
        }
        if (model.targetStates().contains(WordCategory.LAST_NAME.name())) {
            word.setScore(WordCategory.LAST_NAME, result.posteriorOf(WordCategory.LAST_NAME.name()));
        }
    }

    private boolean isMarker(ScoredWord word, MarkerType type) {
        return word.getWord() != null && dictionary.getMarkers() != null
                && dictionary.getMarkers().isMarker(type, word.getWord().toLowerCase(Locale.ROOT));
    }

    private void observe(TypedContextModel.EvidenceBuilder evidence, String node, boolean value) {
        // Checking the node and its states first keeps an unknown node or state out of the
        // evidence.
        if (evidence.has(node) && evidence.statesOf(node).contains(value ? TRUE : FALSE)) {
            evidence.observe(node, value ? TRUE : FALSE);
        }
    }

    /**
     * A neighbour is observed as its best category, where the model knows that state.
     */
    private void observeNeighbour(TypedContextModel.EvidenceBuilder evidence, String node, ScoredWord neighbour) {
        // A neighbour with no best category adds no evidence.
        if (neighbour == null || !evidence.has(node) || neighbour.getBestCategory() == null) {
            return;
        }
        String state = neighbour.getBestCategory().name();
        if (evidence.statesOf(node).contains(state)) {
            evidence.observe(node, state);
        }
    }
}
