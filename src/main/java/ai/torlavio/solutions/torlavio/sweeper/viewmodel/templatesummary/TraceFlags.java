package ai.torlavio.solutions.torlavio.sweeper.viewmodel.templatesummary;

import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

/**
 * Whether a template trace exists and whether it reports missing regions.
 */
public record TraceFlags(boolean hasTrace, boolean hasMissing) {

    /** No trace gives both flags false. */
    public static TraceFlags fromTrace(TemplateTrace trace) {
        // A null trace counts as no trace, so callers need no null check of their own.
        return trace == null
            ? new TraceFlags(false, false)
            : new TraceFlags(true, !trace.missing().isEmpty());
    }
}
