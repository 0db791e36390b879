package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoadException;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoader;
import ai.torlavio.solutions.torlavio.sweeper.service.document.LoadedDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.document.MaskingLibraryReader;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TrackedChangesRefusedException;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TrailingSpaceSegment;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.ResumeChecks;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HistoryBlocker;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SweeperViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.ErrorMessages;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;
import ai.fenvavio.documents.formats.txt.TxtReadOption;
import ai.fenvavio.documents.model.ModelOption;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class DocumentOpenFlow {

    /**
     * The collaborators invoked during opening, supplied by the controller.
     */
    public record Handlers(
            Runnable discardPreviousDocument,
            Runnable resetTextPreview,
            BiConsumer<LoadedDocument, Map<Integer, Integer>> applyLoadedDocument,
            Runnable showReviewedDocument,
            Runnable startScan) {
    }

    private final PdfPageRenderer session;
    private final DocumentEditorModel editorState;
    private final SweeperViewModel viewModel;
    private final DocumentLoader loaderService;
    private final Consumer<File> rememberDirectory;
    private final EditorNotices notices;
    private final Handlers handlers;

    /**
     * Whether the host screen tells a failed open itself ({@link #leaveOpenFailuresToHost()}).
     */
    private boolean openFailuresToldByHost;

    /**
     * Asks the user whether a docx with tracked changes may be opened with them accepted.
     */
    @FunctionalInterface
    public interface ChangesQuestion {

        /** Used while no question is wired: the file is not opened. */
        ChangesQuestion NOT_ASKED = (accept, decline) -> {
            log.warn("No question about tracked changes is wired; the file is not opened.");
            decline.run();
        };

        /** Asks the user, running {@code accept} or {@code decline} with the answer. */
        void ask(Runnable accept, Runnable decline);
    }

    private ChangesQuestion changesQuestion = ChangesQuestion.NOT_ASKED;

    /**
     * Run when the user refuses a docx's tracked changes, once the file has been let go of.
     */
    private Runnable changesDeclined = () -> {
    };

    /**
     * The trial read of a docx that is waiting to be opened, if any.
     */
    private volatile PendingTrial pendingTrial;

    /** Marks the re-read started by {@link #reopenIn}; any other value means it was replaced or left. */
    private volatile Object pendingReread;

    /**
     * The load currently in flight: its task and its read.
     */
    private volatile Load load;

    /**
     * The reads of each file that are still in progress.
     */
    private final FileReaders reads = new FileReaders();

    /**
     * Whether some load task is still running.
     */
    private volatile boolean loadRunning;

    /** A docx read ahead of opening, with the bar as it was before and as it was shown. */
    private record PendingTrial(
            File file, DocumentEntity decisions, LoadOptions how, DocumentEditorModel.Snapshot before,
            DocumentEditorModel.Snapshot shown, CompletableFuture<Void> released) {
    }

    /**
     * Whether the file passes the checks that need only its path.
     */
    public boolean opens(File file) {
        return refusalBeforeReading(file).isEmpty();
    }

    /**
     * Whether the current profile opens files of this type.
     */
    public boolean isSupportedForOpen(File file) {
        return viewModel.getProfile().matches(file);
    }

    private Optional<EarlyRefusal> refusalBeforeReading(File file) {
        if (!isSupportedForOpen(file)) {
            return Optional.of(new EarlyRefusal(new DocumentLoadException(DocumentLoader.unsupportedType(file)), "not a type this run opens"));
        }
        return TrailingSpaceSegment.findTrailingSpaceSegment(file)
                .map(folder -> new EarlyRefusal(
                        new DocumentLoadException(SaveNotices.folderTrailingSpaceMessage(folder.segments())),
                "a folder on its path ends in a space, which Java does not read through"));
    }

    /**
     * Leaves telling the user about failed opens to the screen the editor is hosted on.
     */
    public void leaveOpenFailuresToHost() {
        openFailuresToldByHost = true;
    }

    public void open(File file) {
        // isLoading is set from readOnly in takeOver, so it marks the read-only preview, which
        // refuses every other open.
        if (editorState.isLoading()) {
            // The finished file is open for preview alone; any other open is refused.
            log.info("Ignored opening {}: the editor is showing a finished file for preview.", file);
            notices.refusal("Plik jest otwarty tylko do podglądu — zamknij podgląd, aby otworzyć inny plik",
                    SaveNotices.openFileNotice(file == null ? null : file.getName(),
                            "Plik jest otwarty tylko do podglądu — zamknij podgląd, aby otworzyć inny plik."));
            return;
        }
        if (file != null && opens(file)) {
            rememberDirectory.accept(file.getParentFile());
            // A docx is read first, so its tracked changes can be asked about before it is taken over.
            if (DocumentTypes.typeOf(file) == DocumentType.DOCX) {
                readFirst(file, null, LoadOptions.ofOpen(Set.of()));
                return;
            }
        }
        openInternal(file, null, false, false);
    }

    /**
     * Opens a document from history with its saved decisions. The returned stage completes once a docx
     * trial read has been settled.
     */
    public CompletionStage<Void> openFromHistory(File file, DocumentEntity decisions) {
        // History opens reuse the read options recorded with the decisions, so the same reading of
        // the text is reproduced.
        LoadOptions options = new LoadOptions(false, true, ResumeChecks.readOptionsOf(decisions));
        if (opens(file) && DocumentTypes.typeOf(file) == DocumentType.DOCX) {
            return readFirst(file, decisions, options);
        } else {
            openInternal(file, decisions, options);
            return CompletableFuture.completedStage(null);
        }
    }

    /**
     * Reads the document on a worker thread before the editor takes it over, so that its tracked
     * changes can be asked about first.
     */
    private CompletionStage<Void> readFirst(File file, DocumentEntity decisions, LoadOptions options) {
        // While a load task is running a trial would race it, so the file goes straight to a
        // normal load and the returned stage is already complete.
        if (loadRunning) {
            openInternal(file, decisions, options);
            return CompletableFuture.completedStage(null);
        }
        // A trial that replaces another goes back to what the earlier one found, not to its own loading bar.
        var previous = pendingTrial;

        DocumentEditorModel.Snapshot current = editorState.snapshot();
        // When this trial replaces one still pending and nothing has redrawn the bar since, the
        // earlier trial's "before" is kept; otherwise cancelling would restore the earlier trial's
        // loading bar instead of the screen the user started from.
        DocumentEditorModel.Snapshot before = previous != null && current.equals(previous.shown()) ? previous.before() : current;

        showLoading(file);
        var found = new PendingTrial(
                file, decisions, options, before, editorState.snapshot(), new CompletableFuture<>());
        holdTrial(found);
        // The released future is tracked per file, so whenDoneReading waits until this trial has
        // been settled, whichever way it ends.
        reads.track(file, found.released());

        // The trial runs on its own daemon thread so a hung read never keeps the JVM alive; its
        // result is handed back to the FX thread before any state is touched.
        var thread = new Thread(() -> {
            TrialRead.Outcome outcome = TrialRead.of(loaderService, file, decisions, options.readOptions());
            Platform.runLater(() -> afterTrialRead(found, outcome));
        }, "document-trial-read");
        thread.setDaemon(true);
        thread.start();
        return found.released().minimalCompletionStage();
    }

    private void afterTrialRead(PendingTrial pending, TrialRead.Outcome outcome) {
        File file = pending.file();
        // A trial overtaken while it was being read opens nothing.
        if (pendingTrial != pending) {
            log.info("Dropping the trial read of {}: another open replaced it.", file.getName());
            // A trial replaced while it was being read may still own a read document; documentOf
            // hands it back so endTrial can close it.
            endTrial(pending, documentOf(outcome));
            return;
        }
        switch (outcome) {
            case TrialRead.Outcome.Read read -> openTrialRead(pending, read.document(), pending.how());
            case TrialRead.Outcome.ChangesToAccept accept -> askBeforeOpening(pending, accept.accepted());
            case TrialRead.Outcome.Refused refused -> {
                log.warn("Document {} rejected: {}", file.getName(), refused.reason().getMessage());
                endTrial(pending, null);
                refuseOpening(file, refused.reason());
            }
            case TrialRead.Outcome.Failed failed -> {
                log.warn("Opening {} failed ({}).", file.getName(), failed.cause().getClass().getSimpleName(), failed.cause());
                endTrial(pending, null);
                tellFailure(failed.cause());
            }
        }
    }

    /** The document a trial read produced, which has to be closed if the editor does not take it. */
    private static LoadedDocument documentOf(TrialRead.Outcome outcome) {
        return switch (outcome) {
            case TrialRead.Outcome.Read read -> read.document();
            case TrialRead.Outcome.ChangesToAccept accepted -> accepted.accepted();
            case TrialRead.Outcome.Refused refused -> null;
            case TrialRead.Outcome.Failed failed -> null;
        };
    }

    private void askBeforeOpening(PendingTrial pending, LoadedDocument accepted) {
        // the bar goes back while the user is deciding
        putBackTheBar(pending);
        changesQuestion.ask(

                // accepted: the file is opened with its changes
                () -> {
                    // another open was started in the meantime
                    if (pendingTrial != pending) {
                        log.info("The open of {} was replaced while the user was asked about its changes.", pending.file().getName());
                        letGoOf(pending.file(), accepted);
                        pending.released().complete(null);
                        return;
                    }
                    if (pending.decisions() != null) {
                        // The saved decisions asked for a confirmation; once the user accepts,
                        // that flag is cleared so the question is not asked again when the
                        // document is wired in.
                        pending.decisions().setChangesToConfirm(false);
                    }
                    openTrialRead(pending, accepted, pending.how().acceptingChanges());
                },

                // declined: the read is closed and the file is not opened
                () -> {
                    log.info("The user did not accept the tracked changes of {}; the screen stays as it was.",
                            pending.file().getName());
                    // Only the trial still held releases the suspension; a trial replaced
                    // meanwhile must not unsuspend the editor under the newer trial.
                    if (pendingTrial == pending) {
                        releaseTrial();
                    }
                    letGoOf(pending.file(), accepted);
                    // The stage is always completed, accepted or declined, so callers of
                    // openFromHistory are never left waiting.
                    pending.released().complete(null);
                });
    }

    /** Opens the file with the document the trial already read, instead of reading it again. */
    private void openTrialRead(PendingTrial pending, LoadedDocument accepted, LoadOptions how) {
        openInternal(pending.file(), pending.decisions(), how.with(accepted));
        pending.released().complete(null);
    }

    private void holdTrial(PendingTrial pending) {
        pendingTrial = pending;
        editorState.setSuspended(true);
    }

    private void releaseTrial() {
        pendingTrial = null;
        editorState.setSuspended(false);
    }

    /**
     * Called off an open while its file is still being read; returns whether there was one.
     */
    public boolean cancelTrial() {
        var trial = pendingTrial;
        if (trial == null) {
            return false;
        }
        log.info("The user called off an open while its file was read.");
        releaseTrial();
        putBackTheBar(trial);
        return true;
    }

    /**
     * Ends a trial that the editor does not open: closes its document, and puts the bar back when
     * nothing else is loading.
     */
    private void endTrial(PendingTrial trial, LoadedDocument document) {
        if (pendingTrial == trial) {
            releaseTrial();
        }
        if (document != null) {
            letGoOf(trial.file(), document);
        }
        // The bar is restored only when no newer trial or load is running; either of those owns
        // the bar now.
        if (pendingTrial == null && !loadRunning) {
            putBackTheBar(trial);
        }
        trial.released().complete(null);
    }

    /** Restores the bar as it was before the trial, unless something else has changed it since. */
    private void putBackTheBar(PendingTrial trial) {
        // The snapshot comparison keeps a newer activity from being overwritten by an old "before"
        // state.
        if (editorState.snapshot().equals(trial.shown())) {
            editorState.restore(trial.before());
        }
    }

    private void tellFailure(Throwable cause) {
        if (openFailuresToldByHost) {
            log.info("A failed open is the host screen's to tell; the editor says nothing of it.");
            return;
        }
        notices.failure(null, SaveNotices.openFailure(cause));
    }

    /**
     * Opens a file with the entity the batch scan already produced for it, so no second OCR runs.
     */
    public void openForReview(File file, DocumentEntity prescanned) {
        openInternal(file, prescanned, false, false);
    }

    /**
     * Opens a document read-only.
     */
    public void openReadOnly(File file, DocumentEntity prescanned) {
        openInternal(file, prescanned, true, false);
    }

    private void openInternal(File file, DocumentEntity prescanned, boolean readOnly, boolean historyCopy) {
        openInternal(file, prescanned,
                new LoadOptions(readOnly, historyCopy, ResumeChecks.readOptionsOf(prescanned)));
    }

    /**
     * Whether reading the document in again would lose unsaved changes or its hits.
     */
    public static boolean reopenLosesDecisions(boolean unsavedChanges, DocumentEntity document) {
        return unsavedChanges || document.holdsHits();
    }

    /**
     * Reads the open file again with another text option on a worker thread, and reopens it with that
     * option if it is still the open file when the read comes back.
     */
    public void reopenIn(TxtReadOption option, HistoryBlocker block) {
        var file = session.getFile();
        if (file == null) {
            log.warn("Asked to read the open file again in {}, but no file is open.", option);
            return;
        }
        boolean historyCopy = editorState.isReady();
        Set<ModelOption> readOptions = Set.of(option);
        // A fresh object identifies this re-read. Any later reread, or cancelPendingLoad, replaces
        // or clears pendingReread, and the result of this one is then dropped.
        var trial = new Object();
        pendingReread = trial;
        var reading = new CompletableFuture<Void>();
        block.reopen(trial, file.getName());
        reads.track(file, reading);
        var thread = new Thread(() -> {
            Runnable then;
            // a trial read only: the document is closed again and opened afresh if it reads
            try (var candidate = loaderService.load(file, readOptions)) {
                then = () -> openInternal(file, null, new LoadOptions(false, historyCopy, readOptions));
            } catch (DocumentLoadException e) {
                log.info("Not reading {} again in {}: {}", file.getName(), option, e.getMessage());
                then = () -> notices.refusal(
                        e.getMessage(),
                        SaveNotices.reopenNotice(file.getName(), e.getReason()));
            } catch (IOException | RuntimeException | Error e) {
                log.warn("Reading {} again in {} failed.", file.getName(), option, e);
                then = () -> notices.failure(null, SaveNotices.openFailure(e));
            }
            Runnable finalThen = then;
            Platform.runLater(() -> afterTrial(file, trial, block, finalThen));
            // The reading future completes after the FX callback is queued, so anyone waiting on
            // whenDoneReading runs after the probe's file handle is closed.
            reading.complete(null);
        }, "document-reread");
        thread.setDaemon(true);
        thread.start();
    }

    private void afterTrial(File file, Object trial, HistoryBlocker block, Runnable then) {
        // The block is ended before the staleness checks, so history is never left blocked by a
        // re-read that was dropped.
        block.endBlock(trial);
        if (pendingReread != trial) {
            log.info("Not reading {} again: the editor was left while it was read.", file.getName());
            return;
        }
        pendingReread = null;
        // another document may have been opened while the file was read
        if (!file.equals(session.getFile())) {
            log.info("Not reading {} again: another document is open now.", file.getName());
            return;
        }
        then.run();
    }

    /**
     * How a document is taken in; {@code preRead} is a document already read before the editor took
     * the file, or {@code null}.
     */
    private record LoadOptions(
            boolean readOnly, boolean historyCopy, Set<ModelOption> readOptions, LoadedDocument preRead) {

        LoadOptions(boolean readOnly, boolean historyCopy, Set<ModelOption> readOptions) {
            this(readOnly, historyCopy, readOptions, null);
        }

        static LoadOptions ofOpen(Set<ModelOption> readOptions) {
            return new LoadOptions(false, false, readOptions);
        }

        /** The same options, opening the document already read instead of reading it again. */
        LoadOptions with(LoadedDocument document) {
            return new LoadOptions(readOnly, historyCopy, readOptions, document);
        }

        /** The same options with tracked changes accepted. */
        LoadOptions acceptingChanges() {
            return new LoadOptions(readOnly, historyCopy,
                    MaskingLibraryReader.withAcceptedTrackedChanges(readOptions), preRead);
        }
    }

    /**
     * The load that is going on right now: the task and the read it drives.
     */
    private record Load(Task<LoadedDocument> task, DocumentRead read) {

        /** Cancels the task and abandons its read together. */
        void abandon() {
            task.cancel();
            read.abandon();
        }
    }

    private void openInternal(File file, DocumentEntity prescanned, LoadOptions how) {
        if (file == null) {
            // A null file clears any held trial and opens nothing; the suspended state is never
            // left behind.
            releaseTrial();
            return;
        }
        Optional<EarlyRefusal> refusal = refusalBeforeReading(file);
        if (refusal.isEmpty()) {
            releaseTrial();
        } else {
            // A document read in advance is closed whenever the open is refused, since nothing
            // else will own it.
            letGoOfPreRead(file, how);
            log.info("Refused opening {}: {}.", file.getName(), refusal.get().why());
            if (openFailuresToldByHost) {
                // This is queued with runLater, so FAILED is set after the current FX work, such
                // as the trial's own bar restore, has finished.
                Platform.runLater(() -> endLoading(DocumentActivity.FAILED));
            }
            refuseOpening(file, refusal.get().told());
            return;
        }

        log.info("Selected file: {}", file.getAbsolutePath());
        // When the take-over fails, failOpening has already told the failure; only the pre-read
        // still needs closing.
        if (!takeOver(file, how)) {
            letGoOfPreRead(file, how);
            return;
        }
        if (how.preRead() == null) {
            startLoadTask(file, prescanned, how.readOptions());
        } else {
            startLoadTask(file, prescanned, how);
        }
    }

    private record EarlyRefusal(DocumentLoadException told, String why) {

    }

    private boolean takeOver(File file, LoadOptions how) {
        // The order matters: flags are set before the previous document is discarded, and the
        // session gets the new file before it is closed, so handlers see the incoming state.
        editorState.setLoading(how.readOnly());
        editorState.setFinished(false);
        handlers.discardPreviousDocument().run();

        session.setFile(file);
        editorState.setHistoryBlocked(how.historyCopy());
        try {
            resetDocumentState();
            return true;
        } catch (IOException e) {
            log.error("Error closing previous document", e);
            editorState.setHistoryBlocked(false);
            failOpening(e);
            return false;
        }
    }

    /**
     * Closes a document read before the editor took the file, when it is not going to be opened.
     */
    private static void letGoOfPreRead(File file, LoadOptions how) {
        if (how.preRead() != null) {
            letGoOf(file, how.preRead());
        }
    }

    public void forgetLoadedFile() {
        session.setFile((File) null);
        editorState.setHistoryBlocked(false);
        editorState.setFinished(false);
    }

    public void cancelPendingLoad() {
        pendingReread = null;
        // releaseTrial also touches editorState, which belongs to the FX thread; from any other
        // thread only the field is cleared.
        if (Platform.isFxApplicationThread()) {
            releaseTrial();
        } else {
            pendingTrial = null;
        }
        var current = load;
        load = null;
        // With no running load there is nothing to abandon and the bar is left as it is.
        if (current == null || !loadRunning) {
            return;
        }

        current.abandon();
        loadRunning = false;
        if (Platform.isFxApplicationThread()) {
            endLoading(DocumentActivity.IDLE);
        }
    }

    void startLoadTask(File file, DocumentEntity prescanned, Set<ModelOption> readOptions) {
        startLoadTask(file, prescanned, new LoadOptions(false, false, readOptions));
    }

    /**
     * Reads the file's document on a worker thread and wires it into the editor once it succeeds,
     * asking about tracked changes first where needed.
     */
    private void startLoadTask(File file, DocumentEntity prescanned, LoadOptions how) {
        var readOptions = how.readOptions();
        var preRead = how.preRead();
        var superseded = load;
        // A running earlier load is abandoned before the new one is registered, so its success
        // callback finds itself stale and closes its own read.
        if (superseded != null && loadRunning) {
            superseded.abandon();
        }
        showLoading(file);
        var device = new DocumentRead(file);
        if (preRead != null) {
            // A pre-read document is registered with the read up front, so an abandoned load
            // closes it even if the task never runs.
            device.returned(preRead);
        }

        Task<LoadedDocument> loadTask = new Task<>() {
            @Override
            protected LoadedDocument call() throws Exception {
                if (preRead != null) {
                    return preRead;
                }
                LoadedDocument loaded = readFor(loaderService, file, prescanned, readOptions);
                device.returned(loaded);
                return loaded;
            }
        };

        loadTask.setOnSucceeded(e -> {
            // A load that was cancelled or replaced must not be shown; its read is given up instead.
            LoadedDocument doc = isStale(loadTask) ? null : device.claim();
            if (doc == null) {
                device.abandon();
                log.info("Dropping the load of {}, which the editor no longer waits for.", file);
                return;
            }
            // loadRunning is cleared only for the current load; stale callbacks leave it alone
            // because a newer load owns it.
            loadRunning = false;
            editorState.reset();
            // The history block set in takeOver for a history copy lasts only while it is read.
            editorState.setHistoryBlocked(false);
            if (asksAboutChanges(doc, readOptions, prescanned)) {
                changesQuestion.ask(
                        () -> {
                            // The answer may come after another open replaced this one; the
                            // document is then closed and the newer open keeps the screen.
                            if (isStale(loadTask)) {
                                log.info("The open of {} was replaced while the user was asked about its changes.",
                                        file.getName());
                                letGoOf(file, doc);
                                return;
                            }
                            if (prescanned != null) {
                                prescanned.setChangesToConfirm(false);
                            }
                            applyAndContinue(doc, prescanned);
                        },
                        () -> declineChanges(loadTask, file, doc));
            } else {
                applyAndContinue(doc, prescanned);
            }
        });

        loadTask.setOnFailed(e -> {
            if (isStale(loadTask)) {
                log.warn("Loading {} failed after the editor had stopped waiting for it.",
                        file, loadTask.getException());
                return;
            }
            loadRunning = false;
            editorState.setHistoryBlocked(false);
            endLoading(DocumentActivity.FAILED);
            Throwable error = loadTask.getException();
            // A refusal of the document is told as such; file errors and anything else as a failure.
            if (error instanceof DocumentLoadException cause && !ErrorMessages.isFileError(cause)) {
                log.warn("Document {} rejected: {}", file.getName(), cause.getMessage());
                refuseOpening(file, cause);
            } else {
                log.error("Opening {} failed ({}).", file.getName(), error.getClass().getSimpleName(), error);
                failOpening(error);
            }
        });

        load = new Load(loadTask, device);
        loadRunning = true;
        reads.track(file, device.released());
        var thread = new Thread(() -> {
            try {
                loadTask.run();
            } finally {
                // workerEnded runs even when the task throws or is cancelled, so the released
                // future tracked for whenDoneReading always completes.
                device.workerEnded();
            }
        }, "document-load");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads {@code file}, reading it again with tracked changes accepted if they were refused. A text
     * document whose saved decisions do not match this read is closed and refused.
     */
    static LoadedDocument readFor(DocumentLoader loader, File file, DocumentEntity prescanned,
                                  Set<ModelOption> readOptions) throws DocumentLoadException, IOException {
        LoadedDocument loaded;
        try {
            loaded = loader.load(file, readOptions);
        } catch (TrackedChangesRefusedException e) {
            log.info("{} has tracked changes; reading it with them accepted, for the user to confirm.",
                    file.getName());
            // A refusal of tracked changes is answered by reading again with them accepted; the
            // user is then asked through asksAboutChanges before anything is applied.
            loaded = loader.load(file, MaskingLibraryReader.withAcceptedTrackedChanges(readOptions));
        }
        if (loaded instanceof TextDocument text
                && (prescanned != null && !ResumeChecks.matchesSource(prescanned, text.model()))) {
            log.info("Not resuming {}: its saved decisions are not for this read of it.", file.getName());
            loaded.close();
            throw new DocumentLoadException("Ten plik zapisano w innej wersji programu. "
                    + "Otwórz oryginalny plik przyciskiem „Otwórz”, aby wyszukać dane od nowa.");
        }
        return loaded;
    }

    /**
     * Completes when no read of {@code file} is in progress any more.
     */
    public CompletableFuture<Void> whenDoneReading(File file) {
        return reads.whenDoneReading(file);
    }

    void applyAndContinue(LoadedDocument loaded, DocumentEntity prescanned) {
        try {
            // Without saved decisions no pages are rotated.
            java.util.Map<Integer, Integer> rotations =
                    prescanned == null ? java.util.Map.of() : prescanned.getPageRotations();
            handlers.applyLoadedDocument().accept(loaded, rotations);
            // Prescanned documents skip the scan: the batch's entity is applied instead, which is
            // why only new documents reach startScan.
            if (prescanned != null) {
                applyReviewEntity(prescanned);
                return;
            }
        } catch (Exception e) {
            File file = session.getFile();
            String fileName = file == null ? null : file.getName();
            log.error("Wiring in {} failed ({}).", fileName, e.getClass().getSimpleName(), e);
            handlers.resetTextPreview().run();
            failOpening(e);
            return;
        }
        handlers.startScan().run();
    }

    /**
     * Whether opening this document has to ask the user about its tracked changes.
     */
    static boolean asksAboutChanges(LoadedDocument document, Set<ModelOption> readOptions,
                                    DocumentEntity prescanned) {
        // The question is asked for documents with tracked changes when either the saved decisions
        // still expect an answer or the read options did not already accept changes. For example,
        // a first open with empty options asks; a re-read that already accepted changes does not.
        boolean answerExpected = prescanned != null && prescanned.isChangesToConfirm();
        return document instanceof TextDocument text
                && text.acceptsChanges()
                && (answerExpected || !ModelSource.acceptsChanges(readOptions));
    }

    private void declineChanges(Task<LoadedDocument> task, File file, LoadedDocument doc) {
        // A refusal after the open was replaced closes this document and leaves the newer one and
        // the screen untouched.
        if (isStale(task)) {
            log.info("„Nie otwieraj” for {} came after its open was replaced or left; the editor stays as it is.", file.getName());
            letGoOf(file, doc);
            return;
        }
        log.info("The user did not accept the tracked changes of {}; it is not opened.", file.getName());
        letGoOf(file, doc);
        // The file is forgotten before FAILED is shown, so the session no longer names a document
        // that was never wired in.
        forgetLoadedFile();
        endLoading(DocumentActivity.FAILED);
        changesDeclined.run();
    }

    /** Closes a read the editor no longer needs, logging a failure to close. */
    private static void letGoOf(File file, LoadedDocument doc) {
        try {
            doc.close();
        } catch (IOException e) {
            log.warn("Letting go of the read of {} failed ({}).", file.getName(), e.getClass().getSimpleName());
        }
    }

    /** Sets what runs after the user refuses a document's tracked changes. */
    public void setOnChangesDeclined(Runnable onDeclined) {
        this.changesDeclined = Objects.requireNonNull(onDeclined, "onDeclined");
    }

    /** Sets how the user is asked about tracked changes. */
    public void setChangesQuestion(ChangesQuestion question) {
        this.changesQuestion = Objects.requireNonNull(question, "question");
    }

    private void refuseOpening(File file, DocumentLoadException rejected) {
        if (openFailuresToldByHost) {
            notices.line(rejected.getMessage());
            return;
        }
        notices.refusal(rejected.getMessage(),
                SaveNotices.openFileNotice(file.getName(), rejected.getReason()));
    }

    private void failOpening(Throwable cause) {
        endLoading(DocumentActivity.FAILED);
        if (openFailuresToldByHost) {
            log.info("A failed open is the host screen's to tell; the editor says nothing of it.");
            return;
        }
        notices.failure(null, SaveNotices.openFailure(cause));
    }

    /** Whether the task is no longer the load the editor waits for. */
    private boolean isStale(Task<LoadedDocument> task) {
        Load current = load;
        // Identity comparison against the current load: a null load, after a cancel, makes every
        // task stale.
        return current == null || current.task() != task;
    }

    private void showLoading(File file) {
        editorState.setLocked(true);
        editorState.startActivityWithDetail(
                DocumentActivity.LOADING, new PageProgress(file.getName(), 0, 0));
    }

    private void endLoading(DocumentActivity outcome) {
        editorState.setLocked(false);
        editorState.startActivity(outcome);
    }

    private void resetDocumentState() throws IOException {
        session.close();
    }

    private void applyReviewEntity(DocumentEntity prescanned) {
        DocumentEntity entity = session.getEntity();
        entity.replaceWithScan(prescanned);
        // Without a PDF document the page count is zero, and only the scanned groups are kept.
        int pageCount = session.getDocument() != null ? session.getDocument().getNumberOfPages() : 0;
        // every page of the document gets a group, with or without hits
        Set<Integer> seen = new HashSet<>();
        entity.getPages().forEach(p -> seen.add(p.getPage()));
        // Pages with no hits get an empty group, so the tree lists every page; with three pages
        // and hits only on page 1, groups 0 and 2 are added.
        for (int i = 0; i < pageCount; i++) {
            if (!seen.contains(i)) {
                entity.getPages().add(new PageGroup(i));
            }
        }
        // The groups are sorted because the added ones are appended after the scanned ones.
        entity.getPages().sort(Comparator.comparingInt(PageGroup::getPage));

        editorState.setViewModel(new DocumentTree(entity, DocumentTypes.typeOf(session.getFile())));
        editorState.setFinished(true);
        handlers.showReviewedDocument().run();
        log.info("Opened {} with the batch's scan — no second OCR.", session.getFile().getName());
    }
}
