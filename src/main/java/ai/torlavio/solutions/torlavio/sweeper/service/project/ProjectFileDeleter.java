package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ReviewScanStore;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ScanWaitRegistry;

import java.util.Optional;
import java.util.concurrent.locks.Lock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Removes a file from a project. A file it cannot find on disk is a {@link
 * ProjectOperationOutcome.Rejected rejection} with nothing else removed.
 */
@Slf4j
@RequiredArgsConstructor
public class ProjectFileDeleter {

    private final ProjectStorage diskChecker;
    private final ProjectFileIndex fileIndex;
    private final ReviewScanStore reviewBatchService;
    private final ScanWaitRegistry batchCleanupService;
    private final ProjectLocks projectLocks;

    /**
     * Deletes the file and, for a file under review, the open scan and its waiter, so a
     * resolution that arrives afterwards cannot write into a directory that no longer exists.
     * A project whose lock cannot be taken is a rejection.
     *
     * <p>{@code observedStage}, when given, is tested <em>inside</em> the lock: a view may have
     * been shown to the user before any lock was held, and its stage may since have changed.
     */
    public ProjectOperationOutcome deleteFile(ProjectEntity project, BatchJobEntity file,
                                              ProjectFileRecord observedStage) {
        // The write lock is keyed by project id, so any two deletions in the same project are
        // serialised against each other and against work holding that lock.
        Lock projectLock = projectLocks.writeLockFor(project.id());
        // This is a try, not a wait: a busy project is rejected at once instead of blocking the
        // caller.
        if (!ProjectLocks.tryAcquire(projectLock)) {
            log.info("Cannot delete {} from project {}: it is busy — the engine is most likely working a file in it.",
                    file.getFileName(), project.id());
            return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.PROJECT_BUSY);
        }
        try {
            // A record that is no longer in the index counts as a mismatch, so a deleted or
            // replaced record also rejects with FILE_STATE_CHANGED.
            if (observedStage != null && !stageMatches(project, observedStage.id(), observedStage.stage())) {
                log.info("Skipped deleting {} from project {}: its state changed before the "
                        + "confirmation was given.", file.getFileName(), project.id());
                return new ProjectOperationOutcome.Rejected(
                        ProjectOperationOutcome.Reason.FILE_STATE_CHANGED);
            }
            // Locate the hidden record while the file is still where the record says it lives;
            // without a given record, look it up from the batch's own state.
            Optional<ProjectFileRecord> located = observedStage != null
                    ? Optional.of(observedStage)
                    : findRecord(project, file);

            // Nothing else is deleted unless the named file was found on disk.
            if (!diskChecker.deleteFile(project, file.getState(), file.getFileName())) {
                // The review state is released even though the file is gone.
                clearReview(project, file);
                // Only the disk deletion decides this outcome; the index record is left in place
                // when the file is missing.
                log.info("Cannot delete {} from project {}: it was not found on disk — most likely "
                        + "renamed or moved outside the app. Nothing else was touched.",
                        file.getFileName(), project.id());
                return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.FILE_MISSING);
            }

            // The review is cleared before the index record is removed, so an open scan never
            // outlives the file it belongs to.
            clearReview(project, file);
            // A file with no record in the index is still a success; only the disk copy and any
            // review state were removed.
            located.ifPresent(record -> fileIndex.deleteRecord(project, record.id()));
            log.info("Deleted {} from project {}.", file.getFileName(), project.id());
            return new ProjectOperationOutcome.Success();
        } catch (RuntimeException e) {
            log.error("Failed to delete {} from project {}.", file.getFileName(), project.id(), e);
            return new ProjectOperationOutcome.Failed(e);
        } finally {
            // Reached only after tryAcquire succeeded, so the unlock always matches a held lock.
            projectLock.unlock();
        }
    }

    private void clearReview(ProjectEntity project, BatchJobEntity file) {
        // Only a file awaiting review has an open scan and a waiter; in any other state nothing is
        // released.
        if (file.getState() == BatchState.AWAITING_REVIEW) {
            // Remove the open scan so a resolution that arrives after cannot write back into a
            // directory that is being deleted.
            reviewBatchService.deleteScan(project, file.getFileName());
            // Release its waiter with it.
            batchCleanupService.complete(project, file.getFileName());
        }
    }

    /** Locates a row's hidden record from the batch's own state where no id was surfaced. */
    private Optional<ProjectFileRecord> findRecord(ProjectEntity project, BatchJobEntity file) {
        // The stage to search comes from the batch state, so a file whose state has moved on is
        // looked for under its new stage.
        return fileIndex.findRowHolder(project, file.getState().indexStage(), file.getFileName());
    }

    /** Whether the file is still recorded at the stage a confirmation was given for. */
    private boolean stageMatches(ProjectEntity project, String recordId, ProjectFileRecord.Stage stage) {
        // The whole index is read on each check; the first record with the id decides, and later
        // duplicates are ignored.
        return fileIndex.readIndex(project).stream()
                .filter(record -> recordId.equals(record.id()))
                .findFirst()
                .map(record -> record.stage() == stage)
                .orElse(false);
    }

}
