package ai.torlavio.solutions.torlavio.sweeper.service.template;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Resolves the templates a project's scans name. When a project applies document templates but none can be offered, it warns once per
 * project while the reason holds; a project that gets templates again, or turns them off, clears the mark.
 */
@Slf4j
@RequiredArgsConstructor
public class TemplateOffers {

    private final TemplateLoader loader;
    private final Supplier<Entitlements> entitlements;

    /**
     * The last reason warned about, keyed by project id.
     */
    private final Map<String, String> warnedReasons = new ConcurrentHashMap<>();

    /**
     * Resolves what a project may use: the loaded templates, when it applies document templates, the licence grants
     * {@code document-template.use} and templates were loaded.
     *
     * @param project the loaded project
     * @return the templates available for use, or no templates if no template can be used
     */
    public List<String> templatesFor(ProjectEntity project) {
        // Turning templates off clears the warning mark, so turning them on again warns afresh.
        if (!project.config().documentTemplates().enabled()) {
            this.warnedReasons.remove(project.id());
            return List.of();
        }
        // The licence is read on every call, so a change of grant takes effect without a restart.
        if (!this.entitlements.get().has(Entitlement.DOCUMENT_TEMPLATE_USE)) {
            warnOnce(project, "the licence does not grant document-template.use");
            return List.of();
        }
        var offered = this.loader.getTemplateNames();
        if (offered.isEmpty()) {
            warnOnce(project, "no template could be loaded from the install's config/templates");
            return List.of();
        }
        // Once templates are offered the mark is cleared, so a later loss of them warns again.
        this.warnedReasons.remove(project.id());
        return offered;
    }

    private void warnOnce(ProjectEntity project, String reason) {
        // Map.put returns the previous reason, so the warning is logged on the first call and
        // whenever the reason changes, never twice in a row for the same reason.
        if (!reason.equals(this.warnedReasons.put(project.id(), reason))) {
            log.warn("Project {} applies document templates, but its scans name no template: {}.", project.id(), reason);
        }
    }
}
