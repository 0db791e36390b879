package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.masker.FilePreviewer;
import ai.torlavio.solutions.torlavio.sweeper.util.DaemonExecutors;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javafx.application.Platform;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds the preview off the FX thread and delivers the result on the FX thread.
 *
 * <p>Stale loads are not waited on; their result is discarded on the FX thread.
 */
@Slf4j
final class BackgroundPreviewLoader implements PreviewLoader {

    private final Executor worker;

    private final Executor fx;

    private final Builder builder;

    // Tracks the builds that still read each file.
    private final FileReaders readers = new FileReaders();

    /** Builds a real preview on a dedicated worker, delivering results on the FX thread. */
    BackgroundPreviewLoader() {
        // Each load prepares a closure that calls FilePreviewer only when the worker runs it.
        this((file, positions) -> () -> FilePreviewer.preview(file, positions));
    }

    /** Same worker and FX executor, but with the preview builder supplied. */
    BackgroundPreviewLoader(Builder builder) {
        this(DaemonExecutors.create("preview-build"), Platform::runLater, builder);
    }

    BackgroundPreviewLoader(Executor worker, Executor fx, Builder builder) {
        this.worker = worker;
        this.fx = fx;
        this.builder = builder;
    }

    /**
     * Prepares a build for the worker from the document and its text positions.
     */
    @FunctionalInterface
    interface Builder {
        PreparedBuild prepare(Path file, List<TextPosition> plan);
    }

    /** The build itself, run on the worker. */
    @FunctionalInterface
    interface PreparedBuild {
        MaskPreview build() throws Exception;
    }

    /**
     * Builds the preview on the worker and answers on the FX thread.
     * The answer of a cancelled build is discarded.
     */
    @Override
    public Loading load(File file, List<TextPosition> positions,
                              Consumer<MaskPreview> onLoaded, Consumer<Throwable> onFailed) {
        Build build = new Build();
        // Prepared on the calling thread; only build() runs on the worker.
        PreparedBuild prepared = builder.prepare(file.toPath(), positions);
        // Tracked before the worker is handed the job, so whenDoneReading already waits for this
        // build even if it has not started.
        readers.track(file, build.ended);
        worker.execute(() -> {
            // A build cancelled while queued is skipped; its ended future was completed by cancel.
            if (!build.start()) {
                log.info("Skipping the preview build of {}: another one replaced it before it started.", file.getName());
                return;
            }
            try {
                MaskPreview result = prepared.build();
                // The result is checked against cancellation again on the FX thread, since a
                // cancel may come between the build and the delivery.
                fx.execute(() -> deliver(build, () -> onLoaded.accept(result)));
            } catch (Throwable t) {
                // Failures are delivered too, so the caller hears of them.
                fx.execute(() -> deliver(build, () -> onFailed.accept(t)));
            } finally {
                // The build no longer reads the file.
                build.ended.complete(null);
            }
        });
        // Cancelling does not interrupt a running build; it only stops its answer from being
        // delivered.
        return build::cancel;
    }

    @Override
    public CompletableFuture<Void> whenDoneReading(File file) {
        return readers.whenDoneReading(file);
    }

    /** Delivers the answer only while the load is still wanted. */
    private static void deliver(Build build, Runnable answer) {
        if (!build.isCancelled()) {
            answer.run();
        }
    }

    // Start and cancel are synchronized, so a build cancelled before it starts never runs.
    private static final class Build {

        /** Completes once the build no longer reads the file: when it finishes, or when it is cancelled before starting. */
        final CompletableFuture<Void> ended = new CompletableFuture<>();

        private boolean cancelled;
        private boolean started;

        /** @return whether the build should still run: a build cancelled before it started does not run. */
        synchronized boolean start() {
            // Once started, a later cancel leaves ended to the worker's finally, since the file is
            // still being read.
            started = !cancelled;
            return started;
        }

        synchronized void cancel() {
            cancelled = true;
            if (!started) {
                ended.complete(null);
            }
        }

        synchronized boolean isCancelled() {
            return cancelled;
        }
    }
}
