package com.torlavio.filescanner.ocr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One template of a buildable type: its anchors at their normalized positions, and
 * the hit counts on the template and on the background.
 */
public record TemplateInfo(
        String code,
        Map<String, double[]> anchors,
        int hits,
        int trials,
        int bgHits,
        int bgTrials) {

    /**
     * Smoothing of the rates: a count of zero still yields a finite log-likelihood
     * instead of -inf.
     */
    private static final double BG_PRIOR = 0.5;

    public TemplateInfo {
        Objects.requireNonNull(code, "Template code is null");
        // Null anchors fail with a message; the stored map is immutable, and its iteration order
        // is unspecified.
        anchors = Map.copyOf(new LinkedHashMap<>(
                Objects.requireNonNull(anchors, "Anchors are null")));
    }

    public int anchorCount() {
        return anchors.size();
    }

    /** The smoothed rate q of the cue on this template. */
    public double hitRate() {
        // With hits=3 of trials=4 the rate is 3.5/5 = 0.7; with no trials it is 0.5.
        return (hits + BG_PRIOR) / (trials + 2 * BG_PRIOR);
    }

    /** The smoothed BACKGROUND rate of the cue. */
    public double bgRate() {
        // No hits in 99 background trials gives 0.5/100 = 0.005, never exactly zero.
        return (bgHits + BG_PRIOR) / (bgTrials + 2 * BG_PRIOR);
    }

    /**
     * The Bernoulli log-likelihood ratio of observing exactly this pattern of
     * cues (matched: hit, missing: no hit): template vs. background.
     */
    public double logLikelihoodRatio(int matchedAnchors) {
        // matchedAnchors must not exceed anchorCount(). With 2 of 3 matched, q=0.7 and bg=0.005:
        // 2*ln(140) + ln(0.3/0.995) is about 8.68.
        int missing = anchorCount() - matchedAnchors;
        return matchedAnchors * Math.log(hitRate())
                + missing * Math.log(1 - hitRate())
                - (matchedAnchors * Math.log(bgRate()) + missing * Math.log(1 - bgRate()));
    }

    @Override
    public String toString() {
        return code + "[" + anchorCount() + " anchors, q=" + String.format("%.3f", hitRate())
                + ", bg=" + String.format("%.4f", bgRate()) + "]";
    }
}
