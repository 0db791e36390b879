/*
 * Tests whether a dictionary marker word of a given type, or a token with a given word category,
 * lies within five tokens on either side of a token. Both checks walk the previous links first and
 * then the next links, stopping at the first hit or a null link; the token itself is never tested.
 */
package com.torlavio.cerbers.scanner.matching;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MarkerMatcher {

    private static final int MARKER_SCAN_DISTANCE = 5;

    public static boolean hasMarkerNearby(WordDictionary dictionary, WordToken token, MarkerType markerType) {
        if (dictionary.getMarkers() == null) {
            return false;
        }
        // No markers of the requested type means false, without walking any tokens.
        Set<String> markers = dictionary.getMarkers().getByType(markerType);
        if (markers == null || markers.isEmpty()) {
            return false;
        }

        WordToken current = token.getPrevious();
        for (int i = 0; i < MARKER_SCAN_DISTANCE && current != null; i++, current = current.getPrevious()) {
            String text = normalizedText(current);
            if (text != null && markers.contains(text)) return true;
        }

        current = token.getNext();
        for (int i = 0; i < MARKER_SCAN_DISTANCE && current != null; i++, current = current.getNext()) {
            String text = normalizedText(current);
            if (text != null && markers.contains(text)) return true;
        }

        return false;
    }

    public static boolean hasCategoryNearby(WordDictionary dictionary, WordToken token, WordCategory category) {
        // Yields false when the dictionary has no markers at all, even though this check reads
        // only token profiles.
        if (dictionary.getMarkers() == null) {
            return false;
        }
        WordToken current = token.getPrevious();
        for (int i = 0; i < MARKER_SCAN_DISTANCE && current != null; i++, current = current.getPrevious()) {
            if (current != null && current.getProfile().hasCategory(category)) return true;
        }

        current = token.getNext();
        for (int i = 0; i < MARKER_SCAN_DISTANCE && current != null; i++, current = current.getNext()) {
            if (current != null && current.getProfile().hasCategory(category)) return true;
        }

        return false;
    }

    private static String normalizedText(WordToken token) {
        // Uses the default locale, unlike the root locale in BirthWordMatcher, so results for
        // marker text can depend on the JVM locale setting.
        return (token == null || token.getText() == null) ? null : token.getText().toLowerCase();
    }
}
