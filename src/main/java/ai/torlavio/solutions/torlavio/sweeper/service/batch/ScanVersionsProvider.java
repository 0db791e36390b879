/*
 * Works out the scan versions for one file of a project. The result is the base versions alone,
 * or, for a binary file in a project with templates enabled, the base versions plus the templates
 * the project ticked. Nothing is cached: the suppliers are asked on each call that needs them.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ScanVersions;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;

import com.torlavio.filescanner.ocr.TemplateDefinition;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Builds the scan versions of a file from the base versions. When templates are enabled for the project,
 * binary files also carry the ticked templates, sorted by code.
 */
@RequiredArgsConstructor
public class ScanVersionsProvider {

    private final Supplier<ScanVersions> baseVersions;
    private final Predicate<ProjectEntity> templatesEnabled;
    private final Supplier<List<TemplateDefinition>> templateSource;

    public ScanVersions versionsFor(ProjectEntity project, String fileName) {
        var base = baseVersions.get();
        // Either condition failing returns the base versions unchanged, and the template list is
        // then never fetched.
        if (!templatesEnabled.test(project) || !DocumentTypes.isBinaryPath(fileName)) {
            return base;
        }
        var ticked = project.config().documentTemplates().tickedCodes();
        // Templates whose code is not ticked are dropped, and sorting by code gives a fixed order:
        // ticked codes B and A give A, then B.
        return base.withTemplateModels(templateSource.get().stream()
                .filter(template -> ticked.contains(template.code()))
                .sorted(Comparator.comparing(TemplateDefinition::code))
                .map(template -> new ScanVersions.TemplateModel(
                        template.code(), template.displayName(), template.version()))
                .toList());
    }
}
