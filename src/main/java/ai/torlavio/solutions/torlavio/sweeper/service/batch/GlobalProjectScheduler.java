package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.config.ProcessingSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetLicence;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetWait;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileHolds;
import ai.torlavio.solutions.torlavio.sweeper.service.project.InputFileStamp;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectActivator;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectLocks;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWait;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWaitChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalProjectScheduler {

    @Generated
    private static final Logger LOG = LoggerFactory.getLogger(GlobalProjectScheduler.class);

    /** The processing loop's thread name. */
    private static final String THREAD_NAME = "global-project-scheduler";

    /** The longest wait for a previous loop to end before start refuses,
     * and the longest shutdown waits for the file in flight to finish. */
    private static final long SHUTDOWN_WAIT_MS = 5_000;

    private final ProjectRegistry projects;
    private final BatchSizer inputPoller;
    private final ProjectLocks locks;
    private final BatchProcessor batches;
    private final ProjectActivator activation;
    private final ProjectFileIndex fileIndex;
    private final FileHolds holds;
    private final CrashRecovery recovery;
    private final ProcessingSettings schedulerConfig;
    private final TemplatesWaitChecker templateGate;
    private final MaskSheetLicence maskSheetGate;

    /** Guards the transitions start/stop make together: the running
     * flag, stop's cancellation flag and the generation. */
    private final Object stateLock = new Object();

    /** The loop sleeps on this between passes, so stop|shutdown
     * can wake it at once instead of waiting out the delay. */
    private final Object wakeMonitor = new Object();

    /** Set while the loop runs, clear once stop was pressed. */
    private volatile boolean running;

    /** Set by stop: passed to the batch service as its cancellation signal
     * and checked before a picked file starts. */
    private volatile boolean stopRequested;

    /** The lifecycle as the surfaces render it (see {@link #setListener}). */
    private volatile SchedulerState state = SchedulerState.STOPPED;

    /** The surface this scheduler reports through. Holds a no-op when
     * no listener is wired, so the loop never checks for one. */
    private final AtomicReference<SchedulerListener> listener = new AtomicReference<>(noOpListener());

    /** Writes the per-project event log. */
    private final BatchLogger batchLogger = new BatchLogger();

    /** Why a project's files wait in input/ — see WaitGate. */
    private final WaitGate<TemplatesWait> templatesWaits = WaitGate.forTemplates(batchLogger);
    private final WaitGate<MaskSheetWait> maskSheetWaits = WaitGate.forMaskSheet(batchLogger);

    /** Projects whose skip was already logged in this run, so the skip is
     * not logged again on every pass.
     */
    private final Set<String> skippedProjects = ConcurrentHashMap.newKeySet();

    /** Input files whose original was held open by another program — kept out
     * of the pass until they are gone or replaced — see SetAsideFile.
     */
    private final Map<Path, SetAsideFile> setAsideFiles = new ConcurrentHashMap<>();

    /** The number of files each project had completed in the current run —
     * remembered so the summary line is written only on a project that did something.
     */
    private final Map<String, ProjectRun> runCounts = new LinkedHashMap<>();

    /** Why each failing project could not run just now: the loop remembers the state,
     * so a failure is announced anew only when it is different from the previous one.
     */
    private final Map<String, ProjectFailure> projectFailures = new ConcurrentHashMap<>();

    /** Tells which projects were saved by a newer version; those are skipped. */
    private final Predicate<ProjectEntity> savedByNewerVersion;

    @Generated
    public GlobalProjectScheduler(
            final ProjectRegistry projectRepository,
            final BatchSizer pollingService,
            final ProjectLocks lockRegistry,
            final BatchProcessor batchService,
            final ProjectActivator activationService,
            final ProjectFileIndex fileIndex,
            final FileHolds fileHolds,
            final CrashRecovery recoveryService,
            final ProcessingSettings config,
            final TemplatesWaitChecker templatesGate,
            final MaskSheetLicence maskSheetGate,
            final Predicate<ProjectEntity> savedByNewerVersion) {
        this.projects = projectRepository;
        this.inputPoller = pollingService;
        this.locks = lockRegistry;
        this.batches = batchService;
        this.activation = activationService;
        this.fileIndex = fileIndex;
        this.holds = fileHolds;
        this.recovery = recoveryService;
        this.schedulerConfig = config;
        this.templateGate = templatesGate;
        this.maskSheetGate = maskSheetGate;
        this.savedByNewerVersion = savedByNewerVersion;
    }

    private static SchedulerListener noOpListener() {
        return new SchedulerListener() {
            @Override
            public void onProcessingStarted(final String projectId, final String fileName) {
            }

            @Override
            public void onProcessingFinished(final String projectId) {
            }
        };
    }

    /**
     * The current lifecycle state of the loop. A surface renders this,
     * never a guessed equivalent.
     */
    @Generated
    public SchedulerState getState() {
        return state;
    }

    /**
     * Wires the surface. A null one falls back to the no-op.
     */
    public void setListener(final SchedulerListener newListener) {
        listener.set(newListener == null ? noOpListener() : newListener);
    }

    /** The single writer keeps the listener in sync with the field. */
    private void setState(final SchedulerState newState) {
        state = newState;
        listener.get().onStateChanged(newState);
    }

    /**
     * Starts the loop on a daemon thread; a second start while running is
     * refused. A previous loop still running after {@code SHUTDOWN_WAIT_MS}
     * refuses the start, since a second loop would process the same files.
     * A stop arriving while the start is under way keeps the loop thread
     * from being spawned.
     */
    public StartOutcome start() {
        final int generation;
        synchronized (stateLock) {
            if (running) {
                return StartOutcome.ALREADY_RUNNING;
            }
            if (!schedulerConfig.isEnabled()) {
                LOG.info("Scheduler: disabled by config — not starting.");
                return StartOutcome.DISABLED_BY_CONFIG;
            }
            generation = ++startGeneration;
        }
        setState(SchedulerState.STARTING);

        if (!awaitPreviousLoop()) {
            // only the latest generation lowers the label
            markStoppedIfCurrent(generation);
            return StartOutcome.PREVIOUS_LOOP_STILL_RUNNING;
        }

        /*
         * Per-run bookkeeping starts clean: a file set aside in a former
         * run is tried again, and a skipped project is logged again.
         */
        skippedProjects.clear();
        setAsideFiles.clear();
        recovery.recoverAll(listActiveProjects());

        synchronized (stateLock) {
            if (generation != startGeneration) {
                // a stop arrived while recovery ran — it took effect,
                // the loop must not come to life behind its back
                LOG.info("Scheduler: a stop arrived while starting — not running the loop.");
                return StartOutcome.STOPPED_WHILE_STARTING;
            }
            running = true;
            stopRequested = false;
            loopThread = new Thread(this::runLoop, THREAD_NAME);
            loopThread.setDaemon(true);
            loopThread.start();
        }
        setState(SchedulerState.RUNNING);
        LOG.info("Scheduler: started.");
        return StartOutcome.STARTED;
    }

    /** Guarded by stateLock: every start and stop takes a fresh number. */
    private int startGeneration;

    /** Asks the loop to stop and clears the `running` flag at once, so a
     * second start can follow immediately. Also cancels the batch in flight. */
    public void stop() {
        final Thread thread;
        synchronized (stateLock) {
            ++startGeneration;      // a start mid-flight loses to this stop
            running = false;
            stopRequested = true;
            thread = loopThread;
        }
        final boolean loopAlive = thread != null && thread.isAlive();
        setState(loopAlive ? SchedulerState.STOPPING : SchedulerState.STOPPED);
        wakeLoop();
        // wording matches the flag: a stop while idle must not promise a cancellation
        // of a scan that is not running
        if (loopAlive) {
            LOG.info("Scheduler: stop requested — cancelling the scan in flight.");
        } else {
            LOG.info("Scheduler: stop requested; nothing was running.");
        }
    }

    /**
     * A stop arriving while start was still waiting for the previous
     * loop to end must leave the label true; only the latest
     * generation writes it.
     */
    private void markStoppedIfCurrent(final int generation) {
        synchronized (stateLock) {
            if (generation != startGeneration) {
                return;
            }
        }
        setState(SchedulerState.STOPPED);
    }

    /**
     * Cuts the between-pass delay short. Called by stop|shutdown.
     */
    private void wakeLoop() {
        synchronized (wakeMonitor) {
            wakeMonitor.notifyAll();
        }
    }

    /**
     * Stops the loop and waits up to {@code SHUTDOWN_WAIT_MS} for it to end.
     * A file still running after the wait is left to be processed again,
     * and the batch service is told that the application closes.
     */
    public void shutdown() {
        stop();
        final Thread thread = loopThread;
        if (thread == null || !thread.isAlive()) {
            return;
        }
        try {
            thread.join(SHUTDOWN_WAIT_MS);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (!thread.isAlive()) {
            return;
        }
        LOG.warn("Scheduler: the loop did not finish within {} ms of shutdown; "
                + "the file in flight is left to be processed again.", SHUTDOWN_WAIT_MS);
        batches.onApplicationClose();
    }

    /** The live loop thread; null until the first start. */
    private volatile Thread loopThread;

    /**
     * Refuses to start while the previous loop is alive: two loops
     * would pick the same input files for different batches.
     * Returns false when the loop did not end within {@code SHUTDOWN_WAIT_MS}
     * or the wait was interrupted.
     */
    private boolean awaitPreviousLoop() {
        final Thread thread = loopThread;
        if (thread == null || !thread.isAlive()) {
            return true;
        }
        try {
            thread.join(SHUTDOWN_WAIT_MS);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            LOG.warn("Scheduler: interrupted while waiting for the previous loop — not starting.");
            return false;
        }
        if (thread.isAlive()) {
            LOG.error("Scheduler: the previous loop is still running after {} ms — refusing to start a second one.",
                    SHUTDOWN_WAIT_MS);
            return false;
        }
        return true;
    }

    /** For each project that completed a file in the run just ended,
     * the closing summary goes into its log.
     * A project whose directory is gone is dropped without the summary. */
    void flushRunSummaries() {
        runCounts.values().stream()
                // a project can be deleted mid-run — then its directory is gone
                .filter(run -> Files.isDirectory(run.project().appDataPath()))
                .forEach(run -> batchLogger.logEvent(run.project(), BatchLogger.Event.RUN_SUMMARY,
                        "files=" + run.attempts()));
        runCounts.clear();
    }

    /**
     * Runs passes until stopped; after a pass that processed no file
     * it waits the configured delay.
     */
    private void runLoop() {
        boolean idleMarked = false;
        while (running) {
            boolean ranFile = false;
            try {
                ranFile = processOneFile();
            } catch (final Throwable ex) {
                // an exception must not kill the loop
                LOG.error("Scheduler: a step failed outside any project; continuing with the next.", ex);
            }
            if (ranFile) {
                idleMarked = false;
            } else if (running && !idleMarked) {
                listener.get().onIdle();
                idleMarked = true;
            }
            if (running && !ranFile) {
                waitBeforeNextPass();
            }
        }
        LOG.info("Scheduler: loop ended.");
        flushRunSummaries();
        // only the thread that owns the label lowers it: a loop from a
        // dismissed generation must not stamp STOPPED over the run
        // that replaced it
        if (loopThread == Thread.currentThread()) {
            setState(SchedulerState.STOPPED);
        }
    }

    /**
     * One pass: looks at every active project and processes the first due
     * file of the first approved project that has one.
     *
     * @return true when a file was processed to an end; the loop waits
     * the delay only after false
     */
    public boolean processOneFile() {
        ProjectEntity chosen = null;
        List<Path> due = List.of();

        for (final ProjectEntity project : listActiveProjects()) {
            final List<Path> files;
            try {
                files = inputPoller.listStableFiles(project);
            } catch (final RuntimeException ex) {
                recordFailure(project.id(), ProjectFailure.INPUT_UNREADABLE, ex);
                continue;
            }
            clearFailure(project.id(), ProjectFailure.INPUT_UNREADABLE);
            final Map<String, String> stamps = new LinkedHashMap<>();
            files.forEach(file -> stamps.put(file.getFileName().toString(), InputFileStamp.stampOf(file)));
            final List<String> order = fileIndex.reconcileStampsNotifying(
                    project, stamps, batchLogger.fileReplacedCallback(project));
            if (!project.config().approved()) {
                continue;
            }
            // a project waiting for its document templates keeps its files in input/
            if (gateTemplates(project, !files.isEmpty())) {
                continue;
            }
            // the same for the mask sheet licence
            if (gateMaskSheet(project, !files.isEmpty())) {
                continue;
            }
            // a project that awaits aiming takes only aimed or non-binary files
            final List<Path> aimable = awaitsAiming(project)
                    ? keepRelevantFiles(project, files)
                    : files;
            final List<Path> free = dropSetAside(dropHeldFiles(project, aimable));
            if (chosen == null && !free.isEmpty()) {
                chosen = project;
                due = sortByOrder(free, order);
            }
        }
        if (chosen == null) {
            return false;
        }
        // a stop that arrived during the pick: the picked file stays in input/
        if (stopRequested) {
            LOG.info("Scheduler: Stop arrived before {} started; leaving it in input/.",
                    due.get(0).getFileName());
            return false;
        }
        // the gates again, right before the claim
        if (gateTemplates(chosen, true)) {
            return false;
        }
        if (gateMaskSheet(chosen, true)) {
            return false;
        }
        final Optional<FileClaim> claim = claimFile(chosen, due);
        if (claim.isEmpty()) {
            return false;
        }
        final var file = claim.get().path();

        final Lock lock = locks.readLockFor(chosen.id());
        lock.lock();
        final BatchJobEntity result;
        final boolean pending;
        try {
            listener.get().onProcessingStarted(chosen.id(),
                    file.getFileName().toString());
            // a failed activation skips the processing; the lock and hold are still released below
            result = activate(chosen) ? processFile(chosen, file) : null;
            if (result != null) {
                markPassCompleted(chosen.id());
            }
            // DONE, AWAITING_REVIEW and ERROR each count as one file completed in this run
            if (result != null && isFinished(result)) {
                runCounts.merge(chosen.id(), new ProjectRun(chosen, 1),
                        (run, one) -> run.next());
            }
            pending = result != null && result.isStillBeingWritten();
            // a file still being written must wait out a new stability window
            if (pending) {
                inputPoller.forget(file);
            }
        } finally {
            lock.unlock();
            claim.get().hold().release();
            listener.get().onProcessingFinished(chosen.id());
        }
        return result != null && !pending;
    }

    /**
     * The projects the loop works this pass. A project saved
     * by a newer version is skipped, and that is logged once per run
     * in the project's own log.
     */
    private List<ProjectEntity> listActiveProjects() {
        final List<ProjectEntity> active = new ArrayList<>();
        for (final ProjectEntity project : projects.loadProjects()) {
            if (!savedByNewerVersion.test(project)) {
                active.add(project);
                continue;
            }
            if (Files.isDirectory(project.appDataPath()) && skippedProjects.add(project.id())) {
                batchLogger.logEvent(project, BatchLogger.Event.PROJECT_SKIPPED,
                        "reason=saved_by_newer_version");
            }
        }
        return active;
    }

    /** Whether the project's files wait for aiming. */
    private static boolean awaitsAiming(final ProjectEntity project) {
        return project.config().awaitsAiming();
    }

    /**
     * The document templates wait gate: true when the project's files
     * wait for its templates.
     */
    private boolean gateTemplates(final ProjectEntity project, final boolean hasFiles) {
        final TemplatesWait stop = templateGate.waitFor(project).orElse(null);
        templatesWaits.update(project, stop, hasFiles);
        return stop != null;
    }

    /** The mask-sheet twin of {@link #gateTemplates}: true when the
     * project's files wait for the mask sheet licence. */
    private boolean gateMaskSheet(final ProjectEntity project, final boolean hasFiles) {
        final MaskSheetWait stop = maskSheetGate.licenceWait(project).orElse(null);
        maskSheetWaits.update(project, stop, hasFiles);
        return stop != null;
    }

    /**
     * Keeps the files that are aimed, and those that are not binary files.
     */
    private List<Path> keepRelevantFiles(final ProjectEntity project, final List<Path> files) {
        final Set<String> aimed = fileIndex.aimedInputNames(project);
        return files.stream()
                .filter(file -> aimed.contains(file.getFileName().toString())
                        || !DocumentTypes.isBinaryFile(file.toFile()))
                .toList();
    }

    /** Drops the files that are open for aiming; they wait in input/
     * until released. */
    private List<Path> dropHeldFiles(final ProjectEntity project, final List<Path> files) {
        return files.stream()
                .filter(file -> !holds.isOpenForAiming(project, file.getFileName().toString()))
                .toList();
    }

    /** Drops the set-aside files, with the stamp re-check: a file that is
     * gone, or is a different one, frees the name. */
    private List<Path> dropSetAside(final List<Path> files) {
        setAsideFiles.entrySet().removeIf(entry -> {
            final boolean cleared = !entry.getValue().matches(entry.getKey());
            if (cleared) {
                LOG.info("Scheduler: the file set aside as {} is gone or another "
                       + "file stands there now; that name is taken again.", entry.getKey().getFileName());
            }
            return cleared;
        });
        return files.stream().filter(file -> !setAsideFiles.containsKey(file)).toList();
    }

    /** A picked file and the hold taken on it, released after processing. */
    private record FileClaim(Path path, FileHolds.Hold hold) {}

    /**
     * Takes the first due file that can be held, so a file opened for aiming
     * meanwhile does not starve the rest of the due list.
     */
    private Optional<FileClaim> claimFile(final ProjectEntity project, final List<Path> due) {
        for (final Path file : due) {
            final Optional<FileHolds.Hold> hold = holds.acquireEngine(project, file.getFileName().toString());
            if (hold.isPresent()) {
                return Optional.of(new FileClaim(file, hold.get()));
            }
        }
        LOG.info("Scheduler: every file due in project {} was opened for aiming meanwhile; none is taken this pass.",
                project.id());
        return Optional.empty();
    }

    /** The mask sheet fit recorded for the file's name, or null. */
    private MaskSheetFit findMaskSheet(final ProjectEntity project, final Path file) {
        return fileIndex.findAim(project, file.getFileName().toString()).orElse(null);
    }

    /**
     * The due files ordered by their place in the given order; files missing
     * from the order are dropped. When none of the due files is in the order,
     * the due list is returned unchanged.
     */
    static List<Path> sortByOrder(final List<Path> due, final List<String> order) {
        final Map<String, Integer> rank = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            rank.putIfAbsent(order.get(i), i);
        }
        final List<Path> sorted = due.stream()
                .filter(file -> rank.containsKey(file.getFileName().toString()))
                .sorted(Comparator.comparingInt(file -> rank.get(file.getFileName().toString())))
                .toList();
        return sorted.isEmpty() ? due : sorted;
    }

    /**
     * Applies the project's settings — wrapped: a failure marks the project
     * ACTIVATION_FAILED and the loop carries on.
     */
    private boolean activate(final ProjectEntity project) {
        try {
            activation.activate(project);
            return true;
        } catch (final RuntimeException ex) {
            recordFailure(project.id(), ProjectFailure.ACTIVATION_FAILED, ex);
            return false;
        }
    }

    /** Wrapped: a failure marks only its project PROCESSING_FAILED
     * and returns null. */
    private BatchJobEntity processFile(final ProjectEntity project, final Path file) {
        try {
            return batches.process(project, file, () -> stopRequested, findMaskSheet(project, file));
        } catch (final OriginalHeldException ex) {
            // set aside under its stamp, so it is not picked again until it is gone or replaced
            setAsideFiles.put(file, new SetAsideFile(InputFileStamp.stampOf(file)));
            LOG.warn("Scheduler: the original of {} in project {} is held open "
                   + "by another program; the file is set aside until the next run.",
                    file.getFileName(), project.id());
            recordFailure(project.id(), ProjectFailure.PROCESSING_FAILED, ex);
            return null;
        } catch (final RuntimeException ex) {
            recordFailure(project.id(), ProjectFailure.PROCESSING_FAILED, ex);
            return null;
        }
    }

    /** The job reached DONE, AWAITING_REVIEW or ERROR. */
    private static boolean isFinished(final BatchJobEntity job) {
        final BatchState state = job.getState();
        return state == BatchState.DONE
                || state == BatchState.AWAITING_REVIEW
                || state == BatchState.ERROR;
    }

    /** Logs the failure; the listener hears of it only when the project's
     * failure differs from the one recorded before. */
    private void recordFailure(final String projectId, final ProjectFailure failure, final RuntimeException ex) {
        LOG.error("Scheduler: project {} failed ({}).", projectId, failure, ex);
        if (projectFailures.put(projectId, failure) != failure) {
            listener.get().onProjectFailed(projectId, failure);
        }
    }

    /** A file was processed: any recorded failure of the project is cleared. */
    private void markPassCompleted(final String projectId) {
        if (projectFailures.remove(projectId) != null) {
            LOG.info("Scheduler: project {} completed a pass again.", projectId);
            listener.get().onProjectRecovered(projectId);
        }
    }

    /** Clears the project's failure only when it is the given one;
     * {remove(key, value)} does the check and the removal atomically. */
    private void clearFailure(final String projectId, final ProjectFailure failure) {
        if (projectFailures.remove(projectId, failure)) {
            LOG.info("Scheduler: project {} recovered from {}.", projectId, failure);
            listener.get().onProjectRecovered(projectId);
        }
    }

    /**
     * Sleeps until the next pass: the configured delay in seconds, at least one.
     * stop|shutdown wake it early; an interrupt ends the loop.
     */
    private void waitBeforeNextPass() {
        final long pollSeconds = Math.max(1, schedulerConfig.getRetryCount());
        final long deadline = System.currentTimeMillis() + pollSeconds * 1000;
        synchronized (wakeMonitor) {
            long remaining = deadline - System.currentTimeMillis();
            while (running && remaining > 0) {
                try {
                    wakeMonitor.wait(remaining);
                } catch (final InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    running = false;
                    return;
                }
                remaining = deadline - System.currentTimeMillis();
            }
        }
    }

    /** Why a project could not run just now. */
    public enum ProjectFailure {
        /** A project's input files could not be listed. */
        INPUT_UNREADABLE,

        /** Applying an approved project's settings failed. */
        ACTIVATION_FAILED,

        /** Processing the project's chosen file failed. */
        PROCESSING_FAILED
    }

    /**
     * Progress reports of the running scheduler. {@code onStateChanged}
     * fires on every state transition; the other methods carry the
     * details the state does not.
     */
    public interface SchedulerListener {

        void onProcessingStarted(final String projectId, final String fileName);

        void onProcessingFinished(final String projectId);

        default void onStateChanged(final SchedulerState state) {
        }

        default void onIdle() {
        }

        default void onProjectFailed(final String projectId, final ProjectFailure failure) {
        }

        default void onProjectRecovered(final String projectId) {
        }
    }

    public enum SchedulerState {
        STOPPED,
        /** Start pressed; the previous loop is awaited and recovery runs. */
        STARTING,
        RUNNING,
        /** Stop pressed while the loop thread is still alive. */
        STOPPING
    }

    /**
     * What a start request did.
     */
    public enum StartOutcome {
        STARTED,
        /** The loop was already running. */
        ALREADY_RUNNING,
        DISABLED_BY_CONFIG,
        PREVIOUS_LOOP_STILL_RUNNING,
        /** Stop pressed during the start — it takes effect, the loop
         * stays down. */
        STOPPED_WHILE_STARTING
    }

    /**
     * Per-run count of the files one project completed.
     */
    private record ProjectRun(ProjectEntity project, int attempts) {

        ProjectRun next() {
            return new ProjectRun(project, attempts + 1);
        }
    }

    /**
     * An input file set aside because its original was held open, together
     * with the stamp it had then. The name alone is not enough: a file that
     * is gone, or another file standing under the same name, no longer matches.
     */
    private record SetAsideFile(String stamp) {

        boolean matches(final Path path) {
            return Files.isRegularFile(path) && !InputFileStamp.isAnotherFile(stamp, InputFileStamp.stampOf(path));
        }
    }
}
