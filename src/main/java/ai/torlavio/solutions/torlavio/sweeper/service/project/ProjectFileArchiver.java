package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Moves a source file into the project's storage and retires the index rows that were waiting on a
 * file of the name it is stored under.
 */
public final class ProjectFileArchiver {

    private final ProjectStorage storage;
    private final ProjectFileIndex fileIndex;
    private final BatchLogger batchLogger;
    private final ProjectEntity project;

    private final ProjectFileNameCache inFlight;

    public ProjectFileArchiver(ProjectStorage storageService, ProjectFileIndex fileIndex,
            BatchLogger batchLogger, ProjectEntity project) {
        this.storage = Objects.requireNonNull(storageService, "storageService");
        this.fileIndex = Objects.requireNonNull(fileIndex, "fileIndex");
        this.batchLogger = Objects.requireNonNull(batchLogger, "batchLogger");
        this.project = Objects.requireNonNull(project, "project");
        this.inFlight = new ProjectFileNameCache(fileIndex, project);
    }

    /**
     * Moves the file into storage and logs the rename.
     *
     * @return where the file landed, and the ids of the rows retired on its way
     */
    public ArchiveResult archive(Path sourceFile) {
        Set<String> waitersResumed = new HashSet<>();
        // The callback runs with the name the file is stored under, which may differ from the
        // source name.
        Path archived = storage.moveToHistory(project, sourceFile, stored -> {
            if (!inFlight.containsFile(stored)) {
                return;
            }
            Set<String> retired = fileIndex.retireWaitingFor(project, stored);
            // The replacement is logged only when some row was actually retired.
            if (!retired.isEmpty()) {
                waitersResumed.addAll(retired);
                batchLogger.logFileReplaced(project, stored, BatchLogger.Replacement.RECORD_OF_GONE_FILE);
            }
        });
        batchLogger.logFileRenamed(project, sourceFile.getFileName().toString(),
                archived.getFileName().toString());
        // The ids are copied so the caller cannot change them.
        return new ArchiveResult(archived, Set.copyOf(waitersResumed));
    }

    /** The stored file and the ids of the rows retired for it. */
    public record ArchiveResult(Path path, Set<String> ids) {
    }
}
