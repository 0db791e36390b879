package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * First-run bootstrap: creates a default project when none exists and returns the workspace's
 * project. Always returns the <em>first</em> stored project — using a single workspace project,
 * with no switching.
 */
@Slf4j
@RequiredArgsConstructor
public class ProjectBootstrap {

    /** Display name for the default project created on first run. */
    private static final String DEFAULT_PROJECT_NAME = "Projekt domyślny";

    private final Path rootPath;
    private final ProjectRegistry projectRepository;
    private final ProjectStorage projectFolders;
    private final NewerVersionGuard projectValidator;

    /**
     * Returns the workspace default project, creating it on first run if none exists. On first
     * run it mints a random id, derives {@code <rootPath>/projects/<id>}, creates the folders,
     * saves the config, and appends the new entity. A project saved by a newer version is
     * returned untouched.
     */
    public ProjectEntity loadOrCreateDefaultProject() {
        // The repository list order decides which project counts as the workspace project.
        List<ProjectEntity> all = projectRepository.loadProjects();
        if (!all.isEmpty()) {
            // Single-project workspace: always the first stored project's folders.
            ProjectEntity project = all.get(0);
            // A project saved by a newer version is returned as is, without creating or changing
            // its folders.
            if (projectValidator.isSavedByNewerVersion(project)) {
                return project;
            }
            projectFolders.prepare(project);
            log.info("Using project {} ({}) for this workspace.", project.name(), project.id());
            return project;
        }

        // No project yet — first run, build a default one under <rootPath>/projects/<id>.
        String id = UUID.randomUUID().toString();
        // Example: for a rootPath of /data, the project lives under /data/projects/<uuid>, with
        // documents in its documents subfolder.
        Path folder = rootPath.resolve("projects").resolve(id);
        ProjectEntity project = new ProjectEntity(
                id, DEFAULT_PROJECT_NAME, folder.resolve("documents"), folder,
                ProjectConfig.defaults(), Instant.now());
        projectFolders.prepare(project);
        // Persist the config and add the project to the stored list before returning it.
        projectRepository.saveConfig(project, project.config());
        // The entity is appended to whatever list is current at update time, not the list read
        // above.
        projectRepository.updateProjects(current ->
                Stream.concat(current.stream(), Stream.of(project))
                        .toList());
        log.info("First run — created the default project {} at {}.", id, folder);
        return project;
    }
}
