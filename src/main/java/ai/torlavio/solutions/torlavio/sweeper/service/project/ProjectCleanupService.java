package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.HistoryIds;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ScanWaitRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/** Clears a project's files, the documents ones and the working ones, and reports the space a clear would free. */
@Slf4j
@AllArgsConstructor
public class ProjectCleanupService {

    /*
     * The on-disk folder names.
     */
    private static final String INPUT_FOLDER = "input";
    private static final String REVIEW_FOLDER = "review";
    private static final String ERROR_FOLDER = "error";

    private static final String CACHE_FOLDER = "cache";
    private static final String METADATA_FOLDER = "metadata";

    // Under metadata.
    private static final String REVIEW_SCANS_FOLDER = "review-scans";
    // Under the project's app data.
    private static final String TMP_FOLDER = "tmp";
    private static final String ARCHIVE_FOLDER = "archive";
    private static final String LOGS_FOLDER = "logs";

    /** The document folders a wipe clears. */
    private static final List<String> DOCUMENT_FOLDERS =
            List.of(INPUT_FOLDER, "output", REVIEW_FOLDER, ERROR_FOLDER);

    /** The app data folders a wipe clears. */
    private static final List<String> APP_DATA_FOLDERS =
            List.of(CACHE_FOLDER, METADATA_FOLDER, TMP_FOLDER, ARCHIVE_FOLDER, LOGS_FOLDER);

    /**
     * What a clearing action clears, a set of these.
     *
     * <p>ALL clears every document folder and every app data folder of the project.
     */
    public enum CleanupScope {
        INPUT_CACHE, REVIEW, OUTPUT, ERROR, HISTORY, ALL
    }

    private final ProjectRegistry repository;
    private final EncryptedFiles encryptionService;
    private final ProjectLocks lockRegistry;

    /** Released for the project whenever its review folder is cleared. */
    private final ScanWaitRegistry reviewSaveLatches;

    /**
     * The bytes the cleanup of this scope would free, measured without taking the project lock.
     */
    public long measureBytes(String projectId, CleanupScope scope) {
        // Unlike clean, a missing project throws here instead of giving a rejection.
        ProjectEntity project = requireProject(projectId);
        return pathsFor(project, scope).stream()
                .mapToLong(ProjectCleanupService::sizeOfDirectory)
                .sum();
    }

    /**
     * Clears one part of a project's folders under the project lock.
     *
     * @param projectId the id of the project to clean up
     * @param scope the chosen area of data
     * @return success, failed or the rejection reason
     */
    public ProjectOperationOutcome clean(String projectId, CleanupScope scope) {
        return clean(projectId, EnumSet.of(scope));
    }

    /**
     * As {@link #clean(String, CleanupScope)}, for any set of scopes. An empty set clears nothing
     * and succeeds.
     */
    public ProjectOperationOutcome clean(String projectId, Set<CleanupScope> scopes) {
        Optional<ProjectEntity> maybeProject = findProject(projectId);
        if (maybeProject.isEmpty()) {
            log.info("Clean: no such project {}.", projectId);
            return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.PROJECT_MISSING);
        }
        if (scopes.isEmpty()) {
            return new ProjectOperationOutcome.Success();
        }
        ProjectEntity project = maybeProject.get();
        // The project-wide lock.
        Lock lock = lockRegistry.writeLockFor(projectId);
        if (!ProjectLocks.tryAcquire(lock)) {
            // The lock is only tried, never waited on, so a busy project is refused at once rather
            // than blocking the caller.
            log.info("Cannot clean {} of project {}: it is busy — the engine is most likely working a file in it.", scopes, projectId);
            return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.PROJECT_BUSY);
        }
        // Scopes may overlap, such as ALL with REVIEW; a second delete of a folder already gone
        // still runs through the clearer.
        try {
            List<Path> unwiped = new ArrayList<>();
            for (CleanupScope scope : scopes) {
                for (Path directory : pathsFor(project, scope)) {
                    unwiped.addAll(deletePath(directory));
                }
            }
            // The review folder is cleared, so the project's review save latches go with it.
            if (scopes.contains(CleanupScope.REVIEW) || scopes.contains(CleanupScope.ALL)) {
                reviewSaveLatches.releaseProject(project);
            }
            // Every folder is cleared as far as it goes; a file that stays fails the clean.
            if (!unwiped.isEmpty()) {
                throw new IllegalStateException(unwiped.size() + " file(s) of project " + projectId
                        + " could not be wiped");
            }
            log.info("Cleaned scopes {} for project {}.", scopeNames(scopes), projectId);
            return new ProjectOperationOutcome.Success();
        } catch (RuntimeException failure) {
            log.error("Failed to clean scopes {} for project {}.", scopes, projectId, failure);
            return new ProjectOperationOutcome.Failed(failure);
        } finally {
            lock.unlock();
        }
    }

    /** The scopes as one sorted, comma-separated string for logs. */
    public static String scopeNames(Set<CleanupScope> scopes) {
        // Sorted by name so the same set always logs the same string, whatever the set's iteration
        // order.
        return scopes.stream()
                .map(Enum::name)
                .sorted()
                .collect(Collectors.joining(","));
    }

    /** The folders one scope clears. */
    private List<Path> pathsFor(ProjectEntity project, CleanupScope scope) {
        return switch (scope) {
            case INPUT_CACHE -> List.of(project.documentsPath().resolve(INPUT_FOLDER),
                    project.appDataPath().resolve(CACHE_FOLDER));
            case REVIEW -> List.of(project.documentsPath().resolve(REVIEW_FOLDER),
                    project.appDataPath().resolve(METADATA_FOLDER).resolve(REVIEW_SCANS_FOLDER));
            // The output folder has no constant; a rename must change both here and
            // DOCUMENT_FOLDERS.
            case OUTPUT -> List.of(project.documentsPath().resolve("output"));
            case ERROR -> List.of(project.documentsPath().resolve(ERROR_FOLDER));
            case HISTORY -> List.of(project.appDataPath().resolve(ARCHIVE_FOLDER));
            // ALL lists the whole metadata folder, which already holds review-scans, so that
            // subfolder is not named apart.
            case ALL -> Stream.concat(DOCUMENT_FOLDERS.stream().map(project.documentsPath()::resolve),
                            APP_DATA_FOLDERS.stream().map(project.appDataPath()::resolve))
                    .toList();
        };
    }

    private ProjectEntity requireProject(String projectId) {
        return findProject(projectId)
                .orElseThrow(() -> new IllegalArgumentException("No such project: " + projectId));
    }

    private Optional<ProjectEntity> findProject(String projectId) {
        // Loads the full index on each call and scans it in order; with duplicate ids the first
        // entry wins.
        return repository.loadProjects().stream()
                .filter(project -> project.id().equals(projectId))
                .findFirst();
    }

    /**
     * The bytes of the regular files under a directory, as stored on disk; zero when there is no
     * such directory.
     */
    private static long sizeOfDirectory(Path directory) {
        if (!Files.isDirectory(directory)) {
            return 0L;
        }
        // Files.walk holds directory handles open, so the stream is closed by try-with-resources.
        try (Stream<Path> walk = Files.walk(directory)) {
            return walk.filter(Files::isRegularFile)
                    .mapToLong(ProjectCleanupService::fileSize)
                    .sum();
        } catch (IOException e) {
            // A failure of the walk itself aborts the whole measurement, while one unreadable file
            // only counts as zero.
            throw new UncheckedIOException("Failed to size " + directory, e);
        }
    }

    /**
     * The stored size of one file, or zero when it cannot be read.
     */
    private static long fileSize(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            // The exception is passed as a formatting argument after the placeholders are used up,
            // so only its label is logged.
            log.warn("Could not read the size of {}; it counts as zero in the total.",
                    HistoryIds.maskEmbeddedIds(file), HistoryIds.redactIoException(e));
            return 0L;
        }
    }

    /**
     * Deletes a path through a clearer that removes each file with the encryption service's
     * delete, and returns the files it could not wipe.
     */
    private List<Path> deletePath(Path path) {
        // The second argument is null; a fresh clearer is built for each path.
        return new ProjectClearer(encryptionService::secureDelete).clearDirectory(path, null);
    }
}
