package ai.torlavio.solutions.torlavio.sweeper.app.review;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.DocumentTemplates;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizedFileExporter;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.PathPublisher;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.SaveCancelledException;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.HistoryNotWrittenException;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.DocumentIdentity;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ExportRecovery;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ExportResult;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ReviewScanStore;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ScanIdentity;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ScanWaitRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoversNotKeptException;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.ResumeChecks;
import ai.torlavio.solutions.torlavio.sweeper.service.progress.ProgressListener;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileIntegrityException;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileRecordHandle;
import ai.torlavio.solutions.torlavio.sweeper.service.project.HashedCopy;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectActivator;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectLocks;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectOperationOutcome;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ReturnResult;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ReviewFileHandler;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ReviewReturn;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.template.DocumentTemplateApplier;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplateOffers;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.ErrorMessages;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Opens a scanned document in the editor for review and anonymization, and exports its result
 * to {@code output/}.
 */
@Slf4j
@RequiredArgsConstructor
public class ReviewEditorLauncher {

    /**
     * Throws away whatever an aborted export left behind.
     */
    void discardHalfWrittenOutputs(ProjectEntity project) {
        storageService.discardHalfWrittenOutputs(project);
    }

    /**
     * Receives the outcome of an export once the file has left {@code review/}.
     */
    @FunctionalInterface
    public interface ExportListener {
        void onExported(ExportResult result);
    }

    private final ProjectStorage storageService;
    private final AnonymizedFileExporter anonymizationService;
    private final ScanWaitRegistry reviewSaveLatches;
    private final ReviewScanStore reviewScanStore;
    private final ReviewSessionMapper sessionService;
    private final DocumentArchiveService archiveService;
    private final ProjectLocks lockRegistry;
    private final Edition edition;
    private final ExtensionSet supportedFormats;
    private final ProjectFileIndex fileIndex;
    private final ReviewFileHandler reviewFileReturns;
    private final TemplateOffers scanTemplates;
    private final DocumentTemplateApplier templateApplier;

    /**
     * Everything that belongs to one opening of a document in the editor for review: the project,
     * the job it comes from, the editor and the callbacks that hand the file back. The atomic
     * references hold the parts that change while the review runs.
     */
    public record ReviewSession(ProjectEntity project, BatchJobEntity job,
            AtomicReference<Path> plaintext, EditorController controller,
            Runnable onFinished, ExportListener onExported, AtomicBoolean discarded,
            FileRecordHandle record, AtomicReference<ScanIdentity> scan) { }

    /**
     * Opens {@code job}'s file in the editor for review and anonymization.
     *
     * @return the editor view and its session
     */
    public Mounted openReviewEditor(ProjectEntity project, BatchJobEntity job, Runnable onFinished,
            ExportListener onExported) throws IOException {
        return openReviewEditor(project, job, onFinished, onExported, opening -> {});
    }

    /**
     * Opens {@code job}'s file in the editor for review and anonymization, reporting its outcome
     * through {@code onOpened} on the JavaFX thread. When the review has been discarded by the time
     * the copy is ready, the copy is wiped instead of opened.
     *
     * @return the editor view and its session, with the opening in progress
     */
    public Mounted openReviewEditor(ProjectEntity project, BatchJobEntity job, Runnable onFinished,
            ExportListener onExported, Consumer<ReviewOpening> onOpened) throws IOException {
        String fileName = job.getFileName();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/editor_view.fxml"));
        Pane pane = loader.load();
        EditorController controller = loader.getController();

        // The fresh editor carries neither the edition nor the supported formats; hand them over
        // before lending it out.
        controller.getViewModel().setEdition(edition);
        controller.getViewModel().setSupportedFormats(supportedFormats);
        lendTo(controller, project);

        ReviewSession session = new ReviewSession(project, job,
                new AtomicReference<>(), controller, onFinished, onExported, new AtomicBoolean(false),
                // The file's record in the file index, tied to whether the file is still awaiting
                // review.
                FileRecordHandle.open(fileIndex, project, fileName,
                        () -> storageService.exists(project, BatchState.AWAITING_REVIEW, fileName)),
                new AtomicReference<>());
        unpackAndPrime(session, onOpened);
        return new Mounted(pane, session);
    }

    /**
     * Lends a fresh editor to an open review.
     */
    void lendTo(EditorController controller, ProjectEntity project) {
        // This editor opens documents for review; saving into a new PDF does not belong here.
        controller.disableSavePdf();
        controller.masking().update(project);

        // Apply the project's anonymization settings and scan templates.
        new ProjectActivator(controller.anonymizationSettings(), scanTemplates).activate(project);

        // Scans get the project's document templates, matched by the scanned file's name.
        DocumentTemplates templates = project.config().documentTemplates();
        controller.followScansWith((scanned, file) ->
                templateApplier.apply(scanned, file.getName(), templates));

        controller.dropSummaryPanel();
        // A review document must reach the review that asked for it; dropped files are not taken.
        controller.disableFileDrop();
    }

    /**
     * Stages the file's copy on a background thread and, once it is ready, hands it to the editor
     * as a review document. Until then the editor is locked and names the activity; on failure the
     * lock is lifted.
     */
    private void unpackAndPrime(ReviewSession review, Consumer<ReviewOpening> onOpened) {
        String fileName = review.job().getFileName();
        DocumentEditorModel editorState = review.controller().getEditorState();

        // Lock and label on the calling thread, before the worker starts.
        editorState.setLocked(true);
        editorState.startActivityWithDetail(DocumentActivity.PREPARING, new PageProgress(fileName, 0, 0));

        Task<Prepared> task = new Task<>() {
            @Override
            protected Prepared call() throws IOException, InterruptedException {
                return prepare(review);
            }
        };

        task.setOnSucceeded(done -> {
            Prepared value = task.getValue();
            // A non-null ended() means prepare produced no copy: the editor is unlocked, and the
            // reason is reported only while someone still waits for it.
            if (value.ended() != null) {
                endPreparing(editorState, DocumentActivity.FAILED);
                if (!review.discarded().get()) {
                    onOpened.accept(value.ended());
                }
                return;
            }

            // Leave the preparing state before the document is opened.
            editorState.reset();

            // The review may have been discarded while the copy was being decrypted; the copy then
            // answers to no one.
            if (review.discarded().get()) {
                log.info("Review of {} ended before its copy was ready; wiping the copy rather than opening it.", fileName);
                storageService.wipe(value.plaintext());
                return;
            }

            // Track the copy before it is shown.
            review.plaintext().set(value.plaintext());

            review.controller().openForReview(value.plaintext().toFile(), value.document());
            log.info("Opened {} for review in project {}.", fileName, review.project().id());
            onOpened.accept(new ReviewOpening.Opened());
        });

        task.setOnFailed(done -> openingFailed(review, task.getException(), onOpened));

        Thread thread = new Thread(task, "review-open-" + fileName);
        thread.setDaemon(true);
        thread.start();
    }

    /** A document abandoned during staging is not reported to the user it has left behind. */
    void openingFailed(ReviewSession review, Throwable failure, Consumer<ReviewOpening> onOpened) {
        endPreparing(review.controller().getEditorState(), DocumentActivity.FAILED);
        log.error("Could not open {} for review in project {}.",
                review.job().getFileName(), review.project().id(), failure);
        if (review.discarded().get()) {
            return;
        }
        onOpened.accept(ErrorMessages.isOutOfMemory(failure) ? new ReviewOpening.MemoryRanOut()
                : new ReviewOpening.NotOpened());
    }

    /**
     * Decrypts the file for review and checks it against its saved scan.
     *
     * @return the plaintext copy and its document when the file can be opened, else the reason
     *     opening ended
     */
    Prepared prepare(ReviewSession review) throws IOException, InterruptedException {
        ProjectEntity entity = review.project();
        String fileName = review.job().getFileName();

        HashedCopy copy;
        try {
            // The copy is decrypted first, and only then does this wait for any save of the review
            // scan, so the scan read below is never a half-written one.
            copy = unpackOnceTheScanIsSaved(entity, fileName);
        } catch (EncryptedFileIntegrityException | EOFException e) {
            // The file cannot be decrypted; it is moved to errors/ where possible.
            log.error("{} in review/ of project {} cannot be decrypted.", fileName, entity.id(), e);
            return Prepared.ended(reviewFileReturns.moveUnreadable(entity, fileName)
                    ? new ReviewOpening.MovedToErrors() : notOpened(entity, fileName));
        } catch (IOException | RuntimeException e) {
            // A file still in review/ failed to open and the failure is passed on; one that left
            // review/ meanwhile is reported as no longer in review.
            if (inReview(entity, fileName)) {
                throw e;
            }
            log.info("{} of project {} left review/ before it could be opened.", fileName, entity.id(), e);
            return Prepared.ended(new ReviewOpening.NoLongerInReview());
        } catch (OutOfMemoryError e) {
            log.error("{} of project {} did not fit in the memory left to be decrypted; it is not opened.",
                    fileName, entity.id(), e);
            return Prepared.ended(memoryRanOut(entity, fileName));
        }

        Optional<DocumentIdentity> savedScan;
        try {
            savedScan = savedScanOf(entity, fileName);
        } catch (IOException e) {
            log.warn("The saved scan of {} in project {} cannot be read now;"
                    + " the file is not opened and stays in review/ with it.", fileName, entity.id(), e);
            // Every early return after decryption wipes the copy, since nothing else holds its
            // path yet.
            storageService.wipe(copy.path());
            return Prepared.ended(new ReviewOpening.NotOpened());
        } catch (OutOfMemoryError e) {
            // The file stays where it is; only the decrypted copy is wiped, so no plaintext is left
            // on the disk.
            log.error("The saved scan of {} in project {} did not fit in the memory left; the file is not opened.",
                    fileName, entity.id(), e);
            storageService.wipe(copy.path());
            return Prepared.ended(memoryRanOut(entity, fileName));
        }

        // A missing saved scan returns the file to the queue just as a mismatched one does; this
        // path never runs a fresh scan.
        Optional<ReviewReturn> blocker = savedScan.isEmpty()
                ? Optional.of(ReviewReturn.SCAN_MISSING)
                : whyNotReviewableOn(review, savedScan.get(), copy);
        if (blocker.isPresent()) {
            storageService.wipe(copy.path());
            return Prepared.ended(returnedToQueue(entity, fileName, blocker.get()));
        }

        // Carried along so every later save can check what it writes on top of.
        review.scan().set(savedScan.get().identity()
                .withDefaults(review.record().recordedName(), copy.hash()));
        log.info("Opened {} from its saved review scan \u2014 no second scan.", fileName);
        return new Prepared(copy.path(), savedScan.get().document(), null);
    }

    /**
     * Why the file cannot be opened on top of its saved scan, or empty when it can.
     */
    private static Optional<ReviewReturn> whyNotReviewableOn(ReviewSession review,
            DocumentIdentity scan, HashedCopy copy) {
        // The version check comes first, so an old-format scan is returned as such even when its
        // fingerprint and hash still match.
        if (cannotBeResumed(review.job().getFileName(), scan)) {
            return Optional.of(ReviewReturn.OLDER_VERSION_SCAN);
        }
        // The saved scan counts only when both the record's fingerprint and the copy's hash match;
        // any change made outside is returned with a reason that depends on whether the project
        // aims each file by hand.
        if (scan.identity().matches(review.record().recordedName(), copy.hash())) {
            return Optional.empty();
        }
        return Optional.of(ReviewReturn.changedOutside(
                review.project().config().aimsEachFileByHand()));
    }

    /**
     * Whether the saved scan cannot be resumed by this version of the program.
     */
    static boolean cannotBeResumed(String fileName, DocumentIdentity scan) {
        return ResumeChecks.cannotResume(fileName, scan.document());
    }

    /**
     * The scan saved for {@code fileName}, rebuilt whole. Empty when there is none or it cannot be
     * rebuilt.
     */
    private Optional<DocumentIdentity> savedScanOf(ProjectEntity project, String fileName)
            throws IOException {
        // A saved scan that cannot be rebuilt counts as none.
        try {
            return reviewScanStore.loadScan(project, fileName)
                    .map(session -> new DocumentIdentity(
                            sessionService.toDocumentEntity(session), ScanIdentity.fromSession(session)));
        } catch (RuntimeException e) {
            log.warn("The saved scan of {} in project {} cannot be rebuilt; it counts as none.",
                    fileName, project.id(), e);
            return Optional.empty();
        }
    }

    /**
     * Returns a file that cannot be reviewed to the queue.
     *
     * @return {@link ReviewOpening.ReturnedToQueue} when the file went back, else what
     *     {@link #notOpened} reports
     */
    private ReviewOpening returnedToQueue(ProjectEntity project, String fileName, ReviewReturn why) {
        log.warn("{} in project {} cannot be reviewed ({}); it returns to the queue.", fileName, project.id(), why);
        ReturnResult outcome = reviewFileReturns.returnFromReview(project, fileName, why);
        if (outcome instanceof ReturnResult.Returned returned) {
            return new ReviewOpening.ReturnedToQueue(why, returned.newFileName());
        }
        log.warn("{} in project {} did not return to the queue ({}).",
                fileName, project.id(), whyNot(outcome));
        return notOpened(project, fileName);
    }

    /** For the log: the failure's type where the outcome carries one, else the outcome itself. */
    private static Object whyNot(ReturnResult outcome) {
        // Only a rejection that wraps a failed operation is reduced to its cause's class name; any
        // other outcome is logged as it stands.
        return outcome instanceof ReturnResult.Rejected rejected
                && rejected.outcome() instanceof ProjectOperationOutcome.Failed failed
                ? failed.cause().getClass().getSimpleName() : outcome;
    }

    /**
     * What a failed opening leaves: not opened while the file is still in review/, else no longer
     * in review.
     */
    private ReviewOpening notOpened(ProjectEntity project, String fileName) {
        if (inReview(project, fileName)) {
            log.info("{} of project {} was not opened; it stays in review/.", fileName, project.id());
            return new ReviewOpening.NotOpened();
        }
        log.info("{} of project {} was not opened: it is no longer in review/.", fileName, project.id());
        return new ReviewOpening.NoLongerInReview();
    }

    /**
     * A memory shortage is reported only for a file that is still in review/.
     */
    private ReviewOpening memoryRanOut(ProjectEntity project, String fileName) {
        return inReview(project, fileName)
                ? new ReviewOpening.MemoryRanOut()
                : new ReviewOpening.NoLongerInReview();
    }

    /** Whether the file is still awaiting review. */
    private boolean inReview(ProjectEntity project, String fileName) {
        return storageService.exists(project, BatchState.AWAITING_REVIEW, fileName);
    }

    /**
     * Decrypts the file for review and waits until no save of its review scan is in progress.
     */
    HashedCopy unpackOnceTheScanIsSaved(ProjectEntity project, String fileName)
            throws IOException, InterruptedException {
        HashedCopy copy = storageService.decryptForReview(project, fileName);
        try {
            // This blocks the worker thread, never the JavaFX thread, because prepare runs inside
            // a Task.
            reviewSaveLatches.awaitWriting(project, fileName);
            return copy;
        } catch (InterruptedException e) {
            // Interrupted mid-wait: the copy is not handed out, so it is wiped.
            storageService.wipe(copy.path());
            throw e;
        }
    }

    private static void endPreparing(DocumentEditorModel editorState, DocumentActivity outcome) {
        editorState.setLocked(false);
        editorState.startActivity(outcome);
    }

    /**
     * Lets the caller stop a running export and learn when it has ended.
     */
    public interface ExportControl {
        boolean stopRequested();

        /** The export has ended, whatever the outcome. */
        void ended();
    }

    /**
     * Exports the reviewed document into the project's {@code output/} and removes it from
     * {@code review/}.
     *
     * <p>On a worker thread; the outcome is reported through {@code onSuccess}, {@code onCancelled}
     * or {@code onFailure} on the JavaFX thread.
     */
    public void exportAsync(ReviewSession review,
            ProgressListener progress, ExportControl control, Runnable onSuccess,
            Runnable onCancelled, Consumer<Throwable> onFailure) {
        // Bring the editor's page rotations into the entity before it is exported.
        review.controller().syncPageRotationsIntoEntity();

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try {
                    // The stop check is read on the worker during the export; control.ended runs
                    // whether the export succeeds, fails or is cancelled.
                    export(review, progress, control::stopRequested);
                } finally {
                    // The control learns that the export ended, whatever the outcome.
                    control.ended();
                }
                return null;
            }
        };
        task.setOnSucceeded(done -> {
            if (review.discarded().get()) {
                // The review ended meanwhile; nobody waits for the follow-up.
                log.info("Export of {} finished after its review had ended; skipping the follow-up.",
                        review.job().getFileName());
                return;
            }
            onSuccess.run();
        });
        task.setOnFailed(done -> {
            Throwable exception = task.getException();
            // Cancellation is told apart so that the caller gets onCancelled instead of onFailure.
            boolean cancelled = exception instanceof SaveCancelledException;
            if (exception instanceof LeftoversNotKeptException) {
                log.info("Export of {} was not kept: its copy kept approved values where the program"
                        + " does not read them; it stays in review/.", review.job().getFileName());
            } else if (cancelled) {
                // Stopped before anything was written: not a failure.
                log.info("Export of {} was stopped before it was written; it stays in review/.",
                        review.job().getFileName());
            } else if (exception instanceof HistoryNotWrittenException) {
                // archiveFinished has logged the cause already.
                log.error("Export of {} ended because its history could not be written; leaving it in review/.",
                        review.job().getFileName());
            } else {
                log.error("Failed to export {} to output/; leaving it in review/.", review.job().getFileName(), exception);
            }
            // A discarded review gets no callback; the outcome is only logged.
            if (!review.discarded().get()) {
                if (cancelled) {
                    onCancelled.run();
                } else {
                    onFailure.accept(exception);
                }
            }
        });

        Thread thread = new Thread(task, "review-export-" + review.job().getFileName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The whole export runs under the project's lock, until the file has left {@code review/}.
     */
    private void export(ReviewSession review, ProgressListener progress,
            BooleanSupplier stopped) throws Exception {
        Path path = review.plaintext().get();
        // Export needs the plaintext copy, which is set only once opening has succeeded; until
        // then export fails at once.
        if (path == null) {
            throw new IllegalStateException("Cannot export " + review.job().getFileName()
                    + ": its plaintext copy is not ready yet.");
        }

        // The write lock is held across recovery, the export, the scan deletion and the listener
        // call, so no other write to the project comes between them.
        Lock lock = lockRegistry.writeLockFor(review.project().id());
        lock.lock();
        try {
            DocumentEntity entity = review.controller().getSession().getEntity();
            progress.onStarted(review.job().getFileName());
            Export export = new Export();
            try {
                // Finish whatever an earlier export of this file left behind first.
                reviewExports().recoverExport(review.project(), review.job().getFileName());
                anonymizationService.export(review.project(), path.toFile(), entity, progress, stopped,
                        (whole, output) -> keepAndNote(review, entity, export, whole, output),
                        (claimed, rename) -> publish(review, entity, claimed, rename, export),
                        review.controller().leftoverChoice());
                // Published: the saved review scan is no longer needed.
                reviewScanStore.deleteScan(review.project(), review.job().getFileName());
            } finally {
                clearNoteUnlessLeft(review, export);
            }
            // Reported only once the file has left review/ for output/.
            if (review.onExported() != null) {
                review.onExported().onExported(export.outcome);
            }
            log.info("Exported {} \u2192 output/ and removed it from review/.", review.job().getFileName());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keeps the original in the project's history and notes the export's output name, so an
     * interrupted export can be finished later.
     *
     * <p>Sets {@link Export#noted} only after the note has been stored.
     */
    private void keepAndNote(ReviewSession review, DocumentEntity entity, Export export,
            Path whole, Path output) throws HistoryNotWrittenException {
        // The original is archived before the note is written; if archiving fails,
        // HistoryNotWrittenException stops the export before anything is noted or published.
        export.archiveId = archiveFinished(review, entity);
        // Make sure the file has a record before the note refers to it.
        review.record().ensureRecorded();
        storageService.writeExportNote(review.project(), review.job().getFileName(), review.record().recordedName(),
                output.getFileName().toString(), whole);
        // Set last, so the cleanup never clears a note that was not stored.
        export.noted = true;
    }

    /** The note stays while the export is not fully recorded, for a later recovery. */
    private void clearNoteUnlessLeft(ReviewSession review, Export export) {
        // The note is cleared only when it was stored and the export ended fully recorded; an
        // exception before publish leaves noted false or unrecorded false, so a note written just
        // before a failed publish is cleared here, while one left by a failed record or take-back
        // stays for recovery.
        if (export.noted && !export.unrecorded) {
            storageService.clearExportNote(review.project(), review.job().getFileName());
        }
    }

    /** Recovery of an earlier export's note; it runs under the lock this export holds. */
    private ExportRecovery reviewExports() {
        return new ExportRecovery(storageService, fileIndex, reviewScanStore,
                new BatchLogger(), lockRegistry);
    }

    /**
     * Renames the export into place, records it and removes the file from {@code review/}, all in
     * the file index's exclusive section.
     */
    private Path publish(ReviewSession review, DocumentEntity entity, Path claimed,
            PathPublisher.PathSupplier rename, Export export) throws IOException {
        ProjectEntity project = review.project();
        String fileName = review.job().getFileName();
        // Rename, record and removal from review/ all run in one exclusive section of the file
        // index, so nothing reading the index sees a state in between.
        return fileIndex.runExclusive(() -> {
            // Unrecorded from the rename on, until the record below says otherwise.
            export.unrecorded = true;
            Path path = rename.run();
            String exportName = path.getFileName().toString();
            if (!path.equals(claimed)) {
                noteUnderTheNameItTook(review, path, export);
            }
            // The record as the export found it, to put back if the export is taken back.
            Optional<ProjectFileRecord> currentRecord = review.record().currentRecord();
            export.outcome = ExportResult.fromEntity(entity, exportName, export.archiveId);
            if (review.record().applyStep(export.outcome)) {
                export.unrecorded = false;
            } else {
                // The note stays; the next Start records the export.
                log.warn("The export of {} in project {} is not in the file index; its note stays for"
                        + " the next Start to record it.", fileName, project.id());
            }
            try {
                // If this removal fails, the export is taken back and the exception still goes up,
                // so the export fails and the file stays in review/.
                storageService.deleteFile(project, BatchState.AWAITING_REVIEW, fileName);
                return path;
            } catch (RuntimeException e) {
                // Published but not removed from review/: the export is taken back.
                log.warn("Could not remove {} from review/ after it was exported; its export is taken back.",
                        fileName, e);
                takeBack(review, currentRecord, exportName, export);
                throw e;
            }
        });
    }

    /**
     * Notes the export under the name it actually took when that differs from the claimed one.
     */
    private void noteUnderTheNameItTook(ReviewSession review, Path exported, Export export) {
        ProjectEntity entity = review.project();
        String exportName = exported.getFileName().toString();
        try {
            storageService.writeExportNote(entity, review.job().getFileName(), review.record().recordedName(),
                    exportName, exported);
            return;
        } catch (RuntimeException e) {
            // The note failed; the export stays unrecorded unless its output could be removed.
            export.unrecorded = !storageService.removeOutput(entity, exportName);
            throw e;
        }
    }

    /**
     * Takes back an export whose file could not be removed from review/: the earlier record is put
     * back and the output removed.
     */
    private void takeBack(ReviewSession review, Optional<ProjectFileRecord> before, String exportName, Export export) {
        ProjectEntity entity = review.project();
        // Put the pre-export record back, with the archived original.
        boolean recorded = before
                .map(record -> record.withArchiveId(export.archiveId))
                .map(record -> fileIndex.replaceRecord(entity, record))
                .orElse(true);
        if (!recorded) {
            log.warn("The record of {} in project {} still says it passed; its note stays for the next"
                    + " Start to put it back.", review.job().getFileName(), entity.id());
        }
        boolean stored = storageService.removeOutput(entity, exportName);
        // Either half of the take-back failing keeps the note, so the next recovery can finish
        // what was left.
        export.unrecorded = !recorded || !stored;
    }

    /** Keeps the finished original in the project's history and returns its file id. */
    private String archiveFinished(ReviewSession review, DocumentEntity entity)
            throws HistoryNotWrittenException {
        try {
            return archiveService.archive(review.project(), review.plaintext().get(), entity).fileId();
        } catch (Exception e) {
            log.error("Could not keep the original of {} in the project's history; its export is not"
                    + " published and the file stays in review/.", review.job().getFileName(), e);
            throw new HistoryNotWrittenException(e);
        }
    }

    /**
     * Saves the in-progress review to {@code review/}, so resuming it later needs no second scan.
     *
     * @return whether the session was saved or not
     */
    public boolean saveProgress(ReviewSession review) {
        // Write the document's current page rotations to the entity before it is saved.
        review.controller().syncPageRotationsIntoEntity();

        ScanIdentity identity = review.scan().get();
        // A save that comes before prepare has set the scan identity falls back to
        // ScanIdentity.EMPTY and is matched by name only.
        if (identity == null) {
            log.warn("The save of {} in project {} came before its scan was known; it is saved under"
                    + " its name only.", review.job().getFileName(), review.project().id());
            identity = ScanIdentity.EMPTY;
        }
        // A file that only now got its record saves under the record's fingerprint.
        if (review.record().ensureRecorded()) {
            identity = new ScanIdentity(review.record().recordedName(), identity.contentHash());
        }
        DocumentEntity entity = review.controller().getSession().getEntity();
        boolean saved = reviewScanStore.persist(
                review.project(), identity, review.job().getFileName(), entity);
        if (saved) {
            // Date the save in the file index; a document read on a guessed encoding keeps that mark.
            var record = review.record().updateRecord(entity.readOnAGuessedEncoding()
                    ? ProjectFileRecord::editedOnTheGuess : ProjectFileRecord::edited);
            if (!record) {
                log.warn("The save of {} in project {} is not dated in the file index.",
                        review.job().getFileName(), review.project().id());
            }
        }
        return saved;
    }

    /**
     * Discards the open review and then runs the navigation; does nothing without a navigation.
     */
    public void navigateAway(ReviewSession review, Runnable navigation) {
        // Without a navigation the review is not discarded either; it stays open.
        if (navigation == null) {
            return;
        }
        discard(review);
        navigation.run();
    }

    /** Discards the review and tells the caller that it is finished. */
    public void finish(ReviewSession review) {
        discard(review);
        if (review.onFinished() != null) {
            review.onFinished().run();
        }
    }

    /**
     * Throws away this opening of a review: the loaded document is closed and its plaintext copy is
     * wiped once the editor is done reading it. Later answers are ignored.
     */
    public void discard(ReviewSession review) {
        // The flag is set first, so callbacks still running on the worker see the discard and
        // stop, and the open task wipes a copy that arrives later.
        review.discarded().set(true);
        closeDocument(review);
        Path path = review.plaintext().get();
        // The path may still be null when opening has not finished; that copy is then wiped by the
        // open task itself.
        storageService.wipeWhenDone(path, review.controller().whenDoneReading(path));
    }

    /**
     * Closes the loaded document immediately.
     */
    private void closeDocument(ReviewSession review) {
        // Cancel any load still in flight, so it cannot open the stale document later.
        review.controller().cancelPendingLoad();
        try {
            review.controller().releaseDocument();
        } catch (IOException | RuntimeException e) {
            // The failure is only logged, so discard still goes on to wipe the copy.
            log.warn("Could not close the editor document; the review file handle may linger.", e);
        }
    }

    /**
     * What {@link #openReviewEditor} returns: the editor view to mount and the session it belongs
     * to.
     */
    public record Mounted(Pane editorRoot, ReviewSession session) {
    }

    /**
     * What opening produced: the copy and its document on success, or the reason opening ended.
     */
    record Prepared(Path plaintext, DocumentEntity document, ReviewOpening ended) {

        /** Opening ended without a copy to offer — the reason says why. */
        static Prepared ended(ReviewOpening how) {
            // Both path and document are null here; callers check ended() before reading either.
            return new Prepared(null, null, how);
        }
    }

    /**
     * What the export has done so far, read by the cleanup.
     */
    private static final class Export {

        /** Whether the note has been stored. */
        private boolean noted;

        /** Id of the original kept in the history. */
        private String archiveId;

        /** Reported to the listener on the way out. */
        private ExportResult outcome;

        /** Whether the export is not (yet) fully recorded. */
        private boolean unrecorded;
    }
}
