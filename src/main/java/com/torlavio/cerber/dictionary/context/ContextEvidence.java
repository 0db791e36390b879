package com.torlavio.cerber.dictionary.context;

import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.List;
import java.util.Set;

/**
 * How sure the dictionary is about one candidate token, in each of the states a hypothesis may take.
 * <p>
 * Every state gets at least a small floor, so that no single state is ruled out by the dictionary alone. The floor is
 * deliberately low, so that a dictionary hit still stands out against the states it does not support.
 */
public final class ContextEvidence {

    /** What an impossible state is worth where a value is required at all. */
    private static final double FLOOR = 0.01;

    /**
     * Static helpers only; not instantiated.
     */
    private ContextEvidence() {
    }

    /**
     * Observe the context nodes the model has: one per offset, the markers seen in each zone, and the token's shape.
     */
    public static void observe(ContextModelView graph, ContextFeatures features, int[] offsets,
                               List<MarkerZone> zones) {
        // Observations are matched to offsets by position, so both arrays must have the same
        // length and order.
        Observation[] observations = features.observations();
        for (int i = 0; i < offsets.length; i++) {
            String nodeId = ContextNodeIds.observationNodeId(offsets[i]);
            if (graph.has(nodeId)) {
                // Nodes absent from the model are skipped, so one feature vector serves models
                // with different node sets.
                graph.observe(nodeId, stateFor(graph, nodeId, observations[i]));
            }
        }
        boolean[][] markers = features.markers();
        for (int i = 0; i < MarkerClass.REAL_CLASSES.length; i++) {
            for (int zone = 0; zone < zones.size(); zone++) {
                if (!markers[i][zone]) {
                    continue;
                }
                String nodeId = ContextNodeIds.markerNodeId(MarkerClass.REAL_CLASSES[i], zones.get(zone));
                if (graph.has(nodeId)) {
                    // Marker nodes are binary; observe the state that means the marker was seen.
                    graph.observe(nodeId, trueStateOf(graph, nodeId));
                }
            }
        }
        if (graph.has("SHAPE")) {
            graph.observe("SHAPE", features.shape().name());
        }
    }

    /**
     * Falls back to OTHER; a node with neither state is a model error and throws.
     */
    private static String stateFor(ContextModelView graph, String nodeId, Observation observation) {
        List<String> states = graph.statesOf(nodeId);
        if (states.contains(observation.name())) {
            return observation.name();
        }
        // A node without a state for this observation takes it as OTHER.
        if (states.contains(Observation.OTHER.name())) {
            return Observation.OTHER.name();
        }
        throw new IllegalStateException(
                "Node " + nodeId + " carries neither " + observation + " nor OTHER; its states are " + states);
    }

    private static String trueStateOf(ContextModelView graph, String nodeId) {
        for (String state : graph.statesOf(nodeId)) {
            if (state.equalsIgnoreCase("true") || state.equalsIgnoreCase("present") || state.equalsIgnoreCase("yes")) {
                return state;
            }
        }
        // With no state named true, present or yes, the first state is taken as the seen state.
        return graph.statesOf(nodeId).get(0);
    }

    /**
     * The likelihood of the token being each of the given states, or null when the dictionary knows nothing about it.
     * <p>
     * Null is not "all states equal" and it is not "all states zero". It is "the dictionary cannot help".
     *
     * @param monthWords
     *            the tokens that mark a date
     */
    public static double[] likelihood(WordDictionary dictionary, Set<String> monthWords, String lower,
                                      List<WordType> states) {
        DictionaryEntry entry = lookup(dictionary, lower);
        boolean isMonth = monthWords.contains(lower);
        if (entry == null && !isMonth) {
            return null;
        }

        double[] likelihood = new double[states.size()];
        double explained = 0.0;
        for (int i = 0; i < states.size(); i++) {
            double score = support(entry, isMonth, states.get(i));
            // Each state gets at least FLOOR, but only the raw scores count toward explained, so
            // floors alone never make a result non-null.
            likelihood[i] = Math.max(score, FLOOR);
            explained += score;
        }
        // The dictionary has heard of the word but supports none of these states, so it cannot help either.
        return explained <= 0.0 ? null : likelihood;
    }

    private static double support(DictionaryEntry entry, boolean isMonth, WordType state) {
        // A month word supports DATE_WORD fully, independent of any dictionary entry.
        if (state == WordType.DATE_WORD) {
            return isMonth ? 1.0 : 0.0;
        }
        if (entry == null) {
            return 0.0;
        }
        return switch (state) {
            case FIRST_NAME -> score(entry, DictionaryEntry.ScoreType.FIRST_NAME);
            // A famous last name counts as a last name.
            case LAST_NAME -> Math.max(score(entry, DictionaryEntry.ScoreType.LAST_NAME),
                    score(entry, DictionaryEntry.ScoreType.FAMOUS_LAST_NAME));
            case STREET -> score(entry, DictionaryEntry.ScoreType.STREET);
            case CITY -> score(entry, DictionaryEntry.ScoreType.CITY);
            case REGION -> Math.max(score(entry, DictionaryEntry.ScoreType.REGION),
                    score(entry, DictionaryEntry.ScoreType.COUNTY));
            case OTHER -> score(entry, DictionaryEntry.ScoreType.WORD);
            default -> 0.0;
        };
    }

    private static double score(DictionaryEntry entry, DictionaryEntry.ScoreType type) {
        return entry.checkType(type) ? entry.getScore(type) : 0.0;
    }

    private static DictionaryEntry lookup(WordDictionary dictionary, String lower) {
        // Null, blank and single-character tokens are never looked up.
        if (lower == null || lower.isBlank() || lower.length() < 2) {
            return null;
        }
        try {
            return dictionary.getEntry(lower);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The month words, or an empty set when the dictionary has none. */
    public static Set<String> monthWords(WordDictionary dictionary) {
        Set<String> months = dictionary.getImportantWords().get(ImportantWords.WORDS_OF_MONTH);
        return months == null ? Set.of() : months;
    }
}
