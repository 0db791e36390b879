package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;

import java.util.Objects;

import lombok.Getter;

/**
 * A word taken as a region candidate.
 */
@Getter
public class RegionCandidate {
    private final WordToken word;

    public RegionCandidate(WordToken word) {
        super();
        Objects.requireNonNull(word, "Word is null");
        this.word = word;
    }

    /**
     * The region score of the word.
     */
    public double regionWeight() {
        // The profile's REGION category score, not a score from AddressResolver.
        return word.getProfile().getScore(WordCategory.REGION);
    }
}
