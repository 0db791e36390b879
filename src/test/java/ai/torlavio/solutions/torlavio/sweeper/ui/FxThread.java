package ai.torlavio.solutions.torlavio.sweeper.ui;

import ai.torlavio.solutions.torlavio.sweeper.controller.AppStartupController;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.LicenseController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for the tests and runs their steps on its thread.
 */
public final class FxThread {

    /**
     * Both flags are read and written only inside the synchronized methods, under the class lock.
     */
    private static boolean started;
    private static boolean engineStarted;

    private FxThread() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        // The property is set before anything reads the preferences, so every test in the run uses
        // the temporary store.
        try {
            // One preferences store for the whole run: each test class gets a data folder of its
            // own, and the store must outlive the first one.
            System.setProperty("java.util.prefs.userRoot",
                    Files.createTempDirectory("sweeper-prefs").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CountDownLatch up = new CountDownLatch(1);
        // Platform.startup may be called only once per JVM. The started flag keeps a second call
        // from reaching it.
        Platform.startup(up::countDown);
        // Without this, closing the last window would stop the toolkit, and later tests would have
        // no FX thread.
        Platform.setImplicitExit(false);
        try {
            up.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        started = true;
    }

    /**
     * Loads the scanning engine's settings and models from the working directory, as the
     * program's start-up does once the licence is accepted.
     */
    public static synchronized void startEngine() {
        if (!engineStarted) {
            new AppStartupController(new LicenseController(new LicenseService())).initializeSettings();
            engineStarted = true;
        }
    }

    /** Runs the step on the FX thread and hands back its result, rethrowing what it threw. */
    public static <T> T call(Callable<T> step) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            // A step that runs longer than 60 s ends in a TimeoutException.
            return result.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Checked and runtime exceptions are rethrown as the step threw them. An Error stays
            // wrapped in the ExecutionException.
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw e;
        }
    }

    public static void run(ThrowingStep step) throws Exception {
        call(() -> {
            step.run();
            return null;
        });
    }

    /** Waits, letting the FX thread work, until the condition holds on it. */
    public static void waitFor(BooleanSupplier condition, long seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            // The condition is evaluated on the FX thread. waitFor must not be called from the FX
            // thread itself, or each check would wait behind it until call times out.
            if (call(condition::getAsBoolean)) {
                return;
            }
            // The 50 ms pause leaves the FX thread free to do the work being waited for.
            Thread.sleep(50);
        }
        throw new AssertionError("Condition not met within " + seconds + " s");
    }

    @FunctionalInterface
    public interface ThrowingStep {
        void run() throws Exception;
    }
}
