package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;

import com.torlavio.cerbers.scanner.Settings;

import java.util.Map;

/**
 * Decides whether a score is high enough to report, based on a
 * per-{@link PiType} threshold.
 */
public final class ThresholdChecker {

    /**
     * Used when a type has no configured threshold.
     */
    private static final double DEFAULT_THRESHOLD = 0.01;

    /**
     * The scaled value of a score of 0.01.
     */
    private static final long MAX_SCALED = 100L;

    /**
     * Threshold per type.
     */
    private final Map<PiType, Double> thresholds;

    private ThresholdChecker(Map<PiType, Double> thresholds) {
        this.thresholds = thresholds;
    }

    /**
     * Builds a checker from the thresholds of the scan settings, falling back to
     * {@link Settings#INSTANCE the configured scores} when there are none.
     *
     * @param settings the scan settings, may be {@code null}
     * @return a checker
     */
    public static ThresholdChecker fromSettings(ScanSettings settings) {
        // An empty weights map falls back to the configured scores for all types, so per-scan and
        // global thresholds are never mixed.
        if (settings == null || settings.getWeights().isEmpty()) {
            return new ThresholdChecker(Settings.INSTANCE.getScores());
        }
        return new ThresholdChecker(settings.getWeights());
    }

    /**
     * @param type piInfo type
     * @return threshold for the type, or the default when none is configured
     */
    private double thresholdFor(PiType type) {
        Double threshold = thresholds.get(type);
        // A type missing from the map uses 0.01, which a score must exceed, as checked in exceeds.
        return threshold == null ? DEFAULT_THRESHOLD : threshold;
    }

    /**
     * Whether the score is identifying enough to report for the given type.
     *
     * @param type the personal information type that has to be evaluated
     * @param score the scanner derived score that has to be evaluated
     * @return {@code true} if we want to report this data as identifying-enough
     */
    public boolean exceeds(PiType type, double score) {
        long scaledScore = scale(score);
        long scaledThreshold = scale(thresholdFor(type));
        // a score of exactly 0.01 does not reach a threshold of 0.01 or more
        if (scaledScore == MAX_SCALED && scaledThreshold >= MAX_SCALED) {
            return false;
        }
        // 0.00994 scales to 99 and 0.01004 to 100, so scores within half a step of 0.0001 compare
        // as equal.
        return scaledScore >= scaledThreshold;
    }

    /**
     * Scales a value to four decimal places so that comparisons ignore
     * floating-point noise.
     *
     * @param value number that needs to be converted
     * @return the value times 10000, rounded
     */
    private static long scale(double value) {
        return Math.round(value * 10000);
    }
}
