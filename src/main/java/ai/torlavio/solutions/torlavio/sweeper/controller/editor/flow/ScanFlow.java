package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.commons.mapper.data.Structure;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.FailedPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.detection.StructureDetector;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.progress.ProgressListener;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.HeadlessScanService;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.ScanCancelledException;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SweeperViewModel;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs the scans of the open document - OCR, or reading the text of an editable file - on a
 * worker thread, shows their page progress in the editor and adds the result to the document
 * being edited.
 *
 * <p>Page progress is moved back to the FX thread through {@link Platform#runLater}. A result
 * that arrives after another document has been opened is dropped.
 */
@Slf4j
public class ScanFlow {

    /**
     * Runs on the scan thread with the result of each scan, before its structures are detected.
     */
    @FunctionalInterface
    public interface FollowUp {

        void follow(DocumentEntity scanned, File file);

        /** Does nothing. */
        FollowUp NONE = (scanned, file) -> { };

    }

    /**
     * The body of a scan: reads the given file, checking the supplier for cancellation.
     */
    @FunctionalInterface
    private interface ScanStep {

        /**
         * Implementations are expected to check the supplier between pages and throw
         * ScanCancelledException when it reports true, so the failure handler can tell a cancel
         * from an error.
         */
        DocumentEntity run(File file, BooleanSupplier cancelled);

    }

    private final PdfPageRenderer session;

    private final DocumentEditorModel editorState;

    private final SweeperViewModel viewModel;

    private final HeadlessScanService scanService;

    private final StructureDetector structureService;

    private final IntSupplier preferredOcrThreads;

    private Task<DocumentEntity> scanTask;

    /**
     * The file of the most recently started scan; only page progress reported under its name is
     * shown.
     */
    private File scanningFile;

    /**
     * The files read by text scans, tracked until their scan thread ends.
     */
    private final FileReaders textScans = new FileReaders();

    /**
     * What runs after each scan started from now on.
     */
    private FollowUp followUp = FollowUp.NONE;

    public ScanFlow(PdfPageRenderer session, DocumentEditorModel editorState,
                    SweeperViewModel viewModel, HeadlessScanService scanService,
                    StructureDetector structureService, IntSupplier preferredOcrThreads) {
        this.session = session;
        this.editorState = editorState;
        this.viewModel = viewModel;
        this.scanService = scanService;
        this.structureService = structureService;
        this.preferredOcrThreads = preferredOcrThreads;

        scanService.setProgressListener(new ProgressListener() {
            @Override
            public void onPage(String fileName, int page, int totalPages) {
                // Listener calls arrive on the scan thread; the check and the UI update both run
                // on the FX thread so they see the same scanTask and scanningFile the FX code
                // sets.
                Platform.runLater(() -> {
                    // Drops progress from an earlier scan still reporting after a newer one
                    // started, and any report once the task has stopped running.
                    if (showsPageProgressFor(fileName)) {
                        editorState.startActivityWithDetail(DocumentActivity.SCANNING,
                                new PageProgress(fileName, page, totalPages));
                    }
                });
            }

            @Override
            public void onStarted(String fileName) {
                // Progress is shown from the first page on
            }
        });
    }

    /**
     * Scans the open document with OCR, using the preferred number of OCR threads read when the
     * scan starts.
     *
     * @param onFinished run after the result has been applied
     * @param onFailed   run when the scan of the still open document failed
     */
    public void startOcrScan(Runnable onFinished, Runnable onFailed) {
        // The thread count is read inside the step, so it is taken on the scan thread when the
        // scan begins rather than when this method is called.
        start(onFinished, onFailed, false, followed((file, cancelled) ->
                scanService.scanPages(session, file.getName(), preferredOcrThreads.getAsInt(),
                        cancelled)));
    }

    /**
     * Reads the text of the open document - from its loaded document when there is one,
     * otherwise from its file.
     *
     * @param onFinished run after the result has been applied
     * @param onFailed   run when the scan of the still open document failed
     */
    public void startTextScan(Runnable onFinished, Runnable onFailed) {
        // Read on the FX thread before the scan starts, so the step uses the document loaded at
        // that moment even if the session changes later.
        TextDocument textDocument = session.getDocumentService();
        start(onFinished, onFailed, true, followed((file, cancelled) ->
                textDocument != null
                        ? scanService.scanDocument(textDocument, file.getName(), cancelled)
                        : scanService.scanPathContents(file.toPath(), cancelled)));
    }

    /**
     * Sets what runs after each scan started from now on - see {@link FollowUp}.
     */
    public void followScansWith(FollowUp next) {
        this.followUp = Objects.requireNonNull(next, "next");
    }

    /**
     * Wraps a scan step so the current follow-up runs with its result.
     */
    private ScanStep followed(ScanStep scan) {
        // Captured now, so a later followScansWith call does not change the follow-up of a scan
        // that is already built.
        FollowUp next = followUp;
        return (file, cancelled) -> {
            DocumentEntity scanned = scan.run(file, cancelled);
            // Runs before structure detection and before the result reaches the FX thread; a throw
            // here fails the whole scan.
            next.follow(scanned, file);
            return scanned;
        };
    }

    /**
     * Completes once the text scan reading the file is done - see {@link FileReaders}.
     */
    public CompletableFuture<Void> whenDoneReading(File file) {
        return textScans.whenDoneReading(file);
    }

    /**
     * Cancels the running scan, if there is one.
     */
    public void cancel() {
        if (isRunning()) {
            scanTask.cancel();
        }
    }

    public boolean isRunning() {
        // Task.isRunning reflects the FX-thread view of the state, so this is meant to be asked
        // from the FX thread.
        return scanTask != null && scanTask.isRunning();
    }

    /**
     * Whether page progress reported for the named file belongs to the running scan.
     */
    private boolean showsPageProgressFor(String fileName) {
        // Compared by name only, so two files with the same name in different folders would share
        // progress.
        return isRunning() && scanningFile != null && scanningFile.getName().equals(fileName);
    }

    /**
     * The exception the last scan failed with, or {@code null}.
     */
    public Throwable failure() {
        // Also returns the exception of a cancelled scan, which is a ScanCancelledException.
        return scanTask == null ? null : scanTask.getException();
    }

    /**
     * Runs a scan step of the session's file on a daemon thread and applies its result, unless
     * another document has been opened meanwhile.
     */
    private void start(Runnable onFinished, Runnable onFailed, boolean readsFile, ScanStep step) {
        long startedAt = System.currentTimeMillis();
        File scannedFile = session.getFile();
        // Set before the thread starts so the first page reports already match this scan.
        scanningFile = scannedFile;
        markScanStarted(scannedFile);

        Task<DocumentEntity> task = new Task<>() {
            @Override
            protected DocumentEntity call() {
                // With a null session file the step gets null and the file-based scans fail on it.
                DocumentEntity scanned = step.run(scannedFile, this::isCancelled);
                // Structure detection runs on the scan thread as well
                scanned.getStructures().addAll(structureService.detectStructures(scanned.getPages()));
                return scanned;
            }
        };

        task.setOnSucceeded(e -> {
            // Compared by identity: reopening the same path yields another File object and still
            // drops the result.
            if (session.getFile() != scannedFile) {
                log.info("Dropping the result of a scan whose document is no longer the one open.");
                return;
            }
            apply(task.getValue(), System.currentTimeMillis() - startedAt);
            onFinished.run();
        });
        task.setOnFailed(e -> {
            // Cancellation ends in the failed state because the step throws, not through
            // Task.cancel's own cancelled state; onFailed is not run for it.
            if (task.getException() instanceof ScanCancelledException) {
                log.info("Scan cancelled by the user.");
                return;
            }
            // A failure of a document that is no longer open is only logged
            if (session.getFile() != scannedFile) {
                log.warn("Scan of a document that is no longer open failed.", task.getException());
                return;
            }
            onFailed.run();
        });
        // Replacing the field leaves an earlier task running; cancel and isRunning only reach the
        // newest one.
        this.scanTask = task;

        // Completes when the scan thread ends; tracked only for scans that read the file
        CompletableFuture<Void> read = new CompletableFuture<>();
        // Tracked before the thread starts so a caller waiting on the file cannot miss a scan
        // already under way.
        if (readsFile && scannedFile != null) {
            textScans.track(scannedFile, read);
        }
        Thread t = new Thread(() -> {
            try {
                task.run();
            } finally {
                // Completes on every outcome, including failure and cancel, so waiters are never
                // left hanging.
                read.complete(null);
            }
        }, "document-scan");
        // A daemon thread does not keep the JVM alive if the app closes mid-scan.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Adds a finished scan to the document being edited and updates the view.
     */
    private void apply(DocumentEntity scanned, long scanTimeMillis) {
        DocumentEntity document = session.getEntity();
        document.addScan(scanned);

        editorState.setViewModel(new DocumentTree(document, DocumentTypes.typeOf(session.getFile())));

        // The structure recognised with the highest probability
        Structure dominant = document.getStructures().stream()
                .max(Comparator.comparingDouble(Structure::getProbability))
                .orElse(null);
        updateViewModelFromScan(session.getFile().getName(), dominant, scanTimeMillis);
        logScanSummary(document.getPages(), scanTimeMillis);

        editorState.setFinished(true);
    }

    private void updateViewModelFromScan(String fileName, Structure bestStructure,
                                         long scanTimeMillis) {
        viewModel.titleProperty().set(fileName);
        if (bestStructure != null) {
            viewModel.subtitleProperty().set(bestStructure.getDescription());
            viewModel.hintProperty().set(bestStructure.getPath());
        } else {
            viewModel.subtitleProperty().set("nierozpoznany");
            viewModel.hintProperty().set("");
        }
        viewModel.setElapsed(scanTimeMillis);
    }

    /**
     * Logs how long the scan took, how many pages it has and how many of them failed.
     *
     * @param pages          the scanned document's pages
     * @param scanTimeMillis how long the scan took
     */
    private void logScanSummary(List<PageGroup> pages, long scanTimeMillis) {
        long failed = pages.stream().filter(FailedPage.class::isInstance).count();
        // Whole seconds, truncated: a 1999 ms scan logs as 1 s.
        log.info("Scan finished in {} s: {} pages, {} failed", scanTimeMillis / 1000, pages.size(), failed);
    }

    /**
     * Puts the editor into the scanning state.
     */
    private void markScanStarted(File scannedFile) {
        editorState.setFinished(false);
        // The editor stays locked and marked as exporting after the scan; these flags are not
        // cleared here.
        editorState.setLocked(true);
        editorState.setExporting(true);
        editorState.startActivityWithDetail(DocumentActivity.SCANNING,
                scannedFile == null ? null
                        : new PageProgress(scannedFile.getName(), 0, 0));
    }

}
