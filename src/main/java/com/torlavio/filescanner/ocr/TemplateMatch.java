package com.torlavio.filescanner.ocr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One template scored against one page - evidence, not a verdict. Carries NO
 * threshold: {@link #logOdds} is the log-likelihood ratio of the matched anchor
 * pattern (template vs. background). {@link #residual} and {@link #dispersion}
 * come from the affine fit between the template's and the page's anchor positions.
 */
public record TemplateMatch(
        String templateCode,
        List<String> matched,
        double logOdds,
        double residual,
        double dispersion,
        int cueCount) {

    /** No cue figure available ({@link #cueCount} is then negative). */
    public static final int NO_CUES = -1;

    /** Whether a cue figure was computed. */
    public boolean hasCues() {
        // NO_CUES is -1, so any computed count, zero included, counts as present.
        return cueCount >= 0;
    }

    public int anchorCount() {
        return matched.size();
    }

    /** Whether the affine fit produced a residual. */
    public boolean hasResidual() {
        // match() stores NaN for an invalid fit, which this reports as false.
        return Double.isFinite(residual);
    }

    public static TemplateMatch match(TemplateInfo template, Map<String, double[]> pageAnchors) {
        return match(template, pageAnchors, NO_CUES);
    }

    public static TemplateMatch match(
            TemplateInfo template, Map<String, double[]> pageAnchors, int cueCount) {
        List<double[]> from = new ArrayList<>();
        List<double[]> to = new ArrayList<>();
        List<String> matched = new ArrayList<>();
        // Anchors absent from the page are skipped; from and to stay index-aligned pairs of
        // template and page positions.
        for (Map.Entry<String, double[]> anchor : template.anchors().entrySet()) {
            double[] position = pageAnchors.get(anchor.getKey());
            if (position == null) {
                continue;
            }
            matched.add(anchor.getKey());
            from.add(anchor.getValue());
            to.add(position);
        }
        AffineFitter.Fit fit = AffineFitter.fit(from, to);
        // logOdds depends only on how many anchors matched, not where they lie; residual and
        // dispersion carry the geometry. Dispersion is taken from the fit's Y scale.
        return new TemplateMatch(template.code(), List.copyOf(matched),
                template.logLikelihoodRatio(matched.size()),
                fit.isValid() ? fit.residual() : Double.NaN, fit.scaleY(), cueCount);
    }

    @Override
    public String toString() {
        return String.format("%s %d anchors, odds=%.1f%s%s", templateCode, anchorCount(),
                logOdds,
                hasResidual() ? String.format(", residual=%.4f", residual) : "",
                hasCues() ? String.format(", cues=%d", cueCount) : "");
    }
}
