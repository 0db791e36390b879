/*
 * Marks Polish gender words in a token list with the GENDER category, in two passes. The first
 * pass finds a gender value within five words after a "płeć" or "plec" label and scores it 1.0.
 * The second pass scores any other "kobieta" or "mężczyzna" at 0.5, unless it is already marked or
 * flagged as a last name.
 */
package com.torlavio.cerbers.scanner.patterns;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GenderMarker {

    private static final Set<String> GENDER_LABELS = Set.of("płeć", "plec");
    private static final Set<String> GENDER_VALUES = Set.of("kobieta", "mężczyzna");
    /**
     * These values count only after a label, because the second pass checks only GENDER_VALUES.
     */
    private static final Set<String> UNKNOWN_GENDER_VALUES = Set.of("k", "m", "n", "b", "inna", "nieznana", "nieznany",
            "nieokreślona", "nieokreślony", "mezczyzna", "nieokreslona", "nieokreslony");

    public static void inferGenders(List<WordToken> wordList) {
        for (WordToken token : wordList) {
            if (GENDER_LABELS.contains(token.getText().toLowerCase())) {
                WordToken current = token.getNext();
                int wordDistance = 0;
                // wordDistance runs 0 to 4, so at most five tokens after the label are checked,
                // and the first match ends the search.
                while (wordDistance < 5 && current != null) {
                    if (current.getText() != null && (GENDER_VALUES.contains(current.getText().toLowerCase())
                            || UNKNOWN_GENDER_VALUES.contains(current.getText().toLowerCase()))) {
                        current.getProfile().setCategoryPresent(WordCategory.GENDER, true);
                        current.getProfile().setScore(WordCategory.GENDER, 1.0);
                        break; // assume it's the gender
                    }
                    wordDistance++;
                    current = current.getNext();
                }
            }
        }
        for (WordToken token : wordList) {
            // Skipping tokens that already have GENDER keeps the 1.0 score from the labelled pass.
            if (GENDER_VALUES.contains(token.getText().toLowerCase()) && !token.getProfile().hasCategory(WordCategory.GENDER) && !token.getProfile().isLastNameFlag()) {
                token.getProfile().setCategoryPresent(WordCategory.GENDER, true);
                token.getProfile().setScore(WordCategory.GENDER, 0.5); // lower confidence without a preceding label
            }
        }
    }

    private GenderMarker() {
    }
}
