package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Counts words case-insensitively, lower-cased in the locale of the
 * dictionary language.
 */
public class WordCounter {

    private final Locale locale;

    private final Map<String, Integer> counts = new HashMap<>();

    public WordCounter(final DictionaryLanguage dictionaryLanguage) {
        // Lower-casing depends on the language, so the same word can fall into a different count
        // under another dictionary language.
        this.locale = new Locale(dictionaryLanguage.getLanguage());
    }

    /**
     * Counts one occurrence of the word.
     *
     * @param word a word to be counted
     */
    public void count(final String word) {
        // The lower-cased form is the key, so "Anna" and "ANNA" add to the same count.
        final String unit = word.toLowerCase(locale);
        final Integer value = counts.get(unit);
        if (value == null) {
            counts.put(unit, 1);
        } else {
            counts.put(unit, value + 1);
        }
    }
}
