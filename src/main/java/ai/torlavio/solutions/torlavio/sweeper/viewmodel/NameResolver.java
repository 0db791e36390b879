package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

/**
 * Gives the display name of a template from its code.
 */
@FunctionalInterface
public interface NameResolver {

    String nameOf(String templateCode);

    /**
     * Names from the trace's claimed pages; the code itself where the trace has no name for it or
     * there is no trace.
     */
    static NameResolver forTrace(TemplateTrace trace) {
        // Without a trace or without a code, the code comes back as it is, null included.
        return code -> trace == null || code == null ? code : trace.templateName(code);
    }
}
