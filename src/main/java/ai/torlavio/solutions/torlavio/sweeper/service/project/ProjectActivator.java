/*
 * Writes one project's detection configuration onto the shared RuntimeDetectionSettings: its
 * enabled types, its scores with auto-approve thresholds, and the allowed words from its offered
 * templates.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.DetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplateOffers;

import lombok.RequiredArgsConstructor;

/**
 * Puts a project's detection settings and offered templates onto the shared scan settings
 * before its files are scanned.
 */
@RequiredArgsConstructor
public class ProjectActivator {

    private final RuntimeDetectionSettings settings;
    private final TemplateOffers templateOffers;

    public void activate(ProjectEntity project) {
        DetectionSettings detection = project.config().detection();
        // When the project's detection does not decide types, its own types list is ignored and
        // the default enabled types are set.
        settings.setEnabledTypes(detection.decidesTypes()
                ? detection.types() : RuntimeDetectionSettings.defaultEnabledTypes());
        settings.setWeights(detection.scores(), detection.autoApproveThresholds());
        // The allowed words are the templates that TemplateOffers gives for this project.
        settings.setAllowedWords(templateOffers.templatesFor(project));
    }
}
