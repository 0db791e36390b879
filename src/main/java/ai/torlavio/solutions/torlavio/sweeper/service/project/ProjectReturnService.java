package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Moving files back to {@code queue/}: the file of a job and files waiting in
 * {@code review/}. The record in the file index returns in the same move, and
 * is put back when the move fails or does not happen.
 */
@Slf4j
@RequiredArgsConstructor
public class ProjectReturnService {

    private final ProjectStorage batches;
    private final ProjectFileIndex fileIndex;
    private final BatchLogger batchLogger;
    private final ProjectLocks projectLocks;
    /** One monitor per project id, serializing the returns of that project. */
    private final Map<String, Object> monitors = new ConcurrentHashMap<>();

    /**
     * Return the file of a job to {@code queue/} on its record, under the
     * project's read lock and monitor.
     */
    public ProjectOperationOutcome returnToQueue(ProjectEntity project, BatchJobEntity job,
                                                 ProjectFileRecord fileRecord) {
        var lock = projectLocks.readLockFor(project.id());
        if (!ProjectLocks.tryAcquire(lock)) {
            log.info("Cannot return {} of project {} to the queue: the project is busy.",
                    job.getFileName(), project.id());
            return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.PROJECT_BUSY);
        }
        try {
            // The monitor is taken inside the read lock, so returns of one project run one at a
            // time while other readers proceed; reversing the order could deadlock against a
            // writer.
            synchronized (monitorFor(project)) {
                return returnJob(project, job, fileRecord);
            }
        } catch (RuntimeException e) {
            log.error("Failed to return {} of project {} to the queue.", job.getFileName(), project.id(), e);
            return new ProjectOperationOutcome.Failed(e);
        } finally {
            // Reached only after tryAcquire succeeded, so the unlock always matches a held lock.
            lock.unlock();
        }
    }

    /**
     * Return a file from {@code review/} to {@code queue/}, updating its record
     * with the reviewer's update and per {@link ReviewReturn}, under the
     * project's read lock and monitor.
     */
    public ReturnResult returnFromReview(ProjectEntity project, String fileName, ReviewReturn returnType,
                                         UnaryOperator<ProjectFileRecord> reviewerUpdate) {
        var lock = projectLocks.readLockFor(project.id());
        if (!ProjectLocks.tryAcquire(lock)) {
            log.info("Cannot return {} of project {} from review/ to the queue: the project is busy.",
                    fileName, project.id());
            return rejected(new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.PROJECT_BUSY));
        }
        try {
            synchronized (monitorFor(project)) {
                return returnOneFromReview(project, fileName, returnType, reviewerUpdate);
            }
        } catch (RuntimeException e) {
            log.error("Failed to return {} of project {} from review/ to the queue.", fileName, project.id(), e);
            return rejected(new ProjectOperationOutcome.Failed(e));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return the listed files in {@code review/} to {@code queue/}. Gives the
     * names of the files that returned; none when the project is busy or the
     * call fails.
     */
    public List<String> returnAllFromReview(ProjectEntity project, List<String> fileNames,
                                            ReviewReturn returnType, UnaryOperator<ProjectFileRecord> reviewerUpdate) {
        if (fileNames.isEmpty()) {
            return List.of();
        }
        var projectLock = projectLocks.readLockFor(project.id());
        if (!ProjectLocks.tryAcquire(projectLock)) {
            log.info("Cannot return the files in review/ of project {} to the queue: the project is busy.",
                    project.id());
            return List.of();
        }
        try {
            synchronized (monitorFor(project)) {
                return returnListFromReview(project, fileNames, returnType, reviewerUpdate);
            }
        } catch (RuntimeException e) {
            log.error("Failed to return the files in review/ of project {} to the queue.", project.id(), e);
            return List.of();
        } finally {
            projectLock.unlock();
        }
    }

    /**
     * Under the project's read lock and monitor. Returns the names of the
     * files that were moved; the records of the others are put back.
     */
    private List<String> returnListFromReview(ProjectEntity project, List<String> fileNames,
                                              ReviewReturn returnType, UnaryOperator<ProjectFileRecord> reviewerUpdate) {
        // Filled inside the move callback; it maps each original name to its name in queue/,
        // needed to put back records whose file did not move.
        Map<String, String> movedToQueue = new LinkedHashMap<>();
        AtomicReference<ProjectFileIndex.ReturnOutcome> outcome = new AtomicReference<>();
        // The callback runs during the move: names are forgotten and records returned before the
        // files show up in queue/, so no scan sees a file without its record.
        var sourcePaths = batches.moveFilesFrom(project, BatchState.AWAITING_REVIEW, fileNames,
                moved -> {
                    moved.values().forEach(name -> batches.forgetFile(project, name));
                    outcome.set(fileIndex.returnFilesFromReview(project, moved,
                            returnFunction(returnType, reviewerUpdate)));
                    movedToQueue.putAll(moved);
                });
        // An empty result means the move did not happen at all and the callback did not run, so
        // outcome is still null and must not be read.
        if (sourcePaths.isEmpty()) {
            log.info("Cannot return the files in review/ of project {} to the queue: files are being added to it.",
                    project.id());
            return List.of();
        }
        outcome.get().retiredInputNames().forEach(name -> batchLogger.logFileReplaced(
                project, name, BatchLogger.Replacement.RECORD_OF_GONE_FILE));
        List<String> succeeded = new ArrayList<>();
        outcome.get().entries().forEach((originalName, record) -> {
            // A returned record whose file has no source path did not move; its record is put back
            // to INPUT under the queued name it was given.
            Path sourcePath = sourcePaths.get().get(originalName);
            if (sourcePath == null) {
                restoreRecord(project, record, new StageSnapshot(ProjectFileRecord.Stage.INPUT,
                        movedToQueue.get(originalName)));
                return;
            }
            logReturn(project, originalName, sourcePath.getFileName().toString(), returnType.logReason());
            succeeded.add(originalName);
        });
        return succeeded;
    }

    /** Under the project's read lock and monitor. */
    private ReturnResult returnOneFromReview(ProjectEntity project, String fileName, ReviewReturn returnType,
                                             UnaryOperator<ProjectFileRecord> reviewerUpdate) {
        // Checked first so a file gone from review/ is rejected before any record id is created
        // for it.
        if (batches.findFile(project, BatchState.AWAITING_REVIEW, fileName).isEmpty()) {
            log.info("Cannot return {} of project {} from review/ to the queue: it is not on disk.",
                    fileName, project.id());
            return rejected(new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.FILE_MISSING));
        }
        String id = fileIndex.ensureReviewRecordId(project, fileName);
        // The record counts only if the REVIEW row holder has the id just ensured; otherwise the
        // file returns without a record.
        ProjectFileRecord fileRecord = id == null ? null : fileIndex.findRowHolder(
                        project, ProjectFileRecord.Stage.REVIEW, fileName)
                .filter(record -> record.id().equals(id)).orElse(null);
        if (fileRecord == null) {
            log.warn("{} of project {} has no record it can return on; it returns as a new file.",
                    fileName, project.id());
        }
        var snapshot = fileRecord == null ? null
                : new StageSnapshot(fileRecord.stage(), fileRecord.inputName());
        java.util.Optional<Path> destination;
        try {
            destination = batches.findFile(project, BatchState.AWAITING_REVIEW, fileName).flatMap(source ->
                    batches.moveFileIn(project, source, fileName, sourcePath -> commitReturn(project, fileRecord, snapshot, sourcePath,
                            returnFunction(returnType, reviewerUpdate))));
        } catch (RuntimeException e) {
            restoreRecord(project, fileRecord, snapshot);
            throw e;
        }
        // An empty destination means the move was refused, for example while files are being
        // added; the record may already have changed, so it is restored.
        if (destination.isEmpty()) {
            restoreRecord(project, fileRecord, snapshot);
            log.info("Cannot return {} of project {} from review/ to the queue: files are being added to it.",
                    fileName, project.id());
            return rejected(new ProjectOperationOutcome.Rejected(
                    ProjectOperationOutcome.Reason.FILES_BEING_ADDED));
        }
        String newName = destination.get().getFileName().toString();
        logReturn(project, fileName, newName, returnType.logReason());
        return new ReturnResult.Returned(newName);
    }

    private static ReturnResult rejected(ProjectOperationOutcome outcome) {
        return new ReturnResult.Rejected(outcome);
    }

    private static BiFunction<ProjectFileRecord, String, ProjectFileRecord> returnFunction(
            ReviewReturn returnType, UnaryOperator<ProjectFileRecord> reviewerUpdate) {
        // The reviewer's update is applied first and the return type second, so the return type
        // has the last word on the record.
        return (record, name) -> returnType.applyTo(reviewerUpdate.apply(record), name);
    }

    /**
     * Move the file at {@code sourcePath} back to {@code queue/} under the
     * record's input name and revert that record, under the project monitor.
     * When the move fails or does not happen, the record is put back.
     */
    public java.util.Optional<Path> returnOnRecord(ProjectEntity project, ProjectFileRecord record,
                                                   Path sourcePath) {
        // Takes only the monitor, not the read lock; callers are expected to hold whatever project
        // lock they need.
        synchronized (monitorFor(project)) {
            // Taken before the move so restoreRecord can tell whether commitReturn changed the
            // record.
            var snapshot = new StageSnapshot(record.stage(), record.inputName());
            java.util.Optional<Path> destination;
            try {
                destination = batches.moveFileIn(project, sourcePath, record.inputName(),
                        name -> commitReturn(project, record, snapshot, name,
                                (current, queuedName) -> current.revertedToQueue(queuedName)));
            } catch (RuntimeException e) {
                restoreRecord(project, record, snapshot);
                throw e;
            }
            if (destination.isEmpty()) {
                restoreRecord(project, record, snapshot);
            }
            return destination;
        }
    }

    public void logReturn(ProjectEntity project, String fileName, String newName, String reason) {
        batchLogger.logEvent(project, BatchLogger.Event.RETURNED_TO_QUEUE,
                "file=" + fileName, "reason=" + reason);
        batchLogger.logFileRenamed(project, fileName, newName);
        log.info("Returned {} of project {} to the queue as {} ({}).",
                fileName, project.id(), newName, reason);
    }

    private Object monitorFor(ProjectEntity project) {
        // One monitor per project id, created on first use and kept for the life of the service.
        return monitors.computeIfAbsent(project.id(), id -> new Object());
    }

    /** Under the shared read lock and the project monitor. */
    private ProjectOperationOutcome returnJob(ProjectEntity project, BatchJobEntity job,
                                              ProjectFileRecord fileRecord) {
        java.util.Optional<ProjectFileRecord> recorded =
                fileRecord == null ? java.util.Optional.empty() : findStoredRecord(project, fileRecord);
        // A given record that is no longer in the index with the same id and stage means another
        // step moved it; returning now would overwrite that change.
        if (fileRecord != null && recorded.isEmpty()) {
            log.info("Skipped returning {} of project {} to the queue: its state changed meanwhile.",
                    job.getFileName(), project.id());
            return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.FILE_STATE_CHANGED);
        }
        java.util.Optional<Path> onDisk = batches.findFile(project, job.getState(), job.getFileName());
        if (onDisk.isEmpty()) {
            log.info("Cannot return {} of project {} to the queue: it is not on disk.",
                    job.getFileName(), project.id());
            return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.FILE_MISSING);
        }
        return returnWithRecord(project, job,
                findRecordForPath(project, job, onDisk.get()).or(() -> recorded).orElse(null), onDisk.get());
    }

    /**
     * Find the record of the file on disk among the records whose stamp
     * matches it: the holder of the job's row, else a record left waiting in
     * the queue.
     */
    private java.util.Optional<ProjectFileRecord> findRecordForPath(ProjectEntity project, BatchJobEntity job,
                                                                    Path path) {
        var stamp = InputFileStamp.stampOf(path);
        // Only records whose stamp shows the same file are candidates, which keeps another file of
        // the same name from taking over a record.
        var records = fileIndex.readIndex(project).stream()
                .filter(record -> InputFileStamp.isSameFile(record.inputStamp(), stamp))
                .toList();
        var holder = ProjectFileRecord.holderOfRow(records, job.getState().indexStage(), job.getFileName());
        return holder.isPresent() ? holder : findRecordAmong(project, job, records);
    }

    private java.util.Optional<ProjectFileRecord> findRecordAmong(ProjectEntity project, BatchJobEntity job,
                                                                  List<ProjectFileRecord> records) {
        var prepared = records.stream()
                .filter(record -> record.stage() == ProjectFileRecord.Stage.INPUT
                        && batches.findFile(project, BatchState.PENDING, record.inputName()).isEmpty())
                .findFirst();
        prepared.ifPresent(record -> log.info(
                "{} of project {} returns on its record {}, left waiting as {} by a return that did not finish.",
                job.getFileName(), project.id(), record.id(), record.inputName()));
        return prepared;
    }

    /**
     * A file with a record returns on that record. When the file on disk is
     * another file than the record's, the old record is deleted and the file
     * returns without one.
     */
    private ProjectOperationOutcome returnWithRecord(ProjectEntity project, BatchJobEntity job,
                                                     ProjectFileRecord fileRecord, Path path) {
        // A missing stamp on either side is not counted as a change, so an unreadable file keeps
        // its record.
        boolean replaced = fileRecord != null && isChanged(fileRecord, path);
        var recordToReturn = replaced ? null : fileRecord;
        var snapshot = fileRecord == null ? null
                : new StageSnapshot(fileRecord.stage(), fileRecord.inputName());
        if (replaced) {
            fileIndex.deleteRecord(project, fileRecord.id());
            // The snapshot records the deletion so restoreRecord does not try to bring the deleted
            // record back.
            snapshot.set(ProjectFileRecord.Stage.DELETED, fileRecord.inputName());
        }
        // fileRecord goes in for restoring and recordToReturn for committing; they differ only
        // when the file was replaced, and then nothing is committed.
        var destination = returnIndexed(project, job, fileRecord, recordToReturn, snapshot);
        if (destination.isEmpty()) {
            log.info("Cannot return {} of project {} to the queue: files are being added to it.",
                    job.getFileName(), project.id());
            return new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.FILES_BEING_ADDED);
        }
        logQueuedReturn(project, job, destination.get(), replaced);
        return new ProjectOperationOutcome.Success();
    }

    private void logQueuedReturn(ProjectEntity project, BatchJobEntity job, Path destination, boolean replaced) {
        if (replaced) {
            log.info("{} of project {} changed since it stopped; it returned to the queue as another file.",
                    job.getFileName(), project.id());
            batchLogger.logFileReplaced(project, job.getFileName(),
                    BatchLogger.Replacement.STAMP_CHANGED);
        }
        String newName = destination.getFileName().toString();
        batchLogger.logEvent(project, BatchLogger.Event.RETURNED_TO_QUEUE, "file=" + job.getFileName());
        batchLogger.logFileRenamed(project, job.getFileName(), newName);
        log.info("Returned {} of project {} to the queue as {}.", job.getFileName(), project.id(), newName);
    }

    /**
     * Move the job's file back to {@code queue/}, returning the record during
     * the move. When the move fails or does not happen, the record is put back.
     */
    private java.util.Optional<Path> returnIndexed(ProjectEntity project, BatchJobEntity job,
                                                   ProjectFileRecord fileRecord, ProjectFileRecord recordToReturn,
                                                   StageSnapshot snapshot) {
        java.util.Optional<Path> destination;
        try {
            destination = batches.findFile(project, job.getState(), job.getFileName()).flatMap(source ->
                    batches.moveFileIn(project, source, job.getFileName(), name -> commitReturn(project, recordToReturn, snapshot, name, ProjectFileRecord::returnedToQueue)));
        } catch (RuntimeException e) {
            restoreRecord(project, fileRecord, snapshot);
            throw e;
        }
        if (destination.isEmpty()) {
            restoreRecord(project, fileRecord, snapshot);
        }
        return destination;
    }

    /** The record the index holds now with the same id and stage as the given one. */
    private java.util.Optional<ProjectFileRecord> findStoredRecord(ProjectEntity project, ProjectFileRecord fileRecord) {
        return fileIndex.readIndex(project).stream()
                .filter(record -> record.id().equals(fileRecord.id()) && record.stage() == fileRecord.stage())
                .findFirst();
    }

    /** Whether the file at the path is another file than the one the record was stamped from. */
    private static boolean isChanged(ProjectFileRecord fileRecord, Path path) {
        return InputFileStamp.isAnotherFile(fileRecord.inputStamp(), InputFileStamp.stampOf(path));
    }

    /**
     * Run during the move with the file's name in {@code queue/}: forgets that
     * name, retires another record waiting under it and returns the record.
     */
    private void commitReturn(ProjectEntity project, ProjectFileRecord fileRecord,
                              StageSnapshot snapshot, String queuedName,
                              BiFunction<ProjectFileRecord, String, ProjectFileRecord> update) {
        // The queued name is forgotten first so the file is taken as one returned, not as a newly
        // added file.
        batches.forgetFile(project, queuedName);
        // A record waiting under this name that is not the returning one is retired.
        if ((fileRecord == null || !snapshot.isInputNamed(queuedName))
                && !fileIndex.retireWaitingFor(project, queuedName).isEmpty()) {
            batchLogger.logFileReplaced(project, queuedName, BatchLogger.Replacement.RECORD_OF_GONE_FILE);
        }
        if (fileRecord == null) {
            return;
        }
        if (!fileIndex.returnRecordToQueue(project, fileRecord.id(), queuedName,
                snapshot::matchesRecord, update)) {
            // Throwing makes the move fail, so the file stays where it was and the caller restores
            // the record.
            throw new UncheckedIOException(new IOException("the file index did not take the return of " + queuedName));
        }
        // Records the new state so a later restore compares against what the index now holds.
        snapshot.set(ProjectFileRecord.Stage.INPUT, queuedName);
    }

    /** Put the record back when a failed return has changed it. */
    private void restoreRecord(ProjectEntity project, ProjectFileRecord fileRecord, StageSnapshot snapshot) {
        // Nothing to do when there is no record or the index already matches the last known state.
        if (fileRecord == null || snapshot.matchesRecord(fileRecord)) {
            return;
        }
        // Reverts only while the record still matches the snapshot's check, so a change made by
        // someone else meanwhile is not overwritten.
        if (!fileIndex.replaceRecordIf(project, fileRecord, snapshot::matchesRecord)) {
            log.error("The record of {} in project {} was not put back after its return to the queue failed.",
                    fileRecord.inputName(), project.id());
        }
    }

    /** The stage and input name of a record as a return last saw them. */
    @AllArgsConstructor
    private static final class StageSnapshot {

        private ProjectFileRecord.Stage stage;
        private String inputName;

        boolean matchesRecord(ProjectFileRecord fileRecord) {
            // Objects.equals because the input name may be null.
            return fileRecord.stage() == stage
                    && Objects.equals(inputName, fileRecord.inputName());
        }

        boolean isInputNamed(String name) {
            // Only an INPUT record is waiting under a name in queue/.
            return stage == ProjectFileRecord.Stage.INPUT && name.equals(inputName);
        }

        void set(ProjectFileRecord.Stage stage, String inputName) {
            this.stage = stage;
            this.inputName = inputName;
        }
    }
}
