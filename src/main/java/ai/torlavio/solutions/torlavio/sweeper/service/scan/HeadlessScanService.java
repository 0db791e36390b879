package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.FailedPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoadException;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoader;
import ai.torlavio.solutions.torlavio.sweeper.service.document.LoadedDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.document.MaskingLibraryReader;
import ai.torlavio.solutions.torlavio.sweeper.service.document.PdfDocumentResult;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocumentResult;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TrackedChangesRefusedException;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskingFormats;
import ai.torlavio.solutions.torlavio.sweeper.service.progress.ProgressListener;
import ai.torlavio.solutions.torlavio.sweeper.util.Parallelism;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Service for scanning documents for sensitive content.
 */
@Slf4j
@RequiredArgsConstructor
public class HeadlessScanService {

    private final DocumentLoader documentLoaderService;

    private final PageScanner ocrProcessor;

    private final FileScanner textProcessor;

    private final DocumentScanner modelProcessor;

    private final AtomicReference<ProgressListener> progressListener = new AtomicReference<>(ProgressListener.NO_OP);

    /** Convenience constructor that builds a default {@link DocumentScanner} from the scan config. */
    public HeadlessScanService(DocumentLoader documentLoaderService, PageScanner ocrScanProcessor,
                               FileScanner textScanProcessor) {
        // Without a text processor, the model scanner falls back to default detection settings
        // instead of failing on null.
        this(documentLoaderService, ocrScanProcessor, textScanProcessor,
                new DocumentScanner(
                        textScanProcessor == null ? new RuntimeDetectionSettings() : textScanProcessor.getConfig(),
                        MaskingService.createSession(MaskingFormats.library())));
    }

    /**
     * Sets the listener told about scan progress. {@code null} means no listener.
     */
    public void setProgressListener(ProgressListener listener) {
        // The listener is never null, so readers can call it without checking.
        this.progressListener.set(listener == null ? ProgressListener.NO_OP : listener);
    }

    /**
     * Scans a document for sensitive information.
     *
     * @param path the document path
     * @return the scanned document
     * @throws DocumentLoadException when the file cannot be loaded
     * @throws IOException when reading the document or OCR input fails
     */
    public DocumentEntity scan(Path path) throws DocumentLoadException, IOException {
        return scan(path, 1);
    }

    /**
     * Scans a document for sensitive information.
     *
     * @param path the document path
     * @param threadCount number of OCR threads for image-backed documents
     * @return the scanned document
     * @throws DocumentLoadException when the file cannot be loaded
     * @throws IOException when reading the document or OCR input fails
     */
    public DocumentEntity scan(Path path, int threadCount) throws DocumentLoadException, IOException {
        return scanFile(path, threadCount, () -> false);
    }

    /**
     * Scans a document for sensitive information and returns promptly when cancellation is requested.
     *
     * <p>Cancellation is checked between stages and page submissions.
     *
     * @param path the document path
     * @param threadCount number of OCR threads for image-backed documents
     * @param cancellationRequested cancellation check
     * @return the scanned document
     * @throws DocumentLoadException when the file cannot be loaded
     * @throws IOException when reading the document or OCR input fails
     * @throws ScanCancelledException when cancellation is observed before results are returned
     */
    public DocumentEntity scanFile(Path path, int threadCount, BooleanSupplier cancellationRequested)
            throws DocumentLoadException, IOException {
        // Closing the loaded document after the scan returns or throws releases the underlying
        // file for every branch below.
        try (LoadedDocument loadedDocument = loadDocument(path)) {
            if (loadedDocument instanceof PdfDocumentResult pdfDocument) {
                PdfPageRenderer pdfPageRenderer = new PdfPageRenderer();
                pdfPageRenderer.setDocument(pdfDocument.document());
                pdfPageRenderer.setRenderer(new PDFRenderer(pdfDocument.document()));
                return scanPages(pdfPageRenderer, path.getFileName().toString(), threadCount, cancellationRequested);
            }
            if (loadedDocument instanceof TextDocument textDocument) {
                DocumentEntity entity = scanDocument(textDocument, path.getFileName().toString(), cancellationRequested);
                entity.setChangesToConfirm(textDocument.acceptsChanges());
                return entity;
            }
            // This check must stay after the TextDocument one if TextDocument is a
            // TextDocumentResult, or text documents would bypass the model scanner.
            if (loadedDocument instanceof TextDocumentResult) {
                return scanPathContents(path, cancellationRequested);
            }
            throw new IllegalStateException("Unsupported loaded document: " + loadedDocument.getClass().getName());
        }
    }

    /**
     * Loads a document; one refused for its tracked changes is loaded again on its final text,
     * with an empty set of accepted changes.
     */
    private LoadedDocument loadDocument(Path path) throws DocumentLoadException, IOException {
        try {
            return documentLoaderService.load(path.toFile());
        } catch (TrackedChangesRefusedException refused) {
            log.info("{} has tracked changes; scanned on its final text, for a human to agree to.", path.getFileName());
            // The retry accepts an empty set of tracked changes; a second refusal here propagates
            // to the caller.
            return documentLoaderService.load(path.toFile(), MaskingLibraryReader.withAcceptedTrackedChanges(Set.of()));
        }
    }

    /** Scans already-loaded PDF pages with the configured OCR processor. */
    public DocumentEntity scanPages(PdfPageRenderer pdfPageRenderer, String documentName, int threadCount,
                                    BooleanSupplier cancellationRequested) {
        int totalPages = pdfPageRenderer.getDocument().getNumberOfPages();
        // The worker count never exceeds the page count, so a two-page PDF with eight requested
        // threads gets two workers.
        int workerCount = threadCount(threadCount, totalPages);
        log.info("Headless scan of {}: {} page(s) on {} OCR thread(s).", documentName, totalPages, workerCount);
        DocumentEntity entity = new DocumentEntity();
        // One tracker for the whole document.
        PageProgressTracker progress = new PageProgressTracker(documentName, totalPages);
        // A start report is sent only for a non-empty, uncancelled scan, so an empty PDF reports
        // no progress.
        if (totalPages > 0 && !cancellationRequested.getAsBoolean()) {
            progress.reportStart();
        }

        ExecutorService executor = Executors.newFixedThreadPool(workerCount);
        try {
            collectPages(submitPages(executor, pdfPageRenderer, cancellationRequested, progress),
                    entity, documentName, cancellationRequested);
        } finally {
            // Stop progress reports, then interrupt whatever pages are still queued or running.
            progress.finish();
            // finish runs first so that pages interrupted by shutdownNow cannot report progress
            // after the scan has ended.
            executor.shutdownNow();
        }
        // A scan that covered fewer pages than the document has is reported as a cancellation.
        ensureComplete(entity, documentName, totalPages);
        return entity;
    }

    /**
     * Surfaces an incomplete scan as a cancellation.
     */
    private static void ensureComplete(DocumentEntity entity, String documentName, int expectedPages) {
        int scanned = entity.getPages().size();
        // A zero-page document passes, since zero scanned is not fewer than zero expected.
        if (scanned < expectedPages) {
            log.info("Scan of {} stopped after {} of {} page(s); reporting a cancellation rather "
                    + "than a result.", documentName, scanned, expectedPages);
            throw new ScanCancelledException();
        }
    }

    /** Queues every page before waiting on any of them. */
    private List<Future<PageResult>> submitPages(ExecutorService executor, PdfPageRenderer pdfPageRenderer,
                                                 BooleanSupplier cancellationRequested, PageProgressTracker progress) {
        // Pages are rendered one at a time; OCR runs on the workers in parallel.
        Object devicePages = new Object();
        List<Future<PageResult>> futures = new ArrayList<>();
        String documentName = progress.documentName;
        // Submission stops at the first observed cancellation; the shorter futures list is then
        // caught by the page count check.
        for (int pageIndex = 0; pageIndex < progress.pageCount; pageIndex++) {
            if (cancellationRequested.getAsBoolean()) {
                break;
            }
            final int page = pageIndex;
            futures.add(executor.submit(() -> {
                // A page that was queued before cancellation stops here without rendering.
                if (cancellationRequested.getAsBoolean()) {
                    throw new ScanCancelledException();
                }
                PageResult result;
                try {
                    BufferedImage localImage;
                    synchronized (devicePages) {
                        try {
                            localImage = renderPage(pdfPageRenderer, page);
                        } catch (Exception | LinkageError e) {
                            // The stage name is wrapped with the cause so failure handling can
                            // tell rendering apart from OCR and unwrap the original error.
                            throw new PageStageFailure("page rendering", e);
                        }
                    }
                    try {
                        result = new PageResult(ocrProcessor.scanPage(localImage, documentName, page),
                                new PageCanvas(page, localImage.getWidth(), localImage.getHeight()));
                    } catch (Exception | LinkageError e) {
                        throw new PageStageFailure("OCR", e);
                    }
                } finally {
                    // A page counts as done whether it succeeded or failed, unless the scan was cancelled.
                    if (!cancellationRequested.getAsBoolean()) progress.reportPageDone();
                }
                return result;
            }));
        }
        return futures;
    }

    /** Gathers results in page order; a failed page degrades to a single failed scan. */
    private void collectPages(List<Future<PageResult>> futures, DocumentEntity entity,
                              String sourceName, BooleanSupplier cancellationRequested) {
        for (int pageIndex = 0; pageIndex < futures.size(); pageIndex++) {
            if (cancellationRequested.getAsBoolean()) {
                futures.forEach(future -> future.cancel(true));
                throw new ScanCancelledException();
            }
            try {
                // Waiting in submission order keeps the pages in document order, even though
                // workers finish in any order.
                PageResult page = futures.get(pageIndex).get();
                entity.getPages().add(page.group());
                entity.addCanvas(page.canvas());
            } catch (ExecutionException e) {
                // A ScanCancelledException from a worker comes wrapped in ExecutionException, so
                // it is checked as the cause.
                if (cancellationRequested.getAsBoolean() || e.getCause() instanceof ScanCancelledException) {
                    futures.forEach(future -> future.cancel(true));
                    throw new ScanCancelledException();
                }
                if (isOutOfMemory(e)) {
                    // Out of memory ends the whole scan instead of failing a single page.
                    log.warn("Page {} of {} ran out of memory; the scan ends.", pageIndex + 1, sourceName, e.getCause());
                    futures.forEach(future -> future.cancel(true));
                    // All remaining pages are cancelled first, so no worker keeps using memory
                    // after the refusal.
                    throw ScanRefusedException.outOfMemory(sourceName);
                }
                // Any other failure becomes a FailedPage at its index, and the scan continues with
                // the next page.
                entity.getPages().add(failedPage(pageIndex, sourceName, e));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and collection stops; the short page list then
                // turns into a cancellation in ensureComplete.
                return;
            }
        }
    }

    /**
     * Whether a page failed because memory ran out, in Java or in the engine.
     */
    private static boolean isOutOfMemory(ExecutionException e) {
        Throwable cause = e.getCause();
        // Only one PageStageFailure layer is unwrapped, because the workers wrap the original
        // error exactly once.
        if (cause instanceof PageStageFailure stageFailure && stageFailure.getCause() != null) {
            cause = stageFailure.getCause();
        }
        return cause instanceof OutOfMemoryError || cause instanceof EngineOutOfMemoryException;
    }

    private FailedPage failedPage(int pageIndex, String sourceName, ExecutionException e) {
        // An ExecutionException without a cause is itself logged and recorded, so failure is never
        // null.
        Throwable cause = e.getCause() == null ? e : e.getCause();
        String stage = cause instanceof PageStageFailure stageFailure ? stageFailure.getStage() : "unknown stage";
        Throwable failure = cause instanceof PageStageFailure stageFailure && stageFailure.getCause() != null
                ? stageFailure.getCause()
                : cause;
        log.error("Page {} of {} failed during {} ({}).", pageIndex + 1, sourceName, stage,
                failure.getClass().getSimpleName(), failure);
        return failedPageFromCause(pageIndex, failure);
    }

    private static FailedPage failedPageFromCause(int pageIndex, Throwable cause) {
        // Every page failure, including a rendering failure, is recorded with the OCR reason; the
        // stage appears only in the log.
        return new FailedPage(pageIndex, FailedPage.FailureReason.OCR, cause.getMessage());
    }

    static int threadCount(int requestedThreads, int pageCount) {
        // A request of zero or less means use all available cores.
        int requested = requestedThreads > 0 ? requestedThreads : Parallelism.availableCores();
        // Math.max(1, ...) keeps the pool at least one thread even for a zero-page document, since
        // a fixed pool cannot have zero threads.
        return Math.min(Parallelism.clampToCores(requested), Math.max(1, pageCount));
    }

    private record PageResult(PageGroup group, PageCanvas canvas) {
    }

    /**
     * Renders one page; overridable.
     */
    protected BufferedImage renderPage(PdfPageRenderer pdfPageRenderer, int pageIndex) throws IOException {
        return pdfPageRenderer.renderGrayPage(pageIndex);
    }

    /**
     * Scans a loaded text document for sensitive information.
     *
     * @param textDocument the loaded text document
     * @return a document containing scanned text fragments
     */
    public DocumentEntity scanDocument(TextDocument textDocument, String documentName,
                                       BooleanSupplier cancellationRequested) {
        if (cancellationRequested.getAsBoolean()) {
            throw new ScanCancelledException();
        }
        progressListener.get().onStarted(documentName);
        DocumentEntity scannedDocument = modelProcessor.scan(textDocument, documentName, cancellationRequested);
        // The model scanner is given the same check, but this second test catches a cancellation
        // that arrives as it returns.
        if (cancellationRequested.getAsBoolean()) {
            throw new ScanCancelledException();
        }
        return scannedDocument;
    }

    /**
     * Scans a text file straight from its path.
     */
    public DocumentEntity scanPathContents(Path path, BooleanSupplier cancellationRequested) {
        if (cancellationRequested.getAsBoolean()) {
            throw new ScanCancelledException();
        }
        progressListener.get().onStarted(path.getFileName().toString());
        List<PageGroup> fragments = textProcessor.scan(path, cancellationRequested);
        if (cancellationRequested.getAsBoolean()) {
            throw new ScanCancelledException();
        }
        DocumentEntity entity = new DocumentEntity();
        entity.getPages().addAll(fragments);
        return entity;
    }

    /**
     * Reports page completions to the progress listener in whatever order the workers finish.
     */
    private final class PageProgressTracker {

        private final String documentName;
        private final int pageCount;
        private int completedPages;
        private boolean finished;

        public PageProgressTracker(String documentName, int pageCount) {
            this.documentName = documentName;
            this.pageCount = pageCount;
        }

        synchronized void reportStart() {
            // Reports zero of the page count, since no page has finished yet.
            progressListener.get().onPage(documentName, completedPages, pageCount);
        }

        synchronized void reportPageDone() {
            // Once finished, late completions are dropped, so the listener never hears of a page
            // after the scan has ended.
            if (finished) return;
            completedPages++;
            progressListener.get().onPage(documentName, completedPages, pageCount);
        }

        /** Stops reporting once the scan is over. */
        synchronized void finish() { finished = true; }
    }

    private static final class PageStageFailure extends RuntimeException {
        private final String stage;

        private PageStageFailure(String stage, Throwable cause) {
            super(stage + " failed", cause);
            this.stage = stage;
        }

        private String getStage() {
            return stage;
        }
    }
}
