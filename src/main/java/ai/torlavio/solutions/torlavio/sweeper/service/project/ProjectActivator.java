package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.config.DetectionSettings2;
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

    private final DetectionSettings2 settings;
    private final TemplateOffers templateOffers;

    public void activate(ProjectEntity project) {
        DetectionSettings detection = project.config().detection();
        settings.setEnabledTypes(detection.decidesTypes()
                ? detection.types() : DetectionSettings2.defaultEnabledTypes());
        settings.setWeights(detection.scores(), detection.autoApproveThresholds());
        settings.setAllowedWords(templateOffers.templatesFor(project));
    }
}
