package ai.torlavio.solutions.torlavio.sweeper.service.template;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.DocumentTemplates;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Decides whether an approved project that applies document templates must wait for them, and why.
 */
@RequiredArgsConstructor
public class TemplatesWaitChecker {

    /**
     * The templates this start loaded.
     */
    private final TemplateLoader templateLoader;

    /**
     * Checks the project's ticked templates against the licence and the loaded templates.
     *
     * @param project the loaded project
     * @return why it is waiting, or empty when it may run
     */
    public Optional<TemplatesWait> waitFor(ProjectEntity project) {
        DocumentTemplates config = project.config().documentTemplates();
        // A project that is not approved, or has templates off, never waits, even without a
        // licence.
        if (!config.enabled() || !project.config().approved()) {
            return Optional.empty();
        }
        // The licence is checked before the ticked list, so an unlicensed project waits even when
        // it ticks no template.
        if (!this.entitlements.get().has(Entitlement.DOCUMENT_TEMPLATE_USE)) {
            return Optional.of(TemplatesWait.licence());
        }

        if (config.ticked().isEmpty()) {
            return Optional.empty();
        }

        var loaded = this.templateLoader.getLoaded();
        // An empty Optional means the models could not be listed or loaded this start; an empty
        // directory instead leads to the missing reason.
        if (loaded.isEmpty()) {
            return Optional.of(TemplatesWait.unreadable());
        }
        var templates = loaded.get();
        var missing = config.tickedMissingFrom(templates.codes());
        return missing.isEmpty()
                ? Optional.empty()
                : Optional.of(TemplatesWait.missing(missing, templates.refused()));
    }

    /**
     * The licence's grants, read on each check.
     */
    private final Supplier<Entitlements> entitlements;
}
