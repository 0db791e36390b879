/*
 * Looks at the three tokens just before a token, lowercased with the root locale, and reports
 * whether any of them is in the dictionary's words-of-birth set; the token itself and tokens after
 * it are never checked.
 */
package com.torlavio.cerbers.scanner.matching;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Checks whether a word of birth from the dictionary's important words
 * appears among the few tokens before a given token.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BirthWordMatcher {

    private static final int MARKER_SCAN_DISTANCE = 3;

    public static boolean hasBirthWordNearby(WordDictionary dictionary, WordToken token) {
        // A missing important-words map or an empty words-of-birth set means no match rather than
        // an error.
        if (dictionary.getImportantWords() == null) {
            return false;
        }
        Set<String> words = dictionary.getImportantWords().get(ImportantWords.WORDS_OF_BIRTH);
        if (words == null || words.isEmpty()) {
            return false;
        }
        WordToken current = token.getPrevious();
        for (int i = 0; i < MARKER_SCAN_DISTANCE && current != null; i++, current = current.getPrevious()) {
            String text = normalizedText(current);
            if (text != null && words.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizedText(WordToken token) {
        // Tokens with null text are skipped, and set entries must already be lowercase to match.
        return (token == null || token.getText() == null) ? null : token.getText().toLowerCase(Locale.ROOT);
    }
}
