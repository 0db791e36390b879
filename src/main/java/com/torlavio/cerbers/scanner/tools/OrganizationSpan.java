/*
 * Turns an organization's name into an immutable list of scored words for scoring. of() walks the
 * DTO's name tokens in order and drops attached ones. Each remaining token becomes an
 * OrganizationWord holding its ORGANIZATION score, its markers and, only when it has markers, the
 * scores of its alternative readings. The DTO's unsupported readings are kept beside the words.
 * The constructors copy every collection, and a span with no words is rejected.
 */
package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerbers.scanner.dto.OrganizationDto;
import com.torlavio.cerbers.scanner.dto.OrganizationMarker;
import com.torlavio.cerbers.scanner.dto.UnsupportedReading;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The neutral shape of an organization span: its words with their scores and
 * markers, and the readings the span does not support.
 */
public record OrganizationSpan(List<OrganizationWord> spans, Set<UnsupportedReading> unsupported) {

    public OrganizationSpan(final List<OrganizationWord> spans,
            final Set<UnsupportedReading> unsupported) {
        // List.copyOf and Set.copyOf throw NullPointerException on a null collection or null
        // element, and the emptiness check runs on the copy.
        this.spans = List.copyOf(spans);
        this.unsupported = Set.copyOf(unsupported);
        // If of() filtered out every token because all were attached, construction fails here with
        // IllegalArgumentException.
        if (this.spans.isEmpty()) {
            throw new IllegalArgumentException("An organization span has at least one word");
        }
    }

    public OrganizationSpan(final List<OrganizationWord> spans) {
        // Same as the main constructor with no unsupported readings.
        this(spans, Set.of());
    }

    /**
     * @param readings the scores of the alternative readings - empty when the
     *                 word carries no marker
     */
    public record OrganizationWord(double score, Set<OrganizationMarker> markers,
            Map<AlternativeReading, Double> readings) {

        public OrganizationWord(final double score, final Set<OrganizationMarker> markers,
                final Map<AlternativeReading, Double> readings) {
            this.score = score;
            // Copies markers and readings so the record cannot change afterwards; Map.copyOf also
            // rejects null keys and values.
            this.markers = Set.copyOf(markers);
            this.readings = Map.copyOf(readings);
        }
    }

    /**
     * Builds the span from an organization, leaving out attached words.
     * Alternative reading scores are added only for words with markers.
     */
    public static OrganizationSpan of(final OrganizationDto dto) {
        // Word order follows getName(), minus the tokens the DTO reports as attached.
        return new OrganizationSpan(dto.getName().stream()
                .filter(token -> !dto.isAttached(token))
                .map(token -> toOrganizationWord(token, dto))
                .toList(), dto.getUnsupportedReadings());
    }

    private static OrganizationWord toOrganizationWord(final WordToken token, final OrganizationDto dto) {
        final ScoredWord scoredWord = token.getProfile();
        final Set<OrganizationMarker> markers = dto.getMarkers(token);
        // Unmarked words get an empty map and readingScores is never called for them.
        final Map<AlternativeReading, Double> readings = markers.isEmpty()
                ? Map.of() : readingScores(scoredWord);
        // The word's own score is its ORGANIZATION category score, kept apart from the alternative
        // reading scores.
        return new OrganizationWord(scoredWord.getScore(WordCategory.ORGANIZATION), markers, readings);
    }

    /**
     * The scores of the alternative readings of a word.
     */
    private static Map<AlternativeReading, Double> readingScores(final ScoredWord scoredWord) {
        // Each alternative reading maps to the score of its matching word category.
        final Map<AlternativeReading, Double> scores = new EnumMap<>(AlternativeReading.class);
        scores.put(AlternativeReading.WORD, scoredWord.getScore(WordCategory.WORD));
        scores.put(AlternativeReading.CITY, scoredWord.getScore(WordCategory.CITY));
        scores.put(AlternativeReading.STREET, scoredWord.getScore(WordCategory.STREET));
        scores.put(AlternativeReading.REGION, scoredWord.getScore(WordCategory.REGION));
        scores.put(AlternativeReading.COUNTY, scoredWord.getScore(WordCategory.COUNTY));
        // PERSON takes the stronger of the two name scores, so a first-name score of 0.3 and a
        // last-name score of 0.7 give 0.7.
        scores.put(AlternativeReading.PERSON, Math.max(
                scoredWord.getScore(WordCategory.FIRST_NAME_ORIGINAL),
                scoredWord.getScore(WordCategory.LAST_NAME_ORIGINAL)));
        return scores;
    }
}
