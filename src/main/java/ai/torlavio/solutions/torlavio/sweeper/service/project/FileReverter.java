/*
 * Takes a finished file back out of output/, under the project's read lock. It first checks that
 * the index still shows the record as finished, then extracts the original from the record's
 * history entry into a scratch directory and tries to read the decisions stored with it. Readable
 * decisions that can still be resumed send the file to review/ and store them as its scan;
 * otherwise the file goes back to the input queue. Only then is the anonymized copy deleted, and
 * each step that fails undoes the ones before it, so the index, the folders and the stored scans
 * change together or not at all.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ReviewScanStore;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ScanIdentity;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.ResumeChecks;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Takes a finished file back out of {@code output/}: to {@code review/} when its decisions can be read
 * from its history entry, to the input queue when they cannot. Its anonymized copy is deleted; when that
 * fails, the restored file is taken back out.
 */
@Slf4j
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class FileReverter {

    /**
     * The class keeps no state of its own between calls; every change goes through these final
     * collaborators.
     */
    private final ProjectStorage store;
    private final ProjectFileIndex fileIndex;
    private final DocumentArchiveService archives;
    private final ReviewSessionMapper documents;
    private final ReviewScanStore batches;
    private final ProjectLocks locks;
    private final ProjectReturnService returns;
    private final BatchLogger batchLog;

    /*package*/
    static final String saveFailureMessage = "nie udało się zapisać wyniku skanowania (brak miejsca na dysku albo plik zablokowany przez inny program). Plik wynikowy pozostaje bez zmian.";

    /**
     * Sends {@code record} back to {@code review/} or to the input queue, under the project's read lock.
     *
     * <p>A {@link RevertOutcome.Rejected} names why nothing was done; a {@link RevertOutcome.Failed} carries
     * the error that stopped it.</p>
     */
    public RevertOutcome revert(final ProjectEntity project, final ProjectFileRecord record) {
        // A read lock, so several reverts in one project can run together, while anyone holding
        // the same project's write lock keeps them all out.
        final Lock projectLock = locks.readLockFor(project.id());
        // tryAcquire waits at most two seconds and also returns false when the thread is
        // interrupted; either way the project is reported busy and nothing is touched.
        if (!ProjectLocks.tryAcquire(projectLock)) {
            log.info("Cannot send {} back to review/ in project {}: the project is being rebuilt or emptied right now.", record.inputName(), project.id());
            return new RevertOutcome.Rejected(RevertOutcome.Reason.PROJECT_BUSY);
        }
        try {
            // The record may have changed in the index since the caller read it.
            if (!stillMatches(project, record)) {
                log.info("Skipped sending {} back to review/ in project {}: its state changed before the confirmation was given.", record.inputName(), project.id());
                return new RevertOutcome.Rejected(RevertOutcome.Reason.STATE_CHANGED);
            }
            // A record with no archive id gives an empty result here without any lookup, so it is
            // rejected as ORIGINAL_MISSING.
            final Optional<ArchiveEntry> entry = findArchiveEntry(project, record);
            if (entry.isEmpty()) {
                log.info("Cannot send {} back to review/ in project {}: its original is no longer in the project's history.", record.inputName(), project.id());
                return new RevertOutcome.Rejected(RevertOutcome.Reason.ORIGINAL_MISSING);
            }
            final RevertOutcome outcome = revertFromArchive(project, record, entry.get());
            logOutcome(project, record, outcome);
            return outcome;
        } finally {
            // Runs on every path after a successful acquire, including the rejections, so the lock
            // is never left held.
            projectLock.unlock();
        }
    }

    /** Logs a successful revert to the batch log; a return to the queue is also logged as a return. */
    private void logOutcome(ProjectEntity project, ProjectFileRecord record, RevertOutcome outcome) {
        // Success and Skipped both count as reverted in the batch log; Rejected and Failed
        // outcomes log nothing here.
        if (outcome instanceof RevertOutcome.Success || outcome instanceof RevertOutcome.Skipped) {
            batchLog.logEvent(project, BatchLogger.Event.REVERTED, "file=" + record.inputName());
        }
        if (outcome instanceof RevertOutcome.Skipped skipped) {
            // skipped.inputName() is the name the file was queued under, which can differ from
            // record.inputName().
            returns.logReturn(project, record.inputName(), skipped.inputName(), skipped.queueReason().logReason());
        }
    }

    /**
     * True while the index still holds the record at the {@code OUTPUT} stage under the same output name.
     */
    private boolean stillMatches(ProjectEntity project, ProjectFileRecord record) {
        // The caller's own copy must already be at OUTPUT and have an output name; otherwise this
        // returns false without reading the index, and the null check also keeps the later equals
        // call from failing.
        if (record.stage() != ProjectFileRecord.Stage.OUTPUT || record.outputName() == null) {
            return false;
        }
        // A record missing from the index counts as changed. For example, if the index now holds
        // the same id at the OUTPUT stage but under a different output name, this returns false.
        return fileIndex.readIndex(project).stream()
                .filter(current -> record.id().equals(current.id()))
                .findFirst()
                .map(current -> current.stage() == ProjectFileRecord.Stage.OUTPUT
                        && record.outputName().equals(current.outputName()))
                .orElse(false);
    }

    public Optional<ArchiveEntry> findArchiveEntry(ProjectEntity project, ProjectFileRecord record) {
        final String archiveId = record.archiveId();
        if (archiveId == null) return Optional.empty();
        return archives.findArchive(project, archiveId);
    }

    private RevertOutcome revertFromArchive(ProjectEntity project, ProjectFileRecord record, ArchiveEntry entry) {
        // Declared outside the try so the finally block can wipe the scratch directory; it is
        // still null if newCopyDirectory throws.
        Path work = null;
        try {
            work = store.newCopyDirectory(project);
            // The original sits in the scratch directory that the finally block wipes, so each
            // branch below has to place it elsewhere before this method returns.
            final Path original = archives.extractOriginal(project, entry, work);
            final Optional<DocumentEntity> decisions = readDecisions(project, record, entry);
            if (decisions.isEmpty()) {
                return returnToQueue(project, record, original, RevertOutcome.QueueReason.NO_DECISIONS);
            }
            // Decisions that ResumeChecks will not accept for this input name are not reviewed;
            // the file goes to the queue with OLDER_VERSION_DECISIONS.
            if (ResumeChecks.cannotResume(record.inputName(), decisions.get())) {
                return returnToQueue(project, record, original, RevertOutcome.QueueReason.OLDER_VERSION_DECISIONS);
            }
            return queueForReview(project, record, original, decisions.get());
        } catch (IOException | RuntimeException e) {
            log.error("Could not send {} back to review/ in project {}.", record.inputName(), project.id(), e);
            return new RevertOutcome.Failed(e);
        } finally {
            store.wipe(work);
        }
    }

    private RevertOutcome queueForReview(ProjectEntity project, ProjectFileRecord record,
                                         Path original, DocumentEntity decisions) {
        // The flag is set inside the callback, so the catch below knows whether the index was
        // already changed when placeInReview threw.
        final AtomicBoolean reviewReverted = new AtomicBoolean();
        // placeInReview receives this digest; its hex value afterwards becomes the content part of
        // the ScanIdentity the decisions are stored under.
        final MessageDigest oldDigest = ProjectStorage.newDigest();
        final Optional<Path> parked;
        try {
            parked = store.placeInReview(project, original, record.inputName(),
                    () -> {
                        // The same boolean is handed back to placeInReview as the callback's
                        // result.
                        reviewReverted.set(fileIndex.revertReview(project, record.id()));
                        return reviewReverted.get();
                    },
                    oldDigest);
        } catch (RuntimeException e) {
            // The index was already changed: put the record back before rethrowing.
            if (reviewReverted.get()) {
                fileIndex.replaceRecord(project, record);
            }
            throw e;
        }
        // An empty result means the name is taken in review/; this returns Rejected without
        // undoing anything here.
        if (parked.isEmpty()) {
            log.info("Cannot send {} back to review/ in project {}: another file is already waiting there under that name.", record.inputName(), project.id());
            return new RevertOutcome.Rejected(RevertOutcome.Reason.REVIEW_NAME_TAKEN);
        }
        try {
            // The scan is keyed by the record id plus the hex digest, for example the id with a
            // 64-character hex string for a SHA-256 digest.
            final ScanIdentity identity = new ScanIdentity(record.id(), HexFormat.of().formatHex(oldDigest.digest()));
            // If the scan cannot be stored, the index record, the scan and the review copy are
            // rolled back, and the outcome is Failed with saveFailureMessage.
            if (!batches.persist(project, identity, record.inputName(), decisions)) {
                restoreIndexRecord(project, record);
                return new RevertOutcome.Failed(new IOException(saveFailureMessage));
            }
            // A present reason (EXPORT_MISSING or EXPORT_LOCKED) means the anonymized copy is
            // still there, so everything done so far is undone before the rejection.
            final Optional<RevertOutcome.Reason> deleteOutcome = deleteOutputCopy(project, record);
            if (deleteOutcome.isPresent()) {
                restoreIndexRecord(project, record);
                return new RevertOutcome.Rejected(deleteOutcome.get());
            }
        } catch (RuntimeException e) {
            restoreIndexRecord(project, record);
            throw e;
        }
        // Reached only after the scan is stored and the anonymized copy is deleted.
        log.info("Sent {} back to review/ in project {}; its anonymized copy {} is gone.", record.inputName(), project.id(), record.outputName());
        return new RevertOutcome.Success();
    }

    private RevertOutcome returnToQueue(ProjectEntity project, ProjectFileRecord record,
                                        Path original, RevertOutcome.QueueReason reason) {
        // An empty result rejects the revert as FILES_BEING_ADDED; nothing has been changed at
        // this point.
        final Optional<Path> returnedAs = returns.returnOnRecord(project, record, original);
        if (returnedAs.isEmpty()) {
            log.info("Cannot send {} back to the queue in project {}: files are being added to it.", record.inputName(), project.id());
            return new RevertOutcome.Rejected(RevertOutcome.Reason.FILES_BEING_ADDED);
        }
        // The name the file was queued under, which may differ from its input name.
        final String queuedName = returnedAs.get().getFileName().toString();
        try {
            final Optional<RevertOutcome.Reason> deleteOutcome = deleteOutputCopy(project, record);
            if (deleteOutcome.isPresent()) {
                // The undo looks for the file under the queued name, since that is where
                // returnOnRecord placed it.
                moveBackToInput(project, record, queuedName);
                return new RevertOutcome.Rejected(deleteOutcome.get());
            }
        } catch (RuntimeException e) {
            moveBackToInput(project, record, queuedName);
            throw e;
        }
        log.info("Sent {} back to the queue in project {} as {}, with no decisions to review it with ({}); its anonymized copy {} is gone.",
                record.inputName(), project.id(), queuedName, reason, record.outputName());
        return new RevertOutcome.Skipped(queuedName, reason);
    }

    /** Empty when the history entry has no decisions or they cannot be read. */
    private Optional<DocumentEntity> readDecisions(ProjectEntity project, ProjectFileRecord record, ArchiveEntry entry) {
        // Read errors become an empty result, so a file whose decisions cannot be read still goes
        // back to the queue instead of failing the revert.
        try {
            // An empty session from the archive also gives an empty result, which is logged below.
            final Optional<DocumentEntity> decisions = archives.openSession(project, entry.fileId()).map(documents::toDocumentEntity);
            if (decisions.isEmpty()) {
                log.warn("The history entry for {} in project {} carries no decisions; it returns to the queue to be scanned and reviewed.", record.inputName(), project.id());
            }
            return decisions;
        } catch (RuntimeException e) {
            log.warn("Could not read the decisions made on {} in project {}; it returns to the queue to be scanned and reviewed.", record.inputName(), project.id(), e);
            return Optional.empty();
        }
    }

    /** {@link Optional#empty()} means the copy is gone and the file's restoration may proceed. */
    private Optional<RevertOutcome.Reason> deleteOutputCopy(ProjectEntity project, ProjectFileRecord record) {
        try {
            // A false result means the copy was not found and maps to EXPORT_MISSING; an exception
            // maps to EXPORT_LOCKED. Both make the caller undo the restore.
            if (store.deleteFile(project, BatchState.DONE, record.outputName())) return Optional.empty();
            log.error("Restored {} to review/ in project {} but its anonymized copy {} was not found on disk — most likely renamed or moved outside the app; taking the restored file back out.", record.inputName(), project.id(), record.outputName());
            return Optional.of(RevertOutcome.Reason.EXPORT_MISSING);
        } catch (RuntimeException e) {
            log.error("Restored {} to review/ in project {} but could not delete its anonymized copy {}; taking the restored file back out.", record.inputName(), project.id(), record.outputName(), e);
            return Optional.of(RevertOutcome.Reason.EXPORT_LOCKED);
        }
    }

    /** Puts the index record back, drops the stored scan and takes the file back out of {@code review/}. */
    private void restoreIndexRecord(ProjectEntity project, ProjectFileRecord record) {
        // A failed replace is only logged; the scan and the review copy are still removed below.
        if (!fileIndex.replaceRecord(project, record)) {
            log.error("Could not put the index record for {} in project {} back the way it was; it may now read as waiting for review while its anonymized copy is still in output/.", record.inputName(), project.id());
        }
        // Stored scans are removed by input name, not by the ScanIdentity they were saved under.
        batches.deleteScan(project, record.inputName());
        try {
            // A failure here is logged and not rethrown, so callers always go on to return their
            // own outcome or rethrow their own exception.
            store.deleteFile(project, BatchState.AWAITING_REVIEW, record.inputName());
        } catch (RuntimeException e) {
            log.error("Could not take {} back out of review/ in project {}; it may now show as both waiting and finished until one of the two copies is removed.", record.inputName(), project.id(), e);
        }
    }

    /** Undoes a return to the queue, unless the record has moved on since. */
    private void moveBackToInput(ProjectEntity project, ProjectFileRecord record, String queuedName) {
        // The record is put back only if the index still shows it at INPUT under the queued name,
        // as returnOnRecord left it; if the queued file has been renamed or has moved to another
        // stage, both the file and the index are left alone.
        if (!fileIndex.replaceRecordIf(project, record, current ->
                current.stage() == ProjectFileRecord.Stage.INPUT && queuedName.equals(current.inputName()))) {
            log.error("The record of {} in project {} moved on after its return to the queue; the returned file {} is left in input/ beside its anonymized copy.", record.inputName(), project.id(), queuedName);
            return;
        }
        try {
            // Deletes from the pending folder under the queued name, matching the record that was
            // checked above.
            store.deleteFile(project, BatchState.PENDING, queuedName);
        } catch (RuntimeException e) {
            log.error("Could not take {} back out of input/ in project {}; it may wait there beside its finished copy.", queuedName, project.id(), e);
        }
    }
}
