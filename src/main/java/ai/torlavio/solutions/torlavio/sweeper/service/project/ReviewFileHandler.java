package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ExportWriter;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ReviewScanStore;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ScanWaitRegistry;

import java.util.ArrayList;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Operations on files in {@code review/}: returning a file to {@code queue/},
 * moving a file that cannot be decrypted to {@code error/}, and returning the
 * files that have no saved scan.
 */
@Slf4j
@RequiredArgsConstructor
public class ReviewFileHandler {

    /** The message given with a file that cannot be decrypted when opened for review. */
    static final String UNREADABLE_MESSAGE = "Nie udało się odszyfrować pliku przy otwieraniu do weryfikacji.";

    private final ProjectReturnService returner;
    private final ProjectStorage batches;
    private final ProjectFileIndex fileIndex;
    private final ReviewScanStore scanStore;
    private final ScanWaitRegistry reviewStore;
    private final BatchLogger batchLogger;
    private final ProjectLocks projectLocks;
    private final ReviewDateResolver pathPolicy;

    /** Return a file from {@code review/} to {@code queue/}; once it returned, its scan is deleted and its wait completed. */
    public ReturnResult returnFromReview(ProjectEntity project, String fileName, ReviewReturn returnType) {
        var result = returner.returnFromReview(
                project, fileName, returnType, pathPolicy.reviewerFor(project));
        // Scan and wait are cleared only when the file actually returned; a rejected file keeps
        // both.
        if (result instanceof ReturnResult.Returned) {
            scanStore.deleteScan(project, fileName);
            reviewStore.complete(project, fileName);
        }
        return result;
    }

    /**
     * Move a file in {@code review/} that cannot be decrypted to
     * {@code error/}, under the project's read lock. Returns whether it was
     * moved.
     */
    public boolean moveUnreadable(ProjectEntity project, String fileName) {
        var lock = projectLocks.readLockFor(project.id());
        if (!ProjectLocks.tryAcquire(lock)) {
            log.info("{} of project {} that cannot be decrypted is not moved to error/: the project is busy.",
                    fileName, project.id());
            return false;
        }
        try {
            // Looked up under the read lock, so the file cannot be moved by a write-locked step
            // between the check and the export.
            var source = batches.findFile(project, BatchState.AWAITING_REVIEW, fileName);
            if (source.isEmpty()) {
                log.info("{} of project {} that cannot be decrypted is gone from review/; nothing is moved.",
                        fileName, project.id());
                return false;
            }
            var exportHandler = new ExportWriter(batches, fileIndex, batchLogger);
            // The record id is ensured before export so the error move updates that record, not
            // one looked up by name.
            String recordId = fileIndex.ensureReviewRecordId(project, fileName);
            var movedName = exportHandler.exportFileUpdating(project, source.get(), recordId, UNREADABLE_MESSAGE,
                    pathPolicy.reviewerFor(project));
            // The scan and wait are cleared only after the export succeeded; an exception leaves
            // them in place.
            scanStore.deleteScan(project, fileName);
            reviewStore.complete(project, fileName);
            batchLogger.logEvent(project, BatchLogger.Event.REVIEW_UNREADABLE, "file=" + fileName);
            log.warn("{} in review/ of project {} cannot be decrypted; moved to error/ as {}.",
                    fileName, project.id(), movedName);
            return true;
        } catch (RuntimeException e) {
            log.error("Could not move {} of project {}, which cannot be decrypted, to error/.", fileName, project.id(), e);
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return every file in {@code review/} that has no saved scan to
     * {@code queue/} to be scanned again, under the project's write lock.
     */
    public void recheckScans(ProjectEntity project) {
        // The write lock keeps other steps off review/ while it is listed, but returnAllFromReview
        // takes the read lock itself, so it depends on that lock allowing a read while the same
        // thread holds the write.
        var lock = projectLocks.writeLockFor(project.id());
        if (!ProjectLocks.tryAcquire(lock)) {
            log.warn("The files in review/ of project {} are not checked for their scans: the project is busy; the next Start checks them.",
                    project.id());
            return;
        }
        try {
            var unscanned = new ArrayList<String>();
            for (var file : batches.listReviewFiles(project)) {
                String fileName = file.getFileName().toString();
                // Files with a saved scan stay in review/.
                if (scanStore.hasPersistedScan(project, fileName)) {
                    continue;
                }
                log.warn("{} in review/ of project {} has no scan saved; it returns to the queue to be scanned again.",
                        fileName, project.id());
                unscanned.add(fileName);
            }
            // Only the names that actually returned have their scan and wait cleared.
            for (var fileName : returner.returnAllFromReview(
                    project, unscanned, ReviewReturn.SCAN_MISSING, pathPolicy.reviewerFor(project))) {
                scanStore.deleteScan(project, fileName);
                reviewStore.complete(project, fileName);
            }
        } finally {
            lock.unlock();
        }
    }
}
