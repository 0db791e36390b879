/*
 * Deletes a project only after its write lock is taken without waiting. It wipes the four document
 * folders and the app-data folder through ProjectClearer and secureDelete, collecting every file
 * that failed. The project leaves the registry only if nothing failed. Any IOException or
 * RuntimeException becomes a Failed outcome, and the lock is always released.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Deletes a project: its document folders and its working data are wiped, then it leaves the
 * registry. A busy project is refused rather than waited for.
 */
@Slf4j
@RequiredArgsConstructor
public class ProjectDeleter {

    private static final List<String> DOCUMENT_FOLDERS =
            List.of("input", "review", ProjectEntity.OUTPUT_FOLDER, "error");

    private final ProjectRegistry repository;
    private final ProjectLocks lockRegistry;
    private final EncryptedFiles encryptionService;

    public ProjectOperationOutcome delete(String projectId) {
        // The project is looked up by id in a full load of the registry, and the first match is
        // taken.
        Optional<ProjectEntity> found = repository.loadProjects().stream()
                .filter(project -> project.id().equals(projectId)).findFirst();
        if (found.isEmpty()) {
            log.info("Delete: no such project {}.", projectId);
            return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.PROJECT_MISSING);
        }
        ProjectEntity project = found.get();
        Lock lock = lockRegistry.writeLockFor(projectId);
        // On refusal nothing has been touched, and no unlock is owed because the lock was never
        // held.
        if (!ProjectLocks.tryAcquire(lock)) {
            log.info("Cannot delete project {}: it is busy.", projectId);
            return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.PROJECT_BUSY);
        }
        try {
            ProjectClearer clearer = new ProjectClearer(encryptionService::secureDelete);
            List<Path> failed = new ArrayList<>();
            for (String folder : DOCUMENT_FOLDERS) {
                Path directory = project.documentsPath().resolve(folder);
                // Failures are collected rather than thrown, so every folder is still tried before
                // the count is checked.
                failed.addAll(clearer.clearDirectory(directory, null));
                // If files stayed behind, the folder is not empty, so this throws and the catch
                // returns Failed.
                Files.deleteIfExists(directory);
            }
            failed.addAll(clearer.clearDirectory(project.appDataPath(), null));
            // Because of this check a partly wiped project stays in the registry, and a later
            // delete can try again.
            if (!failed.isEmpty()) {
                throw new IOException(failed.size() + " file(s) of project " + projectId + " could not be wiped");
            }
            Files.deleteIfExists(project.appDataPath());
            // The documents folder itself goes only when nothing else remains in it.
            deleteIfEmpty(project.documentsPath());
            repository.updateProjects(projects -> projects.stream()
                    .filter(other -> !other.id().equals(projectId)).toList());
            log.info("Deleted project {} ({}).", project.name(), projectId);
            return new ProjectOperationOutcome.Success();
        } catch (IOException | RuntimeException failure) {
            log.error("Failed to delete project {}.", projectId, failure);
            return new ProjectOperationOutcome.Failed(failure);
        } finally {
            // This is reached only after tryAcquire succeeded, including when an earlier step
            // threw.
            lock.unlock();
        }
    }

    private static void deleteIfEmpty(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        // The listing stream is closed by try-with-resources, and one entry is enough to keep the
        // folder.
        try (var entries = Files.list(directory)) {
            if (entries.findAny().isEmpty()) {
                Files.delete(directory);
            }
        }
    }
}
