/*
 * Runs one input file of a project through a decrypted temporary copy, a scan, template and
 * mask-sheet application and a rule check, then routes it. A passing file is exported anonymized
 * to output/ (DONE), a reviewed one is published to review/ with its scan saved (AWAITING_REVIEW),
 * a failed one is moved to error/ (ERROR), and a stopped, vanished or replaced one stays PENDING.
 * process wraps processFile, which opens an in-flight marker and records the active file for
 * onApplicationClose; runPipeline then does the work and fills in one mutable BatchJobEntity. Each
 * publication first snapshots the file's waiting record so a failed move can put it back, and
 * record updates run inside fileIndex.runExclusive. Checks on the PathStamp decide whether a
 * stopped or failed file is reported as gone, replaced or left in input/.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.ProcessingSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.FailedPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.AppliedBy;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.FileDate;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.MaskSheetAutomation;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ScanVersions;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizedFileExporter;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.PathPublisher;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.OutputNameException;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.SaveCancelledException;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.HistoryNotWrittenException;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.rule.RuleEvaluator;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.rule.RuleOutcome;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoadException;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoverKeeper;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoversNotKeptException;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.ModelSaveRefusedException;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetBatch;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetStats;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetUnavailableException;
import ai.torlavio.solutions.torlavio.sweeper.service.progress.ProgressListener;
import ai.torlavio.solutions.torlavio.sweeper.service.project.CopyStoppedException;
import ai.torlavio.solutions.torlavio.sweeper.service.project.HashedCopy;
import ai.torlavio.solutions.torlavio.sweeper.service.project.InputFileStamp;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.HeadlessScanService;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.ScanCancelledException;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.ScanRefusedException;
import ai.torlavio.solutions.torlavio.sweeper.service.template.DocumentTemplateApplier;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplateOutcome;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs one input file of a project through the batch pipeline: decrypted copy, scan,
 * rule evaluation and routing to {@code output/}, {@code review/} or {@code error/}.
 */
@Slf4j
@RequiredArgsConstructor
public class BatchProcessor {

    private final HeadlessScanService scanService;
    private final RuleEvaluator ruleEvaluator;
    private final AnonymizedFileExporter anonymizer;
    private final ProjectStorage projectFiles;
    /**
     * Hands out wait tickets keyed by a published file's name; finishReview registers one while a
     * file is moved into review/ and releases it in its finally block.
     */
    private final ScanWaitRegistry inFlightMarkers;
    private final ReviewScanStore reviewSaver;
    private final ProjectFileIndex fileIndex;
    private final BatchLogger batchLogger;
    private final MaskSheetBatch maskSheetRegistry;
    private final ProcessingSettings scanSettings;
    private final DocumentArchiveService archiveService;
    /**
     * Tested with the project id only to fill one flag of the detailed result line; it does not
     * change routing.
     */
    private final Predicate<String> projectFilter;
    private final DocumentTemplateApplier templateMatcher;
    private final ScanVersionsProvider versionResolver;
    /**
     * Held in an AtomicReference so a listener set from another thread is seen by the pipeline;
     * runPipeline reads it once per passing file.
     */
    private final AtomicReference<ProgressListener> startListener =
        new AtomicReference<>(ProgressListener.NO_OP);
    /**
     * Set only while a pipeline runs, so onApplicationClose can leave that file for the next run;
     * null when no file is being processed.
     */
    private final AtomicReference<InFlightFile> activeFile = new AtomicReference<>();

    /** Identifies the file whose pipeline runs on this processor right now. */
    private record InFlightFile(ProjectEntity entity, String fileName) {
    }

    /**
     * The reason recorded on a review/ file moved to error/ after both attempts of saveReviewScan
     * fail.
     */
    static final String SAVE_FAILED_MESSAGE =
        "Nie udało się zapisać wyniku skanowania (brak miejsca na dysku albo plik "
            + "zablokowany przez inny program). Możesz przetworzyć plik ponownie.";

    /**
     * Sets the listener told when the anonymized save of a file starts; {@code null}
     * restores the no-op listener.
     */
    public void setStartListener(ProgressListener listener) {
        // Substituting NO_OP for null lets runPipeline call onStarted without a null check.
        startListener.set(listener == null ? ProgressListener.NO_OP : listener);
    }

    /** {@link #process(ProjectEntity, Path, BooleanSupplier)} without a cancel flag. */
    public BatchJobEntity process(ProjectEntity project, Path inputFile) {
        // The supplier never answers true, so only a missing or changed input file stops the run.
        return process(project, inputFile, () -> false);
    }

    /**
     * Process a single input file and route it to output/, review/ or error/.
     *
     * @param cancelled polled while the file is processed: once it answers {@code true}
     *                  the file is left in {@code input/} for the next run.
     */
    public BatchJobEntity process(ProjectEntity project, Path inputFile,
                                  BooleanSupplier cancelled) {
        // A null fit means no per-file fit from the caller; runPipeline may still take one from
        // the file's own record.
        return process(project, inputFile, cancelled, null);
    }

    /**
     * {@link #process(ProjectEntity, Path, BooleanSupplier)} with a fit worked out by the
     * caller; {@code aimFit} may be {@code null}.
     */
    public BatchJobEntity process(ProjectEntity project, Path inputFile,
                                  BooleanSupplier cancelled, MaskSheetFit aimFit) {
        // The timing spans the marker, the pipeline and the routing, and becomes the elapsed time
        // of the result line.
        long startTime = System.currentTimeMillis();
        BatchJobEntity outcome = processFile(project, inputFile, cancelled, aimFit);
        // a file gone, handed back or still being written gets no result line
        if (outcome.getState() == BatchState.PENDING
                && (!Files.isRegularFile(inputFile) || outcome.isHandedBack()
                    || outcome.isStillBeingWritten())) {
            // Only these PENDING outcomes skip the result line; a file stopped by the user is
            // still PENDING with its input present, so it is logged under the CANCELLED label.
            return outcome;
        }
        long elapsedMs = System.currentTimeMillis() - startTime;
        // stateLabel turns the final state into the logged word, for example DONE into "OK" and a
        // SCANNING state left by an unhandled rule outcome into "UNFINISHED".
        batchLogger.logFileResultDetailed(project, outcome.getFileName(),
            stateLabel(outcome.getState()), outcome.getHitCount(), elapsedMs,
            outcome.getMaskSheetSummary(), outcome.getTemplateTrace(),
            projectFilter.test(project.id()),
            isKnownSheet(outcome.getMaskSheetSummary()), outcome.getVersions(),
            outcome.getMetadataOutcome());
        return outcome;
    }

    private boolean isKnownSheet(MaskSheetSummary summary) {
        // A null summary answers false without asking the registry.
        return summary != null && maskSheetRegistry.knowsSheet(summary.sheetId());
    }

    /**
     * The summary of the project's mask-sheet automation for this file, or {@code null}
     * when the project has none.
     */
    private MaskSheetSummary resolveMaskSheetSummary(ProjectEntity project,
                                                     MaskSheetStats stats) {
        // Without mask-sheet automation in the project config the outcome carries no summary, and
        // the done and review record updates then skip withMaskSheet.
        MaskSheetAutomation automation = project.config().maskSheet().orElse(null);
        if (automation == null) {
            return null;
        }
        // The stats are tied to the automation's sheet and mode and marked as applied by the
        // engine rather than by hand.
        return stats.toSummary(automation.sheetId(), automation.mode(),
            automation.repeatsPagePattern(), AppliedBy.ENGINE);
    }

    /**
     * Opens the file's in-flight marker, runs the pipeline and closes the marker again,
     * unless an export was left that could not be taken back.
     */
    private BatchJobEntity processFile(ProjectEntity project, Path inputFile,
                                       BooleanSupplier cancelled, MaskSheetFit aimFit) {
        String fileName = inputFile.getFileName().toString();
        // Checked before any index or marker work, so a file that disappeared since it was listed
        // gets a bare PENDING outcome with no file id.
        if (!Files.isRegularFile(inputFile)) {
            return skipGoneFile(project, fileName);
        }

        // The id ties every later record lookup, transition and rollback to this file's entry in
        // the project index.
        String fileId = fileIndex.inputRecordId(project, fileName);
        // SCANNING is the starting state; every handled path replaces it with PENDING, DONE,
        // AWAITING_REVIEW or ERROR.
        BatchJobEntity outcome = BatchJobEntity.builder()
            .fileId(fileId)
            .fileName(fileName)
            .state(BatchState.SCANNING)
            .versions(versionResolver.versionsFor(project, fileName))
            .build();

        String inFlightToken;
        try {
            // An empty Optional yields a null token, and the stamp then compares against no token;
            // only a write failure stops the file here.
            inFlightToken = projectFiles.openInFlightMarker(project, fileName, fileId).orElse(null);
        } catch (UncheckedIOException markFailure) {
            // failProcessing still checks whether the file is gone or replaced before moving it to
            // error/.
            log.error("Batch: the in-flight marker of {} could not be written ({}).",
                fileName, simpleNameOf(markFailure), markFailure);
            // without a marker the file is not processed
            return failProcessing(project, new PathStamp(inputFile, null), outcome,
                describeFailure(markFailure));
        }
        InFlightFile inFlight = new InFlightFile(project, fileName);
        // Published only after the marker exists, so onApplicationClose never leaves a file that
        // has no marker.
        activeFile.set(inFlight);
        try {
            PathStamp stamp = new PathStamp(inputFile, inFlightToken);
            // completionLocked joins the caller's Stop with the stamp check, so a file removed or
            // replaced in input/ halts the copy, scan and save as a Stop would; the raw flag is
            // kept for keeping the original.
            return runPipeline(project, stamp, outcome,
                cancelled, () -> cancelled.getAsBoolean() || stamp.isMissingOrChanged(), aimFit);
        } finally {
            // compareAndSet clears the slot only if it still holds this call's entry, so a later
            // file's entry set meanwhile is not wiped.
            activeFile.compareAndSet(inFlight, null);
            // an export that could not be taken back keeps the marker open
            if (outcome.isExportLeft()) {
                // A false answer means the marker could not be closed in the export-keeping way,
                // and the export is removed by the next Start.
                if (!projectFiles.closeMarkerKeepingExport(project, fileName)) {
                    log.warn("Batch: the marker of {} in project {} stays open, so the "
                            + "next Start removes its export.", fileName, project.id());
                }
            } else {
                // The usual path: the marker is closed whatever the outcome, including thrown
                // exceptions.
                projectFiles.closeInFlightMarker(project, fileName);
            }
        }
    }

    /** The file's own record, looked up only when a fit was handed in. */
    private Optional<ProjectFileRecord> findAimRecord(ProjectEntity project,
                                                      BatchJobEntity outcome,
                                                      MaskSheetFit aimFit) {
        // Without a fit from the caller the record is not looked up, so per-file aims only count
        // for callers that pass a fit.
        return aimFit == null ? Optional.empty()
            : fileIndex.findWaitingRecordById(project, outcome.getFileId());
    }

    /** Whether the file's own record carries an aim drawn on other content than this. */
    private boolean isAimedAtOtherContent(ProjectEntity project, BatchJobEntity outcome,
                                          Optional<ProjectFileRecord> aimRecord,
                                          String contentHash) {
        // An absent record, or one whose aim matches this content hash, answers false.
        if (aimRecord.filter(record -> record.aimedAtOtherContentThan(contentHash)).isEmpty()) {
            return false;
        }
        log.info("Batch: {} in project {} is not the content its own aim was drawn on; "
                + "the aim is laid and checked as one nobody made on this file.",
            outcome.getFileName(), project.id());
        // True tells applyToFile to treat the laid aim as one nobody made on this content.
        return true;
    }

    /** The file no longer carries an aim; it waits in {@code input/} to be aimed. */
    private BatchJobEntity markWaitingForAim(ProjectEntity project, BatchJobEntity outcome) {
        // Reached when the project aims files by hand and the record has no aim yet; nothing is
        // decrypted past this point.
        log.info("Batch: {} in project {} no longer carries an aim; it waits in input/ "
                + "to be aimed.", outcome.getFileName(), project.id());
        // Being handed back makes process skip the result line for this file.
        return returnToPending(outcome);
    }

    /**
     * The decrypted content is not what the file's aim was drawn on: the aim's record is
     * retired and the file is handed back, or the file is not processed at all when the
     * record could not be retired.
     */
    private BatchJobEntity handleAimMismatch(ProjectEntity project, BatchJobEntity outcome,
                                             ProjectFileRecord aimRecord) {
        // retireIfAimMatches is given the hash the aim was drawn on, so a record aimed again while
        // decryption ran reports NOT_THE_RECORD_COMPARED instead of being retired.
        switch (fileIndex.retireIfAimMatches(project, outcome.getFileId(),
            aimRecord.aimedContentHash())) {
            case RETIRED -> log.warn("Batch: {} in project {} is not the content its "
                + "aim was drawn on; the aim is not used, and the file waits in input/ "
                + "to be aimed.", outcome.getFileName(), project.id());
            case NOT_THE_RECORD_COMPARED -> log.info("Batch: {} in project {} was aimed "
                + "again while it was decrypted; it is left in input/ and checked against "
                + "that aim next.", outcome.getFileName(), project.id());
            // The file stays in input/ and this exception leaves the method; the temporary copy is
            // still wiped and the marker closed by the callers' finally blocks.
            case NOT_WRITTEN -> throw new IndexNotWrittenException(outcome.getFileName()
                + " is not the content its aim was drawn on, and its record could not be "
                + "retired; the file is not processed.");
            // Any other result is handed back like RETIRED, without a log line.
            default -> {
            }
        }
        return returnToPending(outcome);
    }

    /**
     * Sets both the state and the handed-back flag; process reads that flag to leave the file out
     * of the result log.
     */
    private static BatchJobEntity returnToPending(BatchJobEntity outcome) {
        outcome.setState(BatchState.PENDING);
        outcome.setHandedBack(true);
        return outcome;
    }

    /** Leaves the file being processed to be processed again when the application closes. */
    public void onApplicationClose() {
        // May run on another thread than the pipeline; the AtomicReference gives it the entry last
        // set by processFile.
        InFlightFile inFlight = activeFile.get();
        if (inFlight != null) {
            log.info("Batch: the application closes while {} is processed; it is "
                + "left to be processed again.", inFlight.fileName());
            // The pipeline itself is not interrupted here; only the file is marked to be taken
            // again.
            projectFiles.leaveForNextRun(inFlight.entity(), inFlight.fileName());
        }
    }

    /**
     * Decryption failed on a file that changed meanwhile: it is still being written and
     * waits in {@code input/} to be taken again.
     */
    private BatchJobEntity markStillBeingWritten(ProjectEntity project, BatchJobEntity outcome,
                                                 Exception cause) {
        // Reached only from the decrypt step, when the file still exists and its stamp differs
        // from the one taken before the copy.
        log.warn("Batch: {} in project {} changed while it was decrypted, so it was still "
                + "being written; it waits in input/ to be taken again once settled ({}).",
            outcome.getFileName(), project.id(), simpleNameOf(cause));
        outcome.setState(BatchState.PENDING);
        // Like handedBack, this flag keeps the file out of the result log in process.
        outcome.setStillBeingWritten(true);
        return outcome;
    }

    /** The input file left {@code input/} while the pipeline ran; its record decides what is reported. */
    private BatchJobEntity handleVanishedFile(ProjectEntity project, BatchJobEntity outcome) {
        // deleteIfInInput answers false when the record says the file went elsewhere; the record
        // is then kept and the file reported PENDING, and process logs nothing because the input
        // file is gone.
        if (!fileIndex.deleteIfInInput(project, outcome.getFileId())) {
            log.info("Batch: {} in project {} left input/ while it was processed, and "
                    + "its record says where it went; the record is kept.",
                outcome.getFileName(), project.id());
            outcome.setState(BatchState.PENDING);
            return outcome;
        }
        // Logged as a MISSING event before the outcome is replaced by a bare PENDING one without a
        // file id.
        batchLogger.logEvent(project, BatchLogger.Event.MISSING,
            "file=" + outcome.getFileName());
        return skipGoneFile(project, outcome.getFileName());
    }

    /**
     * The input file was replaced by another file while it was processed: its record is
     * dropped and the replacing file is left to wait as a file of its own.
     */
    private BatchJobEntity handleReplacedFile(ProjectEntity project, BatchJobEntity outcome) {
        // The record belongs to the replaced content, so it is dropped and the new file in input/
        // is indexed as a file of its own later.
        fileIndex.deleteRecord(project, outcome.getFileId());
        reportReplacedFile(project, outcome.getFileName());
        return returnToPending(outcome);
    }

    private void reportReplacedFile(ProjectEntity project, String fileName) {
        log.warn("Batch: {} in project {} was replaced in input/ by another file while "
                + "it was processed; that file is left there, to wait as a file of its own.",
            fileName, project.id());
        // STAMP_CHANGED is written to the batch log on every replaced-file path, including review
        // copies and exports.
        batchLogger.logFileReplaced(project, fileName,
            BatchLogger.Replacement.STAMP_CHANGED);
    }

    /** Registers a wait ticket for the given file and keeps it in {@code tracked}. */
    private void trackInFlightMarker(ProjectEntity project, Path exportedPath,
                                     AtomicReference<ScanWaitRegistry.Ticket> tracked) {
        // The ticket is stored in the caller's reference so that caller's finally block can
        // release it even when a later step throws.
        tracked.set(inFlightMarkers.register(project, exportedPath.getFileName().toString()));
    }

    /** Publishes the scanned file to {@code review/} and saves its scan there. */
    private void finishReview(ProjectEntity project, PathStamp stamp, Path stablePath,
                                BatchJobEntity outcome, DocumentIdentity scanned,
                                boolean goesBackToReview) {
        // Filled by saveForReview once the review name is known; stays null when publication fails
        // before that, and the finally block then releases nothing.
        AtomicReference<ScanWaitRegistry.Ticket> tracked = new AtomicReference<>();
        try {
            Path reviewFile = saveForReview(project, stamp, stablePath,
                outcome, scanned, tracked);
            batchLogger.logFileRenamed(project, outcome.getFileName(),
                reviewFile.getFileName().toString());
            // Set before the scan is saved, because routeToReview may still turn it into ERROR
            // when the scan cannot be saved.
            outcome.setState(BatchState.AWAITING_REVIEW);
            routeToReview(project, outcome, reviewFile, scanned, goesBackToReview);
        } finally {
            Optional.ofNullable(tracked.get()).ifPresent(inFlightMarkers::release);
        }
    }

    /**
     * Moves the input file to {@code review/}, or copies the scanned copy there when the
     * input file was replaced meanwhile; the record is updated under the review name.
     */
    private Path saveForReview(ProjectEntity project, PathStamp stamp, Path stablePath,
                               BatchJobEntity outcome, DocumentIdentity scanned,
                               AtomicReference<ScanWaitRegistry.Ticket> tracked) {
        DocumentEntity scannedDocument = scanned.document();
        // Snapshot of the waiting record taken before stampBookkeeping transitions it, so a failed
        // publication can restore it.
        Optional<ProjectFileRecord> revertRecord = fileIndex
            .findWaitingRecordById(project, outcome.getFileId());
        // Called by the storage with the name the file gets in review/; a failed transition is
        // only logged and does not stop the move.
        Consumer<String> stampBookkeeping = scannedName -> {
            if (!fileIndex.transitionRecord(project, outcome.getFileId(),
                    reviewRecordUpdate(scannedName, scannedDocument, outcome.getMaskSheetSummary(),
                        outcome.getTemplateTrace(), outcome.getScannedAt(), outcome.getVersions()))) {
                log.warn("Batch: the record of {} in project {} could not say it goes to "
                        + "review/ as {}.", outcome.getFileName(), project.id(), scannedName);
            }
        };
        try {
            // When matchesStamp answers false the input file itself is moved; runExclusive keeps
            // the move and the record transition together with other index users, and the cast
            // fixes the lambda's exception type to RuntimeException.
            if (!stamp.matchesStamp()) {
                return fileIndex.runExclusive((ProjectFileIndex.ThrowingSupplier<Path, RuntimeException>) () -> {
                    Path reviewFile = projectFiles.moveToReview(
                        project, stamp.path(), stampBookkeeping);
                    trackInFlightMarker(project, reviewFile, tracked);
                    return reviewFile;
                });
            }
            // the input file was replaced: the scanned copy goes to review/ instead
            Path reviewFile = projectFiles.copyToReview(project, stablePath,
                outcome.getFileName(), stampBookkeeping);
            trackInFlightMarker(project, reviewFile, tracked);
            reportReplacedFile(project, outcome.getFileName());
            return reviewFile;
        } catch (RuntimeException failure) {
            // the publication failed: put the record back
            revertRecord.ifPresent(record -> fileIndex.replaceRecord(project, record));
            throw failure;
        }
    }

    private BatchJobEntity skipGoneFile(ProjectEntity project, String fileName) {
        log.warn("Batch: {} is gone from input/ — skipped.", fileName);
        // A fresh outcome without file id, hit count or versions.
        return BatchJobEntity.builder().fileName(fileName).state(BatchState.PENDING).build();
    }

    /**
     * @param cancelled        the caller's Stop flag, polled while the original is kept
     * @param completionLocked true once Stop was asked for or the input file went missing
     *                         or changed; polled by the copy, the scan and the save
     */
    private BatchJobEntity runPipeline(ProjectEntity project, PathStamp stamp, BatchJobEntity outcome,
                                       BooleanSupplier cancelled, BooleanSupplier completionLocked,
                                       MaskSheetFit aimFit) {
        Path inputFile = stamp.path();
        String fileName = outcome.getFileName();
        // Null until the decrypted copy exists; the finally block hands it to wipe in either case.
        Path source = null;
        // Tracks the running step so an out-of-memory failure names it: SCAN until the scan ends,
        // PREPARE while templates and sheets run, SAVE from export or review on.
        FilePhase phase = FilePhase.SCAN;
        // Assigned only on the failure paths that fall through to routing after the try block.
        String reason;
        try {
            // Checked before any copying, so a Stop or a stamp change that came first leaves the
            // file in input/ untouched.
            if (completionLocked.getAsBoolean()) {
                log.info("Batch: {} not started — Stop arrived first; left in input/ for the next run.",
                    fileName);
                outcome.setState(BatchState.PENDING);
                return outcome;
            }

            log.info("Batch: preparing {} — decrypting to a temporary copy.", fileName);
            long preparationStartMs = System.currentTimeMillis();
            // aimRecord is looked up whenever a fit is given, but it only stands as the file's aim
            // when the project aims each file by hand.
            Optional<ProjectFileRecord> aimRecord = findAimRecord(project, outcome, aimFit);
            Optional<ProjectFileRecord> aim = aimRecord
                .filter(record -> project.config().aimsEachFileByHand());
            // A hand-aimed project whose record has no aim yet hands the file back before
            // decrypting it.
            if (aim.isPresent() && !aim.get().isAimed()) {
                return markWaitingForAim(project, outcome);
            }
            // an aim on the file's own record takes the place of the fit handed in
            MaskSheetFit fit = aim.map(ProjectFileRecord::aim).orElse(aimFit);
            // Stamp taken before decrypting so a failed copy can tell a file still being written
            // from a real failure.
            String copyStart = InputFileStamp.stampOf(inputFile);
            final String contentHash;
            try {
                // The copy polls completionLocked and throws CopyStoppedException when it turns
                // true.
                HashedCopy hashedCopy = projectFiles.decryptCopy(
                    project, inputFile, completionLocked);
                source = hashedCopy.path();
                contentHash = hashedCopy.hash();
                // Compared right after decrypting, before any scan work, so a wrong aim never
                // reaches the mask sheet.
                if (aim.isPresent() && aim.get().aimedAtOtherContentThan(contentHash)) {
                    return handleAimMismatch(project, outcome, aim.get());
                }
            } catch (CopyStoppedException cancelledCopy) {
                // Caught first so a stopped copy reaches the outer handler instead of the
                // still-being-written check below.
                throw cancelledCopy;
            } catch (RuntimeException | IOException failure) {
                // the file's stamp moved while it was decrypted: it is still being written
                if (Files.isRegularFile(inputFile)
                    && InputFileStamp.isAnotherFile(copyStart, InputFileStamp.stampOf(inputFile))) {
                    return markStillBeingWritten(project, outcome, failure);
                }
                // An unchanged stamp means a real failure, handled by the outer catch blocks.
                throw failure;
            }
            log.info("Batch: {} ready to scan ({} ms to decrypt).", fileName,
                System.currentTimeMillis() - preparationStartMs);
            long scanStartMs = System.currentTimeMillis();
            // The scan uses the configured worker count and also polls completionLocked.
            DocumentEntity scannedDocument = scanService.scanFile(source,
                scanSettings.getWorkerCount(), completionLocked);
            // a cancelled scan may come back empty instead of throwing
            if (completionLocked.getAsBoolean() && scannedDocument.getPages().isEmpty()) {
                log.warn("Batch: {} came back empty from a scan that was cancelled, instead "
                    + "of reporting the cancellation; leaving it in input/ rather than "
                    + "reading it as a clean file.", fileName);
                outcome.setState(BatchState.PENDING);
                return outcome;
            }
            log.info("Batch: {} scanned ({} ms).", fileName,
                System.currentTimeMillis() - scanStartMs);

            // countHits sums hits over all pages; pages with 2, 0 and 3 hits give 5.
            outcome.setHitCount(countHits(scannedDocument));
            outcome.setScannedAt(FileDate.stamp());
            // From here an out-of-memory failure is described as a preparation failure.
            phase = FilePhase.PREPARE;

            // A scan with failed pages skips templates, sheets and the rule, and falls through to
            // the routing after the try block with this reason.
            if (hasFailedPages(scannedDocument)) {
                reason = describeFailedPages(scannedDocument);
            } else {
                // The trace is stored on the outcome and later written into the done or review
                // record and the result line.
                TemplateOutcome templateOutcome = templateMatcher.apply(
                    scannedDocument, fileName, project.config().documentTemplates());
                outcome.setTemplateTrace(templateOutcome.getTrace());
                // The sheet is applied with the chosen fit; the last argument tells it whether the
                // record's aim was drawn on other content.
                MaskSheetStats sheetStats = maskSheetRegistry.applyToFile(
                    scannedDocument, fileName, project, fit,
                    isAimedAtOtherContent(project, outcome, aimRecord, contentHash));
                outcome.setMaskSheetSummary(resolveMaskSheetSummary(project, sheetStats));
                // The summary also travels on the document, so it is part of the scan saved for
                // review.
                scannedDocument.setMaskSheetTrace(outcome.getMaskSheetSummary());
                boolean goesToReview = goesToReviewAfterScan(project, outcome);
                boolean readOnGuessedEncoding = scannedDocument.readOnAGuessedEncoding();
                // the rule is only asked when nothing else already sends the file to review
                RuleOutcome outcome_ = !sheetStats.corrected() && !templateOutcome.forcesReview()
                        && !goesToReview && !readOnGuessedEncoding
                        && !scannedDocument.isChangesToConfirm()
                    ? ruleEvaluator.evaluate(scannedDocument,
                        project.config().reviewRule(),
                        project.config().autoMarkNoDetectionsDone(),
                        templateOutcome.missingCount())
                    : RuleOutcome.REVIEW;

                // Any of the five conditions forces REVIEW without asking the rule; for example a
                // corrected sheet gives REVIEW even for a file with no hits, and missingCount
                // passes missing template areas to the rule.
                switch (outcome_) {
                    case PASS -> {
                        // Read once so onStarted and the export's progress go to the same listener
                        // even if it is replaced meanwhile.
                        ProgressListener listener = startListener.get();
                        listener.onStarted(fileName);
                        // Written by the first export callback and read by the second; it stays
                        // null when keepOriginal returns null.
                        AtomicReference<String> archiveId = new AtomicReference<>();
                        // source is assigned more than once, so an effectively final copy is
                        // needed for the lambdas below.
                        Path anonymizationSource = source;
                        phase = FilePhase.SAVE;
                        final Path outputFile;
                        try {
                            // The export calls back twice: first to keep the original in history
                            // and mark the export, then to publish it; KEEP_NOTHING makes it throw
                            // LeftoversNotKeptException rather than keep leftover values.
                            outputFile = anonymizer.export(
                            project, anonymizationSource.toFile(),
                            scannedDocument, listener, completionLocked,
                            // the original is kept in history before the file leaves input/
                            (exported, archiveInput) -> {
                                // The original is archived before finishExport removes the file
                                // from input/, so it is in history before the file leaves.
                                archiveId.set(keepOriginal(project, stamp,
                                    anonymizationSource, scannedDocument, cancelled));
                                // The marker records the export's name and the archived input
                                // name, which processFile uses when the export cannot be taken
                                // back.
                                projectFiles.markExport(project, fileName,
                                    archiveInput.getFileName().toString(),
                                    exported);
                            },
                            (exported, publishExport) -> finishExport(project, stamp, outcome,
                                scannedDocument, archiveId.get(), exported, publishExport),
                            LeftoverKeeper.KEEP_NOTHING);
                        } catch (LeftoversNotKeptException openForEditing) {
                            // The export is not published here; the file goes to review/ the same
                            // way as a REVIEW outcome.
                            log.info("Batch: {} keeps approved values where the program does not "
                                + "read them → review/.", fileName);
                            finishReview(project, stamp, source, outcome,
                                new DocumentIdentity(scannedDocument, new ScanIdentity(outcome.getFileId(), contentHash)),
                                goesToReview);
                            return outcome;
                        }
                        // finishExport leaves the input alone when matchesStamp answers true, so
                        // the new file there is reported as a replacement.
                        if (stamp.matchesStamp()) {
                            reportReplacedFile(project, fileName);
                        }
                        // The metadata outcome is written to the result line by process.
                        outcome.setMetadataOutcome(scannedDocument.getMetadataOutcome());
                        outcome.setState(BatchState.DONE);
                        batchLogger.logFileRenamed(project, fileName,
                            outputFile.getFileName().toString());
                        log.info("Batch: {} passed → output/ (DONE), {} hit(s).", fileName,
                            outcome.getHitCount());
                        return outcome;
                    }
                    case REVIEW -> {
                        // Any out-of-memory failure from here on is worded as a save failure.
                        phase = FilePhase.SAVE;
                        finishReview(project, stamp,
                            source, outcome,
                            new DocumentIdentity(scannedDocument, new ScanIdentity(outcome.getFileId(), contentHash)),
                            goesToReview);
                        return outcome;
                    }
                    // Any other rule outcome returns the file still in the SCANNING state, logged
                    // as UNFINISHED.
                    default -> {
                        return outcome;
                    }
                }
            }
        } catch (ScanCancelledException cancelledScan) {
            // Order matters: a vanished file is checked first, then a replaced one, and only then
            // is the cancellation treated as a user Stop.
            if (!Files.isRegularFile(inputFile)) {
                return handleVanishedFile(project, outcome);
            }
            if (stamp.matchesStamp()) {
                return handleReplacedFile(project, outcome);
            }
            // not a failure: the user asked for Stop
            log.info("Batch: {} cancelled mid-scan — left in input/ for the next run.", fileName);
            outcome.setState(BatchState.PENDING);
            return outcome;
        } catch (MaskSheetUnavailableException thrown) {
            // The exception's message becomes the reason shown for the file in error/.
            reason = messageOf(thrown);
            log.error("Batch: {} not processed — {}", fileName, reason);
        } catch (DocumentLoadException
            | OutputNameException
            | HistoryNotWrittenException
            | ScanRefusedException
            | ModelSaveRefusedException thrown) {
            // These failures carry their own message as the reason; a null message gives a null
            // reason.
            reason = messageOf(thrown);
            log.error("Batch: {} not processed — {}", fileName, reason);
        } catch (IndexNotWrittenException failure) {
            // Rethrown so the caller sees the index failure; the copy is still wiped and
            // processFile still closes the marker.
            throw failure;
        } catch (CopyStoppedException cancelledCopy) {
            // isMissing is asked here, where the cancelled-scan handler checks the path directly.
            if (stamp.isMissing()) {
                return handleVanishedFile(project, outcome);
            }
            if (stamp.matchesStamp()) {
                return handleReplacedFile(project, outcome);
            }
            log.info("Batch: {} stopped while being copied — left in input/ for the "
                + "next run.", fileName);
            outcome.setState(BatchState.PENDING);
            return outcome;
        } catch (SaveCancelledException cancelledSave) {
            // A stopped save is routed like a stopped copy: gone, replaced, or left in input/.
            if (stamp.isMissing()) {
                return handleVanishedFile(project, outcome);
            }
            if (stamp.matchesStamp()) {
                return handleReplacedFile(project, outcome);
            }
            log.info("Batch: {} cancelled while being saved — left in input/ for the "
                + "next run.", fileName);
            outcome.setState(BatchState.PENDING);
            return outcome;
        } catch (OutOfMemoryError outOfMemory) {
            // A file that vanished is reported as gone even when memory ran out.
            if (!Files.isRegularFile(inputFile)) {
                return handleVanishedFile(project, outcome);
            }
            log.error("Batch: ran out of heap in the {} phase of {} — routing to error/.",
                phase, fileName, outOfMemory);
            // The reason names the phase running when memory ran out, for example SAVE during
            // export.
            reason = phase.outOfMemory(fileName);
        } catch (Exception unexpected) {
            // Other failures get a reason built from the exception's class name; a vanished file
            // is reported as gone instead.
            if (!Files.isRegularFile(inputFile)) {
                return handleVanishedFile(project, outcome);
            }
            log.error("Batch: processing failed for {} ({}).", fileName,
                simpleNameOf(unexpected), unexpected);
            reason = describeFailure(unexpected);
        } finally {
            // the temporary copy is deleted before the failure is routed
            projectFiles.wipe(source);
        }

        // the file failed; a replaced file is handed back instead
        if (stamp.matchesStamp()) {
            // Every failure path that reaches here first hands back a replaced file rather than
            // sending the new content to error/.
            return handleReplacedFile(project, outcome);
        }
        // a failure after Stop leaves the file in input/
        if (Files.isRegularFile(inputFile) && completionLocked.getAsBoolean()) {
            // A failure that happens after Stop, with the input still present, is not routed to
            // error/.
            log.info("Batch: {} failed after Stop was asked for ({}) — left in input/ "
                + "for the next run.", fileName, reason);
            outcome.setState(BatchState.PENDING);
            return outcome;
        }
        // failProcessing repeats the gone and replaced checks before moving the file to error/.
        return failProcessing(project, stamp, outcome, reason);
    }

    /**
     * Publishes the export and writes the file's done record; the original is then removed
     * from {@code input/} unless the input file was replaced meanwhile.
     */
    private Path finishExport(ProjectEntity project, PathStamp stamp, BatchJobEntity outcome,
                              DocumentEntity scanned, String archiveId,
                              Path collisionFreeTarget, PathPublisher.PathSupplier publishExport)
        throws IOException {
        // Snapshot of the waiting record taken before the done transition, so removeExported can
        // put it back.
        Optional<ProjectFileRecord> revertRecord = fileIndex
            .findWaitingRecordById(project, outcome.getFileId());
        // The IOException type lets publishExport.run throw without wrapping; all steps below run
        // under the index's exclusive section.
        return fileIndex.runExclusive((ProjectFileIndex.ThrowingSupplier<Path, IOException>) () -> {
            // The publisher may land the export under another name than the collision-free target
            // it was handed.
            Path outputFile = publishExport.run();
            // the export landed elsewhere than asked for: its marker follows it
            if (!outputFile.equals(collisionFreeTarget)) {
                // The marker must name the real output; if moving it fails, the output is removed
                // so no export is left unmarked.
                try {
                    projectFiles.moveExportMarker(project,
                        outcome.getFileName(), outputFile);
                } catch (RuntimeException markerFailure) {
                    projectFiles.removeOutput(project,
                        outputFile.getFileName().toString());
                    throw markerFailure;
                }
            }
            // The record becomes done under the output name, with the scan summary, counts,
            // template data, sheet and archive id.
            fileIndex.transitionRecord(project, outcome.getFileId(),
                doneRecordUpdate(outputFile.getFileName().toString(), scanned,
                archiveId, outcome.getMaskSheetSummary(),
                outcome.getTemplateTrace(), outcome.getScannedAt(), outcome.getVersions()));
            // The original is removed only when matchesStamp answers false; otherwise the input
            // holds another file, which stays.
            if (!stamp.matchesStamp()) {
                removeExported(project, outcome, stamp.path(),
                    outputFile, revertRecord, archiveId);
            }
            return outputFile;
        });
    }

    /**
     * Keeps the scanned original in the project's history and returns its archive id, or
     * {@code null} when the original left {@code input/} meanwhile.
     */
    private String keepOriginal(ProjectEntity project, PathStamp stamp, Path source,
                                DocumentEntity scanned, BooleanSupplier stopRequested)
        throws CopyStoppedException, HistoryNotWrittenException {
        try {
            // Archiving polls the caller's Stop only, not the stamp, so a changed input does not
            // stop it.
            return archiveService
                .archiveCancellable(project, source, scanned, stopRequested).fileId();
        } catch (Exception archiveFailure) {
            // An original that left input/ can no longer fail its file, so the export is still
            // published, and the null id leaves the record without an archive id.
            if (stamp.isMissingOrChanged()) {
                log.error("Could not keep the original of {} in the project's history, and "
                    + "the original has left input/ meanwhile; its export is published as "
                    + "all that is left of it, but this file cannot be opened again later.",
                    source.getFileName(), archiveFailure);
                return null;
            }
            // after Stop the file waits in input/ instead of failing
            if (stopRequested.getAsBoolean()) {
                throw archiveFailure instanceof CopyStoppedException stopped
                    ? stopped : stoppedWhileKeeping(source, archiveFailure);
            }
            log.error("Could not keep the original of {} in the project's history; "
                + "its export is not published and the file goes to error/.",
                source.getFileName(), archiveFailure);
            // runPipeline catches this as a known failure and routes the file to error/ with its
            // message.
            throw new HistoryNotWrittenException(archiveFailure);
        }
    }

    /**
     * Wraps a non-stop archive failure that happened after Stop so the cause is kept for logs and
     * the file is handled as a stopped copy.
     */
    private static CopyStoppedException stoppedWhileKeeping(Path source,
                                                             Exception archiveFailure) {
        log.warn("Batch: keeping the original of {} failed after Stop was asked for "
                + "({}); it waits in input/.",
            source.getFileName(), simpleNameOf(archiveFailure), archiveFailure);
        CopyStoppedException stopped = new CopyStoppedException(source);
        stopped.initCause(archiveFailure);
        return stopped;
    }

    /**
     * Removes the exported file's original from {@code input/}; when that fails, the
     * record is put back and the export is taken back.
     */
    private void removeExported(ProjectEntity project, BatchJobEntity outcome,
                                Path source, Path output,
                                Optional<ProjectFileRecord> revertRecord, String archiveId) {
        try {
            // The original is deleted from the input folder, named here by the PENDING state.
            projectFiles.deleteFile(project, BatchState.PENDING, source.getFileName().toString());
            return;
        } catch (RuntimeException removeFailure) {
            log.warn("Batch: could not remove {} from input/ after it was exported; "
                + "its export is taken back.", source.getFileName(), removeFailure);
            // The restored record keeps the archive id, so the original kept in history stays
            // linked to the waiting file.
            revertRecord.map(prior -> withArchiveIdIfAny(prior, archiveId))
                .ifPresent(prior -> fileIndex.replaceRecord(project, prior));
            // an export that could not be taken back is left
            outcome.setExportLeft(!projectFiles.removeOutput(project,
                output.getFileName().toString()));
            // With this flag a later failing move to error/ is rethrown as OriginalHeldException.
            outcome.setOriginalHeld(true);
            // Rethrown into the export call that invoked finishExport.
            throw removeFailure;
        }
    }

    /**
     * @param archiveId the kept original's id, or null when none was kept
     */
    private static ProjectFileRecord withArchiveIdIfAny(ProjectFileRecord record,
                                                        String archiveId) {
        // A null id leaves the record as it was rather than clearing an id it may already hold.
        return archiveId == null ? record : record.withArchiveId(archiveId);
    }

    private static String messageOf(Exception reason) {
        // getMessage may return null, which then becomes the reason.
        return reason.getMessage();
    }

    private static String describeFailure(Throwable unexpected) {
        // A fixed prefix followed by the simple class name, for example the prefix then
        // "IllegalStateException".
        return "Błąd przetwarzania: " + simpleNameOf(unexpected);
    }

    private static String simpleNameOf(Throwable thrown) {
        Class<?> type = thrown.getClass();
        // Anonymous classes have an empty simple name, so the loop climbs to the first named
        // superclass, for example an anonymous IOException subclass gives "IOException".
        while (type.getSimpleName().isEmpty()) { // anonymous classes
            type = type.getSuperclass();
        }
        return type.getSimpleName();
    }

    /** Moves the file to {@code error/} and records the given failure, unless it is gone or was replaced. */
    private BatchJobEntity failProcessing(ProjectEntity project, PathStamp stamp,
                                          BatchJobEntity outcome, String reason) {
        Path inputFile = stamp.path();
        // The same order as in runPipeline: gone first, then replaced, then error/.
        if (!Files.isRegularFile(inputFile)) {
            return handleVanishedFile(project, outcome);
        }
        if (stamp.matchesStamp()) {
            return handleReplacedFile(project, outcome);
        }
        // The name on disk may differ from the input name; the rename is logged with both.
        String diskName = moveToErrorFolder(project, inputFile, outcome, reason)
            .getFileName().toString();
        batchLogger.logFileRenamed(project, outcome.getFileName(), diskName);
        outcome.setState(BatchState.ERROR);
        log.warn("Batch: {} routed → error/{} (ERROR): {}", outcome.getFileName(),
            diskName, reason);
        return outcome;
    }

    /**
     * Moves the input file to {@code error/} with the reason and marks its record; the
     * record is put back when the move fails.
     */
    private Path moveToErrorFolder(ProjectEntity project, Path inputFile,
                                   BatchJobEntity outcome, String reason) {
        // Snapshot of the waiting record before markErrored changes it, restored if the move
        // fails.
        Optional<ProjectFileRecord> revertRecord = fileIndex
            .findWaitingRecordById(project, outcome.getFileId());
        try {
            // The storage calls markErrored with the name given in error/, inside the same
            // exclusive section as the move.
            return fileIndex.runExclusive((ProjectFileIndex.ThrowingSupplier<Path, RuntimeException>) () ->
                projectFiles.moveToError(project, inputFile, reason,
                    errorName -> fileIndex.markErrored(
                        project, outcome.getFileId(), errorName)));
        } catch (RuntimeException failure) {
            revertRecord.ifPresent(prior -> fileIndex.replaceRecord(project, prior));
            // When the export was taken back after a failed delete, the move failure is wrapped in
            // OriginalHeldException so the caller knows the original stays in input/.
            throw outcome.isOriginalHeld()
                ? new OriginalHeldException(outcome.getFileName(), failure) : failure;
        }
    }

    /** Moves a {@code review/} file whose scan could not be saved to {@code error/}. */
    private void routeToErrorFolder(ProjectEntity project, BatchJobEntity outcome,
                                    Path inputFile,
                                    UnaryOperator<ProjectFileRecord> rollbackPatch,
                                    String reason) {
        try {
            // A new ExportWriter is built on each call from the same storage, index and logger.
            String diskName = new ExportWriter(
                projectFiles, fileIndex, batchLogger).exportFileUpdating(project, inputFile, outcome.getFileId(),
                    reason, rollbackPatch);
            // Set only after the move succeeded; on failure the state stays AWAITING_REVIEW.
            outcome.setState(BatchState.ERROR);
            log.warn("Batch: the scan of {} in project {} was not saved; routed → "
                    + "error/{} (ERROR).", outcome.getFileName(), project.id(), diskName);
        } catch (RuntimeException failure) {
            // Failures are logged and swallowed, so the file stays in review/ and the outcome
            // still reports AWAITING_REVIEW.
            log.error("Batch: the scan of {} in project {} was not saved, and the file "
                + "could not be moved to error/; it stays in review/ and returns to the "
                + "queue when opened or at the next Start.",
                outcome.getFileName(), project.id(), failure);
        }
    }

    private void routeToReview(ProjectEntity project, BatchJobEntity outcome,
                               Path inputFile, DocumentIdentity scanned,
                               boolean goesBackToReview) {
        String diskName = inputFile.getFileName().toString();
        // For a file that came back to be reviewed, the rollback patch restores its
        // review-after-scan flag when its record is put back.
        UnaryOperator<ProjectFileRecord> rollbackPatch = goesBackToReview
            ? ProjectFileRecord::withReviewAfterScan : UnaryOperator.identity();
        boolean saved;
        try {
            // Out-of-memory is caught separately so the reason names the heap rather than the
            // disk.
            saved = saveReviewScan(project, diskName, scanned);
        } catch (OutOfMemoryError outOfMemory) {
            log.error("Batch: ran out of heap saving the scan of review/{} in project {}.",
                diskName, project.id(), outOfMemory);
            routeToErrorFolder(project, outcome, inputFile, rollbackPatch,
                SaveNotices.saveOutOfMemoryMessage(outcome.getFileName()));
            return;
        }
        if (saved) {
            log.info("Batch: {} routed → review/{} (AWAITING_REVIEW), {} hit(s).",
                outcome.getFileName(), diskName, outcome.getHitCount());
        } else {
            // Both save attempts failed, so the file leaves review/ for error/ with the fixed
            // save-failed reason.
            routeToErrorFolder(project, outcome, inputFile, rollbackPatch, SAVE_FAILED_MESSAGE);
        }
    }

    /** Saves the scan of a {@code review/} file, trying once more when the first save fails. */
    private boolean saveReviewScan(ProjectEntity project, String diskName,
                                   DocumentIdentity scanned) {
        // At most two attempts are made; a second false gives up and returns false.
        if (reviewSaver.persist(
            project, scanned.identity(), diskName, scanned.document())) {
            return true;
        }
        log.warn("Batch: the scan of review/{} in project {} was not saved; it is "
            + "saved once more.", diskName, project.id());
        return reviewSaver.persist(
            project, scanned.identity(), diskName, scanned.document());
    }

    /** Whether the file's record asks for a review after its scan. */
    private boolean goesToReviewAfterScan(ProjectEntity project, BatchJobEntity outcome) {
        // A file without a waiting record answers false.
        boolean backToReview = fileIndex.findWaitingRecordById(project, outcome.getFileId())
            .map(ProjectFileRecord::goesToReviewAfterScan).orElse(false);
        if (backToReview) {
            log.info("Batch: {} in project {} came back to be reviewed; it goes to "
                + "review/ after its scan.", outcome.getFileName(), project.id());
        }
        return backToReview;
    }

    private static String stateLabel(BatchState state) {
        // An exhaustive switch over the states; PENDING is logged as CANCELLED and SCANNING as
        // UNFINISHED.
        return switch (state) {
            case DONE -> "OK";
            case AWAITING_REVIEW -> "REVIEW";
            case ERROR -> "ERROR";
            case PENDING -> "CANCELLED";
            case SCANNING -> "UNFINISHED";
        };
    }

    private static boolean hasFailedPages(DocumentEntity scanned) {
        // A failed page is a page object of type FailedPage among the scanned pages.
        return scanned.getPages().stream().anyMatch(FailedPage.class::isInstance);
    }

    private static String describeFailedPages(DocumentEntity scanned) {
        // Page indexes are shown one-based, so index 0 is printed as 1; entries are joined with ";
        // ".
        return "Skan zawiera strony z błędem: " + scanned.getPages().stream()
            .filter(FailedPage.class::isInstance)
            .map(FailedPage.class::cast)
            .map(fp -> "strona " + (fp.getPage() + 1) + " (" + fp.getReason().getText() + ")")
            .collect(Collectors.joining("; "));
    }

    private static int countHits(DocumentEntity scanned) {
        // Adds up the hit list sizes of every page; a document with no pages gives 0.
        return scanned.getPages().stream()
            .mapToInt(p -> p.getHits().size())
            .sum();
    }

    private static UnaryOperator<ProjectFileRecord> doneRecordUpdate(String outputName,
            DocumentEntity scanned, String archiveId, MaskSheetSummary maskSheetSummary,
            TemplateTrace templateTrace, String scannedAt, ScanVersions versions) {
        // Applied by transitionRecord to the stored record; the sheet is added only when present,
        // and the archive id only when one was kept.
        return record -> {
            ProjectFileRecord doneRecord = record.done(outputName)
                .withScanSummary(scannedAt, scanned.getPageCount(),
                    hitCountsByType(scanned), versions)
                .withAnonymizationOutcome(scanned.maskedCountsForRecord())
                .withTemplateAreas(scanned.templateAreasForRecord())
                .withTemplateTrace(templateTrace).withSaveReport(scanned.saveReport());
            return withArchiveIdIfAny(
                maskSheetSummary == null ? doneRecord : doneRecord.withMaskSheet(maskSheetSummary),
                archiveId);
        };
    }

    private static UnaryOperator<ProjectFileRecord> reviewRecordUpdate(String fileName,
            DocumentEntity scanned, MaskSheetSummary maskSheetSummary,
            TemplateTrace templateTrace, String scannedAt, ScanVersions versions) {
        return record -> {
            /**
             * The record becomes reviewed under its review name, then gains the sheet, the
             * changes-to-confirm flag and the guessed-encoding flag only when each applies.
             */
            ProjectFileRecord scannedRecord = record.reviewed().withInputName(fileName)
                .withScanSummary(scannedAt, scanned.getPageCount(), hitCountsByType(scanned),
                    versions).withTemplateTrace(templateTrace);
            ProjectFileRecord withSheet = maskSheetSummary == null ? scannedRecord
                : scannedRecord.withMaskSheet(maskSheetSummary);
            ProjectFileRecord withConfirmation = scanned.isChangesToConfirm()
                ? withSheet.withChangesToConfirm() : withSheet;
            return scanned.readOnAGuessedEncoding() ? withConfirmation.withEncodingGuessed()
                : withConfirmation;
        };
    }

    /** Hit counts of the scanned document per PI type name. */
    private static Map<String, Integer> hitCountsByType(DocumentEntity scanned) {
        return hitCountsAsNames(scanned.hitCountsByType());
    }

    /** Keys the counts by PI type name. */
    private static Map<String, Integer> hitCountsAsNames(Map<PiType, Long> hitCounts) {
        // Counts are narrowed from long to int with intValue; the keys are the names of the types.
        return hitCounts.entrySet().stream()
            .collect(java.util.stream.Collectors.toMap(
                entry -> entry.getKey().name(),
                entry -> entry.getValue().intValue()));
    }

}
