package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;

import java.util.Objects;

import lombok.Getter;

/**
 * STREET-category word found in a document: a thin wrapper over a
 * {@link WordToken}.
 */
public class StreetWord {

    @Getter
    private final WordToken word;

    /**
     * Rejects a null token here so that streetScore never has to check it later.
     */
    public StreetWord(WordToken word) {
        Objects.requireNonNull(word, "Word is null");
        this.word = word;
    }

    /**
     * Returns the profile's STREET score for this word.
     */
    public double streetScore() {
        return word.getProfile().getScore(WordCategory.STREET);
    }
}
