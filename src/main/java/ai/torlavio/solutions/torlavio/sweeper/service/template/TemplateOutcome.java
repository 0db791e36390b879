package ai.torlavio.solutions.torlavio.sweeper.service.template;

import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

/**
 * What applying a project's templates to a file produced: the trace recorded on the file and whether a review is forced.
 *
 * @param trace the template trace recorded on the file, or {@code null} when the project's templates are off
 * @param forcesReview whether the unrecognised pages force a review
 */
public record TemplateOutcome(TemplateTrace trace, boolean forcesReview) {

    /**
     * @return the outcome without a trace and without a forced review
     */
    public static TemplateOutcome empty() {
        // A null trace marks templates off; missingCount reads it as 0.
        return new TemplateOutcome(null, false);
    }

    /**
     * @return the number of fields the trace lists as missing, 0 without a trace
     */
    public int missingCount() {
        return trace == null ? 0 : trace.missing().size();
    }

    public TemplateTrace getTrace() {
        return trace;
    }

    public boolean isForcesReview() {
        return forcesReview;
    }
}
