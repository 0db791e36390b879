package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.FileDate;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.project.InputFileStamp;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectLocks;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage.ExportRecord;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Settles exports from {@code review/} to {@code output/} that were interrupted. Recovery reads the
 * export's note, the file in {@code output/} and the file the note names in {@code review/}, and then
 * records the export, takes it back, or puts the record back to {@code review/}.
 */
@Slf4j
@RequiredArgsConstructor
public class ExportRecovery {

    private final ProjectStorage batches;
    private final ProjectFileIndex fileIndex;
    private final ReviewScanStore reviewScans;
    private final BatchLogger batchLog;
    private final ProjectLocks projectLocks;

    /**
     * Settles every review/ export the project still notes, under the project's write lock. When the
     * lock cannot be taken, the exports are left for the next {@code Start}.
     */
    public void recoverProject(ProjectEntity project) {
        // The write lock keeps other writers of the project out while notes, files and records are
        // compared and changed.
        var lock = projectLocks.writeLockFor(project.id());
        // tryAcquire does not block: a busy project is skipped, not waited on.
        if (!ProjectLocks.tryAcquire(lock)) {
            log.warn("Recovery: the review exports of project {} are not settled: the project is busy; the next Start settles them.",
                    project.id());
            return;
        }
        try {
            // Each export is settled on its own: a failure leaves only its note for the next Start.
            for (var exportName : listReviewExports(project)) {
                try {
                    recoverExportFile(project, exportName);
                } catch (RuntimeException failure) {
                    log.error("Recovery: the export of {} from review/ in project {} could not be settled; "
                            + "its note is left for the next Start.", exportName, project.id(), failure);
                }
            }
        } finally {
            // Released in finally, so neither a failing export nor a failing listing leaves the
            // project locked.
            lock.unlock();
        }
    }

    /**
     * Settles the review/ export noted under one name.
     */
    public void recoverExport(ProjectEntity project, String exportName) {
        // Unlike recoverProject, this takes no project lock and lets any failure reach the caller.
        recoverExportFile(project, exportName);
    }

    private Iterable<String> listReviewExports(ProjectEntity project) {
        try {
            return batches.reviewExportNames(project);
        } catch (UncheckedIOException failure) {
            // Exports that cannot be listed are left for the next Start.
            log.error("Recovery: the review exports of project {} cannot be listed; they are left for the next Start.",
                    project.id(), failure);
            // An empty list means recoverProject settles nothing, and the lock is still released.
            return List.of();
        }
    }

    private void recoverExportFile(ProjectEntity project, String exportName) {
        var record = batches.findExportRecord(project, exportName);
        if (record.isEmpty()) {
            // Nothing noted: only the entry is cleared.
            batches.clearExportNote(project, exportName);
            return;
        }
        // From here on, log is the export's note; the class logger is reached as this.log.
        var log = record.get();
        // Empty when no output name is noted, no file has that name, or the file there carries
        // another stamp.
        var outputFile = findOutputFile(project, exportName, log);
        var reviewFile = batches.findFile(project, BatchState.AWAITING_REVIEW, exportName);
        // The file in review/ under the noted name counts as the noted file unless its stamp shows
        // another file.
        var reviewIsId = reviewFile.isPresent()
                && !InputFileStamp.isAnotherFile(log.reviewStamp(), InputFileStamp.stampOf(reviewFile.get()));
        // Three outcomes: no export means roll back only if the noted file waits in review/; an
        // export while the noted file still waits means take back; an export with the file gone or
        // replaced means record.
        if (outputFile.isEmpty()) {
            // The export never reached output/: the record goes back to review/ when the noted file
            // still waits there.
            this.log.info("Recovery: the export of {} from review/ in project {} was interrupted before it was published; {}.",
                    exportName, project.id(), reviewIsId ? "the file waits in review/ as before"
                            : reviewFile.isPresent() ? "another file holds its name in review/ now" : "the file is no longer in review/");
            if (reviewIsId) {
                rollBackRecord(project, exportName, log);
            }
        } else if (reviewIsId) {
            // The export reached output/ while its file still waits in review/: the export is taken back.
            takeBackExport(project, exportName, log, outputFile.get());
        } else {
            // The export reached output/ and its file left review/: the export is recorded.
            recordExport(project, exportName, log, outputFile.get());
            if (reviewFile.isEmpty()) {
                // Nothing is left in review/ under that name, so its persisted scan is deleted.
                reviewScans.deleteScan(project, exportName);
            }
        }
        // Reached only when settling did not throw; an exception above keeps the note, so the next
        // Start tries again.
        batches.clearExportNote(project, exportName);
    }

    /**
     * Deletes the export from {@code output/} and puts the record back to {@code review/}.
     */
    private void takeBackExport(ProjectEntity project, String exportName, ExportRecord log, Path outputFile) {
        var outputName = outputFile.getFileName().toString();
        // A false result is only logged: an export that is already gone still leads to the
        // rollback below.
        if (!batches.deleteFile(project, BatchState.DONE, outputName)) {
            this.log.info("Recovery: the export {} of {} in project {} was already gone from output/.",
                    outputName, exportName, project.id());
        }
        rollBackRecord(project, exportName, log);
        this.log.info("Recovery: {} in project {} was cut off on its way out of review/; its export "
                + "{} is taken back and the file waits to be decided again.", exportName, project.id(), outputName);
    }

    /**
     * Records the export on the noted file record, stamped with the export's last-written date. Only a
     * record in {@code review/} or deleted takes it.
     */
    private void recordExport(ProjectEntity project, String exportName, ExportRecord log, Path outputFile) {
        var outputName = outputFile.getFileName().toString();
        // With no record id the export stays in output/, and the caller still clears the note.
        if (log.recordId() == null) {
            this.log.warn("Recovery: the export {} of {} from review/ in project {} names no record; it is kept as it is.",
                    outputName, exportName, project.id());
            return;
        }
        var record = fileIndex.findById(project, log.recordId());
        if (record.isEmpty()) {
            this.log.warn("Recovery: the export {} of {} from review/ in project {} has no record left to take it; it is kept as it is.",
                    outputName, exportName, project.id());
            return;
        }
        var stage = record.get().stage();
        // A record already at OUTPUT makes a repeated recovery a no-op.
        if (stage == ProjectFileRecord.Stage.OUTPUT) {
            // Already recorded.
            return;
        }
        if (stage != ProjectFileRecord.Stage.REVIEW && stage != ProjectFileRecord.Stage.DELETED) {
            this.log.warn("Recovery: the record of {} in project {} is {} now; its export {} is kept and not recorded.",
                    exportName, project.id(), stage, outputName);
            return;
        }
        // The record takes the export file's own date, not the time of recovery.
        var outputStamp = FileDate.lastWritten(outputFile);
        // A refused transition throws, so recoverExportFile keeps the note for the next Start.
        if (!fileIndex.transitionRecord(project, log.recordId(), current -> current.done(outputName, outputStamp))) {
            throw new IllegalStateException("the file index did not take the export " + outputName + " of " + exportName);
        }
        batchLog.logFileRenamed(project, exportName, outputName);
        this.log.info("Recovery: the export {} of {} from review/ in project {} is recorded.", outputName, exportName, project.id());
    }

    /**
     * Puts the noted record back to {@code review/}, but only while it is at OUTPUT under the noted
     * export name.
     */
    private void rollBackRecord(ProjectEntity project, String exportName, ExportRecord log) {
        if (log.recordId() == null) {
            return;
        }
        // Only a record still at OUTPUT under exactly the noted output name is rolled back; a
        // record that moved on or names another export is left alone.
        var owned = fileIndex.findById(project, log.recordId())
                .filter(it -> it.stage() == ProjectFileRecord.Stage.OUTPUT)
                .filter(it -> it.outputName() != null && it.outputName().equals(log.outputName()));
        if (owned.isEmpty()) {
            return;
        }
        if (fileIndex.transitionRecord(project, log.recordId(), ProjectFileRecord::rolledBackToReview)) {
            this.log.info("Recovery: the record of {} in project {} named an export that is not there; "
                    + "it waits in review/ with its file again.", exportName, project.id());
            return;
        }
        throw new IllegalStateException("the file index did not take the record of " + exportName + " back to review/");
    }

    private Optional<Path> findOutputFile(ProjectEntity project, String exportName, ExportRecord log) {
        if (log.outputName() == null) {
            // No output name noted: there is no export to look for.
            return Optional.empty();
        }
        // The file is looked up under the noted output name, which can differ from the review/
        // name.
        var outputFile = batches.findFile(project, BatchState.DONE, log.outputName());
        if (outputFile.isEmpty()) {
            return Optional.empty();
        }
        // The name alone is not enough: only a file whose stamp matches the noted one is the export.
        if (InputFileStamp.isSameFile(log.outputStamp(), InputFileStamp.stampOf(outputFile.get()))) {
            return outputFile;
        }
        this.log.warn("Recovery: {} in output/ of project {} is not known to be the export of {} from review/; "
                + "it is kept as it is.", log.outputName(), project.id(), exportName);
        return Optional.empty();
    }
}
