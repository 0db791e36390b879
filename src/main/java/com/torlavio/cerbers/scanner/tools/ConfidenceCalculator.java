package com.torlavio.cerbers.scanner.tools;

/**
 * Scores an organization span by its weakest word: a word carrying a marker keeps only the share
 * of its organization score against its strongest alternative reading, and every reading the
 * span does not support halves the result. A span of plain words scored 1.0 stays at 1.0.
 */
public class ConfidenceCalculator implements SpanScorer {

    @Override
    public double score(final OrganizationSpan span) {
        // Starting at MAX_VALUE makes the first word's score the first minimum. An empty span
        // keeps MAX_VALUE.
        double confidence = Double.MAX_VALUE;
        for (OrganizationSpan.OrganizationWord word : span.spans()) {
            double wordScore = word.score();
            double alternative = word.readings().values().stream()
                    .mapToDouble(Double::doubleValue).max().orElse(0.0);
            if (!word.markers().isEmpty() && wordScore + alternative > 0) {
                // For example, score 0.8 against alternative 0.2 gives 0.8*0.8/1.0 = 0.64. The
                // guard skips a zero sum.
                wordScore = wordScore * wordScore / (wordScore + alternative);
            }
            confidence = Math.min(confidence, wordScore);
        }
        // Two unsupported readings divide by 4, so 0.64 becomes 0.16.
        return confidence / Math.pow(2, span.unsupported().size());
    }
}
