/*
 * Scans the tokens in order and wraps each one whose profile has the STREET category in a
 * StreetWord; an empty input yields an empty list.
 */
package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds STREET-category words in a token list.
 */
public class StreetWordFinder {

    public static List<StreetWord> findStreetWords(List<WordToken> words) {
        List<StreetWord> streetWords = new ArrayList<>();
        for (WordToken word : words) {
            if (word.getProfile().hasCategory(WordCategory.STREET)) {
                streetWords.add(new StreetWord(word));
            }
        }
        return streetWords;
    }
}
