package com.torlavio.cerber.dictionary.context;

import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.DictionaryEntry.ScoreType;
import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.MarkerRepo;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Turns raw tokens into {@link ContextFeatures}.
 */
public class ContextFeatureExtractor {

    /**
     * The version of the {@link Observation} vocabulary produced here.
     */
    public static final String FEATURE_VOCABULARY_VERSION = "1.1.0";

    /**
     * A score at or below this is not evidence of being the thing.
     */
    private static final float OBS_MIN = 0.5f;

    /**
     * The street score from which a preceding word counts as a street cue.
     */
    private static final float STREET_CUE_MIN = 0.9f;

    /** The longest marker phrase looked up, in tokens. */
    private static final int MAX_MARKER_NGRAM = 4;

    /**
     * How many preceding tokens on the same line are searched for a street cue before a number counts as a house
     * number.
     */
    private static final int HOUSE_NUMBER_LOOKBACK = 3;

    /**
     * COUNTY and REGION both map to the REGION observation; types not listed never become an
     * observation.
     */
    private static final Map<ScoreType, Observation> OBS_MAP = new EnumMap<>(ScoreType.class);

    static {
        OBS_MAP.put(ScoreType.FIRST_NAME, Observation.FIRST_NAME);
        OBS_MAP.put(ScoreType.LAST_NAME, Observation.LAST_NAME);
        OBS_MAP.put(ScoreType.STREET, Observation.STREET);
        OBS_MAP.put(ScoreType.CITY, Observation.CITY);
        OBS_MAP.put(ScoreType.REGION, Observation.REGION);
        OBS_MAP.put(ScoreType.COUNTY, Observation.REGION);
        OBS_MAP.put(ScoreType.NATIONALITY, Observation.NATIONALITY);
    }

    private final WordDictionary dictionary;
    private final MarkerRepo markers;
    private final Set<String> monthWords;
    private final ContextPatterns patterns;

    public ContextFeatureExtractor(WordDictionary dictionary, ContextPatterns patterns) {
        this.dictionary = Objects.requireNonNull(dictionary, "dictionary is null");
        this.patterns = Objects.requireNonNull(patterns, "patterns are null");
        this.markers = dictionary.getMarkers();
        // A dictionary without month words gets an empty set, so month checks simply fail.
        Set<String> months = dictionary.getImportantWords().get(ImportantWords.WORDS_OF_MONTH);
        this.monthWords = months == null ? Set.of() : months;
    }

    /**
     * Everything worth knowing about a token, found once per document.
     * <p>
     * Detection is independent of the candidate, so recomputing it per candidate would multiply the work by the number
     * of candidates for no new information.
     */
    public ContextAnnotation[] annotate(List<? extends ContextToken> tokens) {
        Objects.requireNonNull(tokens, "tokens are null");
        MarkerClass[] markerClasses = markMarkers(tokens);

        ContextAnnotation[] annotations = new ContextAnnotation[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            annotations[i] = new ContextAnnotation(observation(tokens, i, markerClasses), markerClasses[i]);
        }
        return annotations;
    }

    /**
     * Features of one candidate, assembled from annotations the document already owns.
     */
    public static ContextFeatures featuresAt(ContextAnnotation[] annotations, List<? extends ContextToken> tokens,
                                             int index, int[] offsets, List<MarkerZone> zones) {
        Objects.requireNonNull(annotations, "annotations are null");
        Objects.requireNonNull(tokens, "tokens are null");
        Objects.requireNonNull(offsets, "offsets are null");
        Objects.requireNonNull(zones, "zones are null");

        if (annotations.length != tokens.size()) {
            throw new IllegalArgumentException("annotations (" + annotations.length
                    + ") do not match tokens (" + tokens.size() + ")");
        }
        if (index < 0 || index >= annotations.length) {
            throw new IndexOutOfBoundsException("index " + index + " outside document");
        }

        Observation[] observations = new Observation[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            // Offset 0 would observe the candidate itself, so it is rejected.
            if (offsets[i] == 0) {
                throw new IllegalArgumentException("Offset 0 is the candidate itself, not context");
            }
            int position = index + offsets[i];
            // Offsets past either end of the document observe BOUNDARY rather than failing.
            observations[i] = position < 0 || position >= annotations.length
                    ? Observation.BOUNDARY
                    : annotations[position].observation();
        }

        boolean[][] present = new boolean[MarkerClass.REAL_CLASSES.length][zones.size()];
        for (int zone = 0; zone < zones.size(); zone++) {
            MarkerZone span = zones.get(zone);
            // Zone bounds are inclusive offsets from the candidate; positions outside the document
            // are skipped.
            for (int offset = span.from(); offset <= span.to(); offset++) {
                int position = index + offset;
                if (position < 0 || position >= annotations.length) {
                    continue;
                }
                MarkerClass seen = annotations[position].markerClass();
                if (seen == MarkerClass.NONE) {
                    continue;
                }
                // Row i of the result follows the order of REAL_CLASSES, not the enum ordinal.
                for (int i = 0; i < MarkerClass.REAL_CLASSES.length; i++) {
                    if (MarkerClass.REAL_CLASSES[i] == seen) {
                        present[i][zone] = true;
                        break;
                    }
                }
            }
        }

        return new ContextFeatures(observations, present, Shape.of(tokens.get(index).text()));
    }

    /**
     * Whether the word is a known marker.
     */
    public boolean isKnownMarker(String lower) {
        return !markers.getMarkerTypes(lower).isEmpty();
    }

    /**
     * Every known marker, matched greedily, longest span first.
     * <p>
     * A marker starts only at a token that is not glued to the previous one, and a span of several tokens must end on
     * the line it starts on.
     */
    private MarkerClass[] markMarkers(List<? extends ContextToken> tokens) {
        MarkerClass[] result = new MarkerClass[tokens.size()];
        Arrays.fill(result, MarkerClass.NONE);

        for (int i = 0; i < tokens.size(); i++) {
            // Tokens glued to the previous one cannot start a marker, though a span starting
            // earlier may still cover them.
            if (tokens.get(i).gluedToPrevious()) {
                continue;
            }
            for (int size = Math.min(MAX_MARKER_NGRAM, tokens.size() - i); size >= 1; size--) {
                // Only the last token's line is compared with the first, so a multi-token span
                // must end on its starting line.
                if (size > 1 && tokens.get(i + size - 1).line() != tokens.get(i).line()) {
                    continue;
                }
                StringBuilder phrase = new StringBuilder(tokens.get(i).lower());
                for (int k = 1; k < size; k++) {
                    // Marker phrases are keyed with '~' between the lowercased tokens.
                    phrase.append('~').append(tokens.get(i + k).lower());
                }
                var types = markers.getMarkerTypes(phrase.toString());
                if (types.isEmpty()) {
                    continue;
                }
                MarkerClass markerClass = MarkerClass.strongest(types);
                for (int k = 0; k < size; k++) {
                    result[i + k] = markerClass;
                }
                // The longest match wins; shorter spans from the same start are not tried.
                break;
            }
        }
        return result;
    }

    private Observation observation(List<? extends ContextToken> tokens, int index, MarkerClass[] markerClasses) {
        if (markerClasses[index] != MarkerClass.NONE) {
            return Observation.MARKER;
        }
        ContextToken token = tokens.get(index);
        String text = token.text();

        // Checks run in a fixed order: marker, postal code, date, month, number, dictionary; the
        // first match wins.
        if (patterns.postalCode().matcher(text).matches()) {
            return Observation.POSTAL_CODE;
        }
        if (patterns.date().matcher(text).matches()) {
            return Observation.DATE_WORD;
        }
        if (monthWords.contains(token.lower())) {
            return Observation.DATE_WORD;
        }
        if (patterns.houseNumber().matcher(text).matches()) {
            // A number is a house number only when a street cue precedes it.
            return nearStreetCue(tokens, index, markerClasses) ? Observation.HOUSE_NUMBER : Observation.NUMBER;
        }

        DictionaryEntry entry = lookup(token.lower());
        if (entry == null) {
            return Observation.OTHER;
        }
        // The dominant score decides the identity.
        Observation dominant = null;
        // A score must strictly exceed OBS_MIN to count; on equal scores the earlier ScoreType in
        // enum order wins.
        float best = OBS_MIN;
        for (Map.Entry<ScoreType, Observation> mapping : OBS_MAP.entrySet()) {
            if (!entry.checkType(mapping.getKey())) {
                continue;
            }
            float score = entry.getScore(mapping.getKey());
            if (score > best) {
                best = score;
                dominant = mapping.getValue();
            }
        }
        return dominant == null ? Observation.OTHER : dominant;
    }

    /**
     * Whether an address marker or a word that is certainly a street precedes the token on the same line, within
     * {@link #HOUSE_NUMBER_LOOKBACK} tokens.
     */
    private boolean nearStreetCue(List<? extends ContextToken> tokens, int index, MarkerClass[] markerClasses) {
        // Looks back up to three tokens, clamped at the document start, e.g. index 1 checks only
        // index 0.
        int from = Math.max(0, index - HOUSE_NUMBER_LOOKBACK);
        for (int j = from; j < index; j++) {
            if (tokens.get(j).line() != tokens.get(index).line()) {
                continue;
            }
            if (markerClasses[j] == MarkerClass.ADDRESS) {
                return true;
            }
            DictionaryEntry entry = lookup(tokens.get(j).lower());
            if (entry != null && entry.checkType(ScoreType.STREET) && entry.getScore(ScoreType.STREET) >= STREET_CUE_MIN) {
                return true;
            }
        }
        return false;
    }

    private DictionaryEntry lookup(String lower) {
        // Blank and single-character tokens are not looked up.
        if (lower.isBlank() || lower.length() < 2) {
            return null;
        }
        try {
            return dictionary.getEntry(lower);
        } catch (RuntimeException e) {
            // A token the dictionary cannot represent is treated as unknown.
            return null;
        }
    }
}
