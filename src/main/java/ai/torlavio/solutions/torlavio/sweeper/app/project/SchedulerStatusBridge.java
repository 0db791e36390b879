/*
 * Relays scheduler and file-progress events to the JavaFX sidebar, bottom status bar, project list
 * and open project view. Scheduler callbacks set two atomic fields on the caller's thread. They
 * then post rail updates to the FX thread through Platform.runLater, which runs them in the order
 * posted. Each event also calls recompute(), which reloads project counts and waits on one
 * background worker and hands the results to apply() on the FX thread. An optional five-second
 * watch calls recompute() only when template waits or the mask-sheet licence change between polls.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.project;

import ai.torlavio.solutions.torlavio.sweeper.controller.BottomStatusBarController;
import ai.torlavio.solutions.torlavio.sweeper.controller.SidebarController;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectController;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectListController;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.GlobalProjectScheduler;
import ai.torlavio.solutions.torlavio.sweeper.service.progress.ProgressListener;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetLicence;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ByteCounters;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWait;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FileStep;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SchedulerPhase;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectStatus;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectRow;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javafx.application.Platform;

import lombok.extern.slf4j.Slf4j;

/**
 * Fields from railMode down to deliveredPhase are only written inside runnables posted to the FX
 * thread, so they need no locking; the atomics and failures map are shared with scheduler and
 * worker threads.
 */
@Slf4j
public class SchedulerStatusBridge implements GlobalProjectScheduler.SchedulerListener {

    /**
     * Delay between the end of one waits poll and the start of the next, used by watchWaits().
     */
    private static final long WAITS_WATCH_SECONDS = 5;

    /**
     * What the sidebar rail shows; fileStep() turns the file-bearing modes into a FileStep, and
     * renderRail() handles the rest.
     */
    enum RailMode { HIDDEN, STARTING, SEARCHING, PREPARING, SCANNING, SAVING, STOPPING }

    private final ProjectRegistry projectRepository;
    private final ProjectStorage storageService;
    /**
     * Returns a template wait for a project, or empty when no templates hold it back.
     */
    private final Function<ProjectEntity, Optional<TemplatesWait>> templatesWait;
    private final MaskSheetLicence maskSheetGate;

    /**
     * Snapshot from the previous waits poll; it starts as no template waits and a usable licence,
     * so the first poll reports a change whenever any project waits or the licence is unavailable.
     */
    private final AtomicReference<Waits> lastWaits = new AtomicReference<>(new Waits(Map.of(), true));
    /**
     * Set while polls keep throwing, so a run of failures logs a single warning.
     */
    private volatile boolean watchFailing;

    /**
     * Single daemon thread, so recompute passes run one at a time in submission order and never
     * keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "scheduler-status-bridge");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Project the scheduler is working on, or null; read from progress callbacks on other threads
     * to discard stale events.
     */
    private final AtomicReference<String> processingProjectId = new AtomicReference<>();

    /**
     * File the scheduler is working on; it is also stored in failure entries.
     */
    private final AtomicReference<String> processingFile = new AtomicReference<>();

    /**
     * Failure entry per project id; an entry makes deriveStatus return ERROR until
     * onProjectRecovered removes it.
     */
    private final Map<String, ProjectEntry> failures = new ConcurrentHashMap<>();

    /**
     * At most one of listController and projectController is set at a time; showingList and
     * showingProject each clear the other.
     */
    private ProjectListController listController;
    private ProjectController projectController;
    private SidebarController sidebarController;
    private BottomStatusBarController bottomStatusBarController;

    /**
     * The next four fields describe the file shown on the rail; dropFile() resets them together.
     */
    private RailMode railMode = RailMode.HIDDEN;
    private String progressFile;
    private String progressProjectId;
    private int progressPage;
    private int progressTotal;
    /**
     * Last phase applied on the FX thread, used to ignore a STOPPING notice that lands after
     * STOPPED.
     */
    private SchedulerPhase deliveredPhase;

    public SchedulerStatusBridge(ProjectRegistry projectRepository, ProjectStorage storageService, Function<ProjectEntity, Optional<TemplatesWait>> templatesWait, MaskSheetLicence maskSheetGate) {
        this.projectRepository = projectRepository;
        this.storageService = storageService;
        this.templatesWait = templatesWait;
        this.maskSheetGate = maskSheetGate;
    }

    /**
     * Every rail and view update goes through here, so all FX-side state changes run on the JavaFX
     * thread in posting order.
     */
    void onFxThread(Runnable action) {
        Platform.runLater(action);
    }

    RailMode railMode() {
        return railMode;
    }

    int progressPage() {
        return progressPage;
    }

    /**
     * STOPPING gives a file step only while a file is still recorded; without one, renderRail
     * falls back to the plain stopping display.
     */
    FileStep fileStep() {
        return switch (railMode) {
            case SCANNING -> FileStep.SCANNING;
            case SAVING -> FileStep.SAVING;
            case PREPARING -> FileStep.PREPARING;
            case STOPPING -> progressFile == null ? null : FileStep.STOPPING;
            case HIDDEN, STARTING, SEARCHING -> null;
        };
    }

    public void showingList(ProjectListController controller) {
        this.listController = controller;
        this.projectController = null;
    }

    /**
     * Draws the progress row at once so a newly opened project shows the current file without
     * waiting for the next event.
     */
    public void showingProject(ProjectController controller) {
        this.projectController = controller;
        this.listController = null;
        drawProjectRow(controller);
    }

    /**
     * projectId must be non-null; only the open project view whose id matches is refreshed.
     */
    public void refreshIfShowing(String projectId) {
        ProjectController controller = projectInWindow();
        if (controller == null || !projectId.equals(controller.getProjectId())) {
            return;
        }
        controller.refresh();
    }

    private ProjectController projectInWindow() {
        return projectController != null && projectController.isInWindow() ? projectController : null;
    }

    public void setSidebar(SidebarController sidebarController) {
        this.sidebarController = sidebarController;
        renderRail();
    }

    public void setBottomStatusBar(BottomStatusBarController bottomStatusBarController) {
        this.bottomStatusBarController = bottomStatusBarController;
        renderRail();
    }

    /**
     * A non-null step sends file, page and total to both bars; otherwise the sidebar shows a state
     * by mode and the bottom bar is cleared, and the project row is always redrawn last.
     */
    private void renderRail() {
        FileStep step = fileStep();
        if (sidebarController != null) {
            if (step != null) {
                sidebarController.setFileStep(step, progressFile, progressPage, progressTotal);
            } else {
                switch (railMode) {
                    case STARTING -> sidebarController.setStarting();
                    case STOPPING -> sidebarController.setStopping();
                    case SEARCHING -> sidebarController.setSearching();
                    default -> sidebarController.clearScanning();
                }
            }
        }
        if (bottomStatusBarController != null) {
            if (step != null) {
                bottomStatusBarController.setFileProgress(step, progressFile, progressPage, progressTotal);
            } else {
                bottomStatusBarController.clearFileProgress();
            }
        }
        renderProjectRow();
    }

    private void renderProjectRow() {
        ProjectController controller = projectInWindow();
        if (controller == null) {
            return;
        }
        drawProjectRow(controller);
    }

    /**
     * Progress shows only on the view of the project that owns the rail's file; any other project
     * view is cleared.
     */
    private void drawProjectRow(ProjectController controller) {
        FileStep step = fileStep();
        if (step == null || !controller.getProjectId().equals(progressProjectId)) {
            controller.clearFileProgress();
            return;
        }
        controller.setFileProgress(step, progressFile, progressPage, progressTotal);
    }

    /**
     * A null id never counts as processing.
     */
    public boolean isProcessing(String projectId) {
        return projectId != null && projectId.equals(processingProjectId.get());
    }

    public ProgressListener scanProgress() {
        return listenerFor(RailMode.SCANNING);
    }

    public ProgressListener saveProgress() {
        return listenerFor(RailMode.SAVING);
    }

    /**
     * The same listener shape serves scanning and saving; only the mode it writes differs.
     */
    private ProgressListener listenerFor(RailMode mode) {
        return new ProgressListener() {
            @Override
            public void onStarted(String fileName) { publishProgress(mode, fileName, 0, 0); }
            @Override
            public void onPage(String fileName, int page, int total) { publishProgress(mode, fileName, page, total); }
        };
    }

    /**
     * The project id is captured on the caller's thread; no project in hand means the event is
     * dropped before posting.
     */
    private void publishProgress(RailMode mode, String fileName, int page, int total) {
        String projectId = processingProjectId.get();
        if (projectId == null) {
            return;
        }
        onFxThread(() -> {
            // Skips events for a project or file the scheduler has already moved past, e.g. a late
            // page callback for the previous file; fileName must be non-null.
            if (!projectId.equals(processingProjectId.get()) || !fileName.equals(processingFile.get())) {
                return;
            }
            // Once stopping, page events no longer overwrite the rail, so it keeps showing the
            // stopping state.
            if (railMode == RailMode.STOPPING) {
                return;
            }
            railMode = mode;
            progressFile = fileName;
            progressProjectId = projectId;
            progressPage = page;
            progressTotal = total;
            renderRail();
        });
    }

    private void clearProgressInto(RailMode mode) {
        onFxThread(() -> {
            // Idle (SEARCHING) never replaces STOPPING, e.g. onIdle during a stop leaves the rail
            // on STOPPING; STARTING and HIDDEN always replace it.
            railMode = mode == RailMode.SEARCHING && railMode == RailMode.STOPPING ? RailMode.STOPPING : mode;
            dropFile();
            renderRail();
        });
    }

    /**
     * True while the rail's file and project match what the scheduler holds, compared null-safely.
     */
    private boolean stillInHand() {
        return Objects.equals(progressFile, processingFile.get())
                && Objects.equals(progressProjectId, processingProjectId.get());
    }

    private void dropFile() {
        progressFile = null;
        progressProjectId = null;
        progressPage = 0;
        progressTotal = 0;
    }

    /**
     * The atomics are set before the FX update is posted, so progress events for this file that
     * follow pass the check in publishProgress.
     */
    @Override
    public void onProcessingStarted(String projectId, String fileName) {
        processingProjectId.set(projectId);
        processingFile.set(fileName);
        onFxThread(() -> {
            // A stop in progress keeps STOPPING, but the file is still recorded so fileStep()
            // reports STOPPING with the file name.
            if (railMode != RailMode.STOPPING) {
                railMode = RailMode.PREPARING;
            }
            progressFile = fileName;
            progressProjectId = projectId;
            progressPage = 0;
            progressTotal = 0;
            renderRail();
        });
        recompute();
    }

    @Override
    public void onProcessingFinished(String projectId) {
        processingProjectId.set(null);
        processingFile.set(null);
        // Only a stopping rail drops its file here; otherwise the last file stays shown until an
        // idle, state or start event replaces it.
        onFxThread(() -> {
            if (railMode == RailMode.STOPPING && progressFile != null) {
                dropFile();
                renderRail();
            }
        });
        recompute();
    }

    /**
     * Phase-specific rail changes are posted before the runnable that records deliveredPhase, so
     * the STOPPING branch still sees the previous phase.
     */
    @Override
    public void onStateChanged(GlobalProjectScheduler.SchedulerState state) {
        SchedulerPhase phase = phaseOf(state);
        switch (phase) {
            case STARTING -> {
                // Clearing the project id first makes publishProgress drop any progress events
                // still arriving.
                processingProjectId.set(null);
                clearProgressInto(RailMode.STARTING);
            }
            case STOPPED -> {
                processingProjectId.set(null);
                clearProgressInto(RailMode.HIDDEN);
            }
            case STOPPING -> onFxThread(() -> {
                // A stopping notice that lands after STOPPED was applied would reopen the rail, so
                // it is ignored.
                if (deliveredPhase == SchedulerPhase.STOPPED) {
                    return;
                }
                // The file stays on the stopping rail only if it is still the one the scheduler
                // holds; otherwise it is dropped.
                if (fileStep() == null || !stillInHand()) {
                    dropFile();
                }
                railMode = RailMode.STOPPING;
                renderRail();
            });
            default -> { }
        }
        // Every phase, including RUNNING, reaches the list view model and both bars.
        onFxThread(() -> {
            deliveredPhase = phase;
            if (listController != null) {
                listController.getViewModel().setPhase(phase);
            }
            if (sidebarController != null) {
                sidebarController.setEngineState(phase);
            }
            if (bottomStatusBarController != null) {
                bottomStatusBarController.setEngineState(phase);
            }
        });
        recompute();
    }

    @Override
    public void onProjectFailed(String projectId, GlobalProjectScheduler.ProjectFailure failure) {
        // The file in hand at failure time is stored with the reason; it may be null.
        failures.put(projectId, new ProjectEntry(reasonText(failure), LocalDateTime.now(), processingFile.get()));
        recompute();
    }

    @Override
    public void onProjectRecovered(String projectId) {
        failures.remove(projectId);
        recompute();
    }

    /**
     * Each call starts its own scheduler thread; the first poll runs immediately, and each later
     * one starts five seconds after the previous finishes.
     */
    public void watchWaits() {
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "waits-watch");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(this::recomputeIfWaitsChanged, 0, WAITS_WATCH_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Exceptions are caught here because a scheduled task that throws would suppress all later
     * runs.
     */
    private void recomputeIfWaitsChanged() {
        try {
            if (waitsChanged()) {
                recompute();
            }
            watchFailing = false;
        } catch (RuntimeException e) {
            if (!watchFailing) {
                log.warn("Scheduler status bridge: could not tell whether templates or the licence hold a project.", e);
            }
            watchFailing = true;
        }
    }

    /**
     * Builds a fresh snapshot and swaps it in atomically; record equality compares the template
     * map contents and the licence flag against the previous snapshot.
     */
    boolean waitsChanged() {
        Map<String, TemplatesWait> templates = new HashMap<>();
        for (ProjectEntity project : projectRepository.loadProjects()) {
            templatesWait.apply(project).ifPresent(wait -> templates.put(project.id(), wait));
        }
        Waits current = new Waits(templates, maskSheetGate.canUseMaskSheets());
        return !current.equals(lastWaits.getAndSet(current));
    }

    /**
     * Null id returns null rather than reaching the map lookup.
     */
    public ProjectEntry failureNote(String projectId) {
        return projectId == null ? null : failures.get(projectId);
    }

    /**
     * User-facing reason per failure kind; the switch expression covers every constant, so a new
     * one fails to compile until it gets text here.
     */
    static String reasonText(GlobalProjectScheduler.ProjectFailure failure) {
        return switch (failure) {
            case INPUT_UNREADABLE -> "Nie udało się odczytać folderu z plikami wejściowymi projektu.";
            case ACTIVATION_FAILED -> "Nie udało się zastosować ustawień projektu przed skanowaniem.";
            case PROCESSING_FAILED -> "Przetwarzanie pliku przerwał nieoczekiwany błąd.";
        };
    }

    public ProjectStatus statusOf(String projectId, ByteCounters counts) {
        return statusOf(projectId, counts, false);
    }

    public ProjectStatus statusOf(String projectId, ByteCounters counts, boolean awaitsAiming) {
        return statusOf(projectId, counts, awaitsAiming, true, false, false);
    }

    /**
     * Processing and failure come from this bridge's own state, and the caller supplies the rest.
     */
    public ProjectStatus statusOf(String projectId, ByteCounters counts,
                                  boolean awaitsAiming, boolean approved,
                                  boolean blocked, boolean savedByNewerVersion) {
        return deriveStatus(counts, isProcessing(projectId),
                failures.containsKey(projectId), awaitsAiming, approved, blocked, savedByNewerVersion);
    }

    /**
     * The scheduler has nothing to process, so the rail switches to searching unless a stop is
     * under way.
     */
    @Override
    public void onIdle() {
        clearProgressInto(RailMode.SEARCHING);
    }

    public static SchedulerPhase phaseOf(GlobalProjectScheduler.SchedulerState state) {
        return switch (state) {
            case STARTING -> SchedulerPhase.STARTING;
            case RUNNING -> SchedulerPhase.RUNNING;
            case STOPPING -> SchedulerPhase.STOPPING;
            case STOPPED -> SchedulerPhase.STOPPED;
        };
    }

    /**
     * Loading projects and counting files runs on the worker thread rather than the FX thread; the
     * maps are filled there and only read afterwards on the FX thread.
     */
    private void recompute() {
        worker.submit(() -> {
            try {
                Map<String, ByteCounters> counts = new HashMap<>();
                Map<String, TemplatesWait> waits = new HashMap<>();
                Set<String> sheetLicenceWaiting = new HashSet<>();
                // Any exception in the loop aborts the whole pass, leaving the UI on its previous
                // values; each failed pass logs a warning.
                for (ProjectEntity project : projectRepository.loadProjects()) {
                    counts.put(project.id(), storageService.countFiles(project));
                    templatesWait.apply(project).ifPresent(wait -> waits.put(project.id(), wait));
                    maskSheetGate.licenceWait(project).ifPresent(wait -> sheetLicenceWaiting.add(project.id()));
                }
                onFxThread(() -> apply(counts, waits, sheetLicenceWaiting));
            } catch (RuntimeException e) {
                log.warn("Scheduler status bridge: could not read folder counts after a progress event.", e);
            }
        });
    }

    /**
     * Rows whose key has no counts, such as projects absent from the latest load, are left
     * untouched; the open project view is refreshed after the list.
     */
    private void apply(Map<String, ByteCounters> countsById,
                        Map<String, TemplatesWait> waitsById,
                        Set<String> heldBySheetLicence) {
        if (listController != null) {
            for (ProjectRow row : listController.getViewModel().getVisibleRows()) {
                ByteCounters counts = countsById.get(row.getKey());
                if (counts != null) {
                    update(row, counts, waitsById.get(row.getKey()), heldBySheetLicence.contains(row.getKey()));
                }
            }
        }
        ProjectController controller = projectInWindow();
        if (controller != null) {
            controller.refresh();
        }
    }

    /**
     * A template wait or a licence hold sets blocked; the row's paused, enabled and archived flags
     * fill the awaitsAiming, approved and savedByNewerVersion arguments in that order.
     */
    void update(ProjectRow row, ByteCounters counts, TemplatesWait wait, boolean maskSheetHeld) {
        row.setWaitingCount((int) counts.read());
        row.setReviewCount((int) counts.written());
        row.setCompletedCount((int) counts.skipped());
        row.setErrorCount((int) counts.total());
        row.setTemplate(wait);
        row.setOverlayNotLicensed(maskSheetHeld);
        ProjectStatus derived = deriveStatus(
                counts, isProcessing(row.getKey()), failures.containsKey(row.getKey()),
                row.isPaused(), row.isEnabled(), wait != null || maskSheetHeld, row.isArchived());
        row.setStatus(derived);
        row.setOutcome(failureNote(row.getKey()));
    }

    // Status from the folder counts and flags. Precedence (highest first): SAVED_BY_NEWER_VERSION >
    //   ERROR > PROCESSING > AWAITING_SETUP > BLOCKED > AWAITING_AIM / QUEUED > WAITING > DONE > IDLE.
    static ProjectStatus deriveStatus(ByteCounters counts, boolean processing, boolean failed) {
        // Each shorter overload defaults the next argument, with approved true and every other
        // flag false.
        return deriveStatus(counts, processing, failed, false);
    }

    static ProjectStatus deriveStatus(ByteCounters counts, boolean processing, boolean failed, boolean awaitsAiming) {
        return deriveStatus(counts, processing, failed, awaitsAiming, true);
    }

    static ProjectStatus deriveStatus(ByteCounters counts, boolean processing, boolean failed,
                                      boolean awaitsAiming, boolean approved) {
        return deriveStatus(counts, processing, failed, awaitsAiming, approved, false);
    }

    static ProjectStatus deriveStatus(ByteCounters counts, boolean processing, boolean failed,
                                      boolean awaitsAiming, boolean approved, boolean blocked) {
        return deriveStatus(counts, processing, failed, awaitsAiming, approved, blocked, false);
    }

    // A project saved by a newer version outranks every folder reading.
    static ProjectStatus deriveStatus(ByteCounters counts, boolean processing, boolean failed,
                                      boolean awaitsAiming, boolean approved, boolean blocked,
                                      boolean savedByNewerVersion) {
        if (savedByNewerVersion)                         return ProjectStatus.SAVED_BY_NEWER_VERSION;
        if (failed)                                      return ProjectStatus.ERROR;
        if (processing)                                  return ProjectStatus.PROCESSING;
        if (!approved)                                   return ProjectStatus.AWAITING_SETUP;
        // A project held by missing templates or the mask-sheet licence shows as blocked, whatever its counts.
        if (blocked)                                     return ProjectStatus.BLOCKED;
        // Counts are checked in order, e.g. read 3 gives QUEUED (or AWAITING_AIM), read 0 with
        // written 2 gives WAITING, and read 0, written 0, skipped 5 gives DONE.
        if (counts.read() > 0)                           return awaitsAiming ? ProjectStatus.AWAITING_AIM : ProjectStatus.QUEUED;
        if (counts.written() > 0)                        return ProjectStatus.WAITING;
        if (counts.skipped() > 0 || counts.total() > 0)  return ProjectStatus.DONE;
        return ProjectStatus.IDLE;
    }

    /**
     * Value compared between waits polls: template waits by project id plus whether mask sheets
     * can be used.
     */
    private record Waits(Map<String, TemplatesWait> templates, boolean sheetLicensed) { }

}
