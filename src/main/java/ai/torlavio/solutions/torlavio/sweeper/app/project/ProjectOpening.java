package ai.torlavio.solutions.torlavio.sweeper.app.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * <p>
 * Decides which path a project takes depending on how far it has come: a
 * project whose configuration is not yet approved opens in the project
 * configuration, an approved one opens straight into its files. A refused
 * project does not open at all.
 * </p>
 */
public record ProjectOpening(Predicate<ProjectEntity> refused,
        Consumer<ProjectEntity> configuration, Consumer<ProjectEntity> files) {

    /**
     * A null project is ignored. A refused project reaches neither consumer, so the refusal check
     * comes before the approval test and overrides it.
     */
    public void open(ProjectEntity project) {
        if (project == null || refused.test(project)) {
            return;
        }
        // Exactly one consumer runs for each opened project: files when the configuration is
        // approved, configuration otherwise.
        if (project.config().approved()) {
            files.accept(project);
        } else {
            configuration.accept(project);
        }
    }

}
