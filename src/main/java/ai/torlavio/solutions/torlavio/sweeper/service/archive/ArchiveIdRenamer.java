package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.util.function.UnaryOperator;

/** Renames the ids a project's archive lists its entries under. */
@FunctionalInterface
public interface ArchiveIdRenamer {

    /** Does nothing. */
    ArchiveIdRenamer NOOP = (project, toKeyedId) -> {
    };

    /**
     * Implementations receive a function that maps each old id to its new one.
     */
    void renameArchiveIds(ProjectEntity project, UnaryOperator<String> toNewId);
}
