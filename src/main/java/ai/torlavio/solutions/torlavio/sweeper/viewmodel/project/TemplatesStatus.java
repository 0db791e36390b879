/*
 * Sorts a document-template setup into one of three states. classify checks in order: disabled
 * templates count as active, then enabled templates with none ticked, then an unacknowledged
 * untouched-pages risk.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.UntouchedPagesRisk;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.DocumentTemplates;

public sealed interface TemplatesStatus {
    record ActiveTemplates(DocumentTemplates templates) implements TemplatesStatus {}
    record NoTemplatesTicked() implements TemplatesStatus {
        public static final String MESSAGE_NO_TICKED =
                "Włączone są szablony dokumentów, ale żaden nie jest zaznaczony.";
    }
    record UntouchedRisk(UntouchedPagesRisk risk) implements TemplatesStatus {}

    static TemplatesStatus classify(DocumentTemplates templates, boolean acknowledged) {
        // Disabled templates skip the tick and risk checks and come back as active, unchanged.
        if (!templates.enabled()) return new ActiveTemplates(templates);
        if (templates.ticked().isEmpty()) return new NoTemplatesTicked();
        var risk = templates.unrecognisedPages().untouchedPagesRisk();
        // A present risk is reported only until it is acknowledged; after that the templates pass
        // as active.
        if (!acknowledged && risk.isPresent()) return new UntouchedRisk(risk.get());
        return new ActiveTemplates(templates);
    }
}
