package ai.torlavio.solutions.torlavio.sweeper.app;

import ai.torlavio.solutions.torlavio.sweeper.app.history.DefaultProjectHolder;
import ai.torlavio.solutions.torlavio.sweeper.app.history.EditorHistoryFeedback;
import ai.torlavio.solutions.torlavio.sweeper.app.history.HistoryOperations;
import ai.torlavio.solutions.torlavio.sweeper.app.history.OpenDocumentHistoryTracker;
import ai.torlavio.solutions.torlavio.sweeper.app.history.PendingReopen;
import ai.torlavio.solutions.torlavio.sweeper.app.history.StandardHistorySettings;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.AimKind;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.AimScope;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.AimSubject;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.AimingRoute;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.AimingScreenExits;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.ApprovedAims;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetAimingLauncher;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetDrawBarController;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetDrawScreenController;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetFitBarController;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetFitScreenController;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetGroupAdjustment;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetHandoff;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetHost;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.WaitingFileAim;
import ai.torlavio.solutions.torlavio.sweeper.app.preview.OutputPreviewScreenController;
import ai.torlavio.solutions.torlavio.sweeper.app.project.ProjectOpening;
import ai.torlavio.solutions.torlavio.sweeper.app.project.ProjectServices;
import ai.torlavio.solutions.torlavio.sweeper.app.project.ProjectsBeingEmptied;
import ai.torlavio.solutions.torlavio.sweeper.app.project.SchedulerStatusBridge;
import ai.torlavio.solutions.torlavio.sweeper.app.review.ReviewEditorLauncher;
import ai.torlavio.solutions.torlavio.sweeper.app.review.ReviewRecordWrites;
import ai.torlavio.solutions.torlavio.sweeper.app.review.ReviewScreenController;
import ai.torlavio.solutions.torlavio.sweeper.app.review.ReviewTrail;
import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.controller.GlobalConfigController;
import ai.torlavio.solutions.torlavio.sweeper.controller.SidebarController;
import ai.torlavio.solutions.torlavio.sweeper.controller.interaction.BarSlot;
import ai.torlavio.solutions.torlavio.sweeper.controller.masksheet.MaskSheetListController;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectConfigController;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectController;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectListActions;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectListController;
import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.FittedOnceUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.UntouchedPagesRisk;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.DocumentTemplates;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.MaskSheetAutomation;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.profile.DataDirectory;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.EntitlementState;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.profile.InstallLocation;
import ai.torlavio.solutions.torlavio.sweeper.profile.ProfileFilter;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.HistoryIds;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ExportWriter;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.GlobalProjectScheduler;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TrailingSpaceSegment;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.DeliveredSheetLoader;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.JsonMappers;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetApplier;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetBuilder;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetCatalog;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetLicence;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetRepository;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ByteCounters;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileHolds;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSecretProvider;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSeal;
import ai.torlavio.solutions.torlavio.sweeper.service.project.NewerVersionGuard;
import ai.torlavio.solutions.torlavio.sweeper.service.project.NioFileVault;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectBootstrap;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectCleanupService;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectIndexRefresher;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectOperationOutcome;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.project.RevertOutcome;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.MaskingService;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionSerializer;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.LastFolderMemory;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.PreferencesReset;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWait;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.ChooserDialog;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.SystemMessageWindow;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.LengthLimit;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.NewProjectCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.NoticeCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.CardProblem;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.util.ByteSizes;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PendingWork;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.RunningReviewSave;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SchedulerPhase;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.WorkState;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileIndex;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ListenerRegistry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectRow;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectStatus;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ReviewMessages;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * Creates, assembles and shows the screens of the app in the primary stage.
 *
 * <p>It builds the services once in the constructor, chooses the start screen by the
 * licence — the project list when {@code project-list} is granted, the editor otherwise —
 * wires the sidebar's navigation, and swaps the scene's root for each screen.
 */
@Slf4j
public class Workspace {

    /** Where the delivered mask sheets are found, relative to the install location. */
    private static final String DELIVERED_MASK_SHEETS = "config/masksheets";
    /**
     * Heading of every system message, whatever the failing action; the action's own title goes
     * into the message body.
     */
    private static final String ERROR_TITLE                            = "Błąd";
    private static final String PRIORITY_CHANGE                        = "Zmiana priorytetu";

    /** The shared tail of the two untouched-pages-risk warnings. */
    private static final String DOUBTS_REJECTED =
            "findings the engine was unsure of are rejected rather than sent to a person.";
    /**
     * Preferred first-show size; applyScene clamps both to the primary screen's visual area, so a
     * smaller screen still gets a window that fits.
     */
    private static final double MIN_WINDOW_WIDTH                     = 1280;
    private static final double MIN_WINDOW_HEIGHT                      = 800;

    /** The one stage the app keeps. */
    private final Stage stage;

    /** The baked edition. */
    private final Edition edition;

    /** The entitlements this run holds. */
    private final Entitlements entitlements;

    /** The formats this run can open, built once from the supported formats. */
    private final ProfileFilter           inputFormatPolicy;

    /** What this run grants; the window's title and icon are read from it. */
    private final EntitlementState        capabilities;

    /** The product's name for this run; every window title starts with it. */
    private final String                  appName;

    /** Where projects, history and working copies live. */
    private final Path appDataRoot;

    /**
     * The claim this process holds on {@link #appDataRoot}, which lets it sweep the tree at
     * start-up. Null on a run that does not grant history.
     */
    private final AppDataLock appDataLock;

    /** Shared by every project view of the window. */
    private final ListenerRegistry importReports = new ListenerRegistry();

    /** Preferences of the scheduler. */
    private final Preferences schedulerPrefs = Preferences.userNodeForPackage(Workspace.class);

    /** Preferences of the editor, including the remembered folders. */
    private final Preferences editorPrefs = Preferences.userNodeForPackage(EditorController.class);

    /**
     * Covers both preference nodes. The constructor clears its defaults before any screen reads a
     * preference, and start() offers the reset card only on runs that open the editor.
     */
    private final PreferencesReset settingsAtStart =
            new PreferencesReset(editorPrefs, schedulerPrefs);

    /** Where the last add of files started. */
    private final LastFolderMemory addFilesFolder = LastFolderMemory.of(editorPrefs);

    /** The last folder a document to draw a mask sheet on was picked from. */
    private final LastFolderMemory maskSheetDocumentFolder = LastFolderMemory.ofMaskSheet(editorPrefs);

    /**
     * Built once in the constructor and shared by every screen of the run; none is ever replaced.
     */
    private final ProjectRegistry             projectRepository;
    private final ProjectStorage           storageService;
    private final DocumentArchiveService      archiveService;
    private final NewerVersionGuard    newerVersionCheck;
    private final ReviewSessionMapper      sessionService;

    /** The hand-off of mask sheets into documents — every editor screen mounts it. */
    private final MaskSheetHandoff maskSheetHandoff;

    /** Adjusts drawn rectangles as a group; shares the builder the hand-off holds. */
    private final MaskSheetGroupAdjustment maskSheetGroupAdjustment;

    /** The project layer — null on a run whose licence does not grant the project list. */
    private final ProjectServices               projectServices;

    /** Lookup by id for resolving a table row back to its project. */
    private final Map<String, ProjectEntity> projectsById = new LinkedHashMap<>();

    /** The rows being erased right now — see {@link ProjectsBeingEmptied}. */
    private final ProjectsBeingEmptied projectsBeingEmptied = new ProjectsBeingEmptied();

    /** The list controller the scheduler status is pushed to; null when none is showing. */
    private ProjectListController currentListController;

    /** The sidebar shell — built once, reused by every screen. */
    private AppShell appShell;

    /** The sidebar of the screen on show. */
    private SidebarController currentSidebar;

    /** The project whose screen was opened last; null on the project list. */
    private ProjectEntity currentProject;

    /** Which screen is on show — see {@link ScreenOnShow}. */
    private ScreenOnShow screenOnShow = ScreenOnShow.NO_PROJECT;

    /** The review screen on show, or null outside a review. */
    private ReviewScreenController activeReviewScreen;

    /** The read-only preview of one delivered file, or null when none is showing. */
    private OutputPreviewScreenController activePreviewScreen;

    /** Shared by every aiming screen of the run — see {@link AimingScreenExits}. */
    private final AimingScreenExits aimingScreenExits = new AimingScreenExits();

    /** The plain editor of this run, if it shows one — asked on closing. */
    private EditorController editorScreen;

    /** Whether the open document's history has left the disk; null without history. */
    private OpenDocumentHistoryTracker historyTracker;

    /**
     * Order matters here: the key provider must exist before every encrypting service, and the
     * mapper and sheet repository before the catalogue that the hand-off and the project layer
     * share.
     */
    public Workspace(Stage stage,
                     Edition edition,
                     ExtensionSet supportedFormats,
                     Entitlements entitlements,
                     EntitlementState capabilities,
                     LicenseService licenseService) {
        this.stage             = stage;
        this.edition           = edition;
        this.entitlements      = entitlements;
        this.inputFormatPolicy = new ProfileFilter(supportedFormats);
        this.capabilities      = capabilities;
        this.appName           = AppTheme.appName(capabilities);
        // Runs before any controller reads editorPrefs or schedulerPrefs, so every screen sees the
        // cleared values.
        settingsAtStart.clearDefaults();

        this.appDataRoot = DataDirectory.fromEnvironment().path();
        // Only a run that grants history keeps anything on disk, so only it takes the lock.
        this.appDataLock = capabilities.historyGranted() ? AppDataLock.take(appDataRoot) : null;

        // One key file under the data root feeds the encryption, the seal and the history ids. It
        // is built even on a run without history, which never takes the lock.
        var keyProvider = new FileSecretProvider(appDataRoot.resolve("key.secret"));
        var encryptedFiles = new EncryptedFiles(keyProvider);
        var seal = new FileSeal(keyProvider);
        var fileStore = new EncryptedFileStore(encryptedFiles);
        this.storageService   = new ProjectStorage(fileStore, encryptedFiles);
        // This mapper is shared by the registry, the sheet repository and the delivered-sheet
        // loader; the archive and the newer-version guard each get their own plain ObjectMapper.
        var mapper = JsonMappers.createMapper();

        this.projectRepository     = new ProjectRegistry(
                appDataRoot, new NioFileVault(), mapper, seal);
        this.sessionService        = new ReviewSessionMapper();
        this.archiveService        = new DocumentArchiveService(
                fileStore,
                new ObjectMapper(),
                sessionService,
                new ReviewSessionSerializer(new ObjectMapper()),
                new BatchLogger(),
                encryptedFiles::secureDelete,
                new HistoryIds(keyProvider));
        this.newerVersionCheck = new NewerVersionGuard(
                new NioFileVault(),
                fileStore,
                new ObjectMapper());

        // One catalogue and one builder for the run, shared by the hand-off, the group
        // adjustment and the project layer.
        var sheetRepository     = new MaskSheetRepository(appDataRoot, new NioFileVault(), mapper, seal);
        var sheetCatalogue      = new MaskSheetCatalog(
                new DeliveredSheetLoader(
                        InstallLocation.locate().resolve(DELIVERED_MASK_SHEETS),
                        mapper),
                sheetRepository);
        var maskSheetBuilder = new MaskSheetBuilder();
        this.maskSheetHandoff = new MaskSheetHandoff(
                sheetCatalogue,
                sheetRepository,
                maskSheetBuilder,
                new MaskSheetApplier(),
                licenseService.loadEntitlements());
        this.maskSheetGroupAdjustment = new MaskSheetGroupAdjustment(maskSheetBuilder);
        // Null on a run without the project-list grant. From then on, projects() throws instead of
        // letting a caller hit a NullPointerException.
        this.projectServices = capabilities.projectListGranted()
                ? new ProjectServices(appDataRoot,
                        projectRepository, storageService, archiveService, sessionService,
                        fileStore, encryptedFiles, inputFormatPolicy, edition,
                        licenseService, schedulerPrefs, sheetCatalogue, newerVersionCheck)
                : null;

        // Decrypted working copies are wiped when the process comes down.
        Runtime.getRuntime().addShutdownHook(
                new Thread(storageService::wipeAllCopies, "plaintext-copy-wipe"));
    }

    /**
     * The project layer, or a controlled failure naming the missing grant on a run whose
     * licence does not grant {@code project-list}.
     */
    private ProjectServices projects() {
        // Only screens reachable from the project list may call this; the editor-only paths must
        // check projectServices directly.
        if (projectServices == null) {
            throw new IllegalStateException(
                    "The project layer was asked for on a run whose licence does not grant "
                            + Entitlement.PROJECT_LIST.token()
                            + "; only screens under the project list may use it.");
        }
        return projectServices;
    }

    /**
     * Opens the start screen chosen by the licence and shows it on the stage.
     *
     * @throws IOException when the editor screen cannot be loaded
     */
    public void start() throws IOException {
        // Installed first, on the thread that calls start, so that later failures on that thread
        // are reported too.
        installUncaughtHandler();
        logWhereThisUsersDataLives();
        // The sweep runs before any screen opens, so no working copy it deletes can be open yet.
        wipeStalePlaintextCopies();
        // Clears the masking service's leftover work under the data root on every start, whatever
        // the licence.
        MaskingService.clearWork(appDataRoot);

        // The project-list run returns here, so the settings-reset card is offered only on editor
        // runs.
        if (capabilities.projectListGranted()) {
            showProjectList();
            return;
        }
        showTheEditorOfThisRun();
        // shell() already exists by now, because showing the editor put a scene on the stage
        // through it.
        SettingsResetCard.offer(settingsAtStart, shell().overlay());
    }

    /**
     * The editor of a run without the project list: with history kept in the default
     * project when the licence grants history, the plain editor otherwise.
     */
    private void showTheEditorOfThisRun() throws IOException {
        if (!capabilities.historyGranted()) {
            log.info("The licence grants neither {} nor {} — plain editor, nothing archived.",
                    Entitlement.HISTORY.token(), Entitlement.PROJECT_LIST.token());
            showEditor(null);
            return;
        }
        // On an editor run with history, the default project serves as the place where saved work
        // is archived.
        var bus = new ProjectBootstrap(appDataRoot, projectRepository, storageService, newerVersionCheck)
                .loadOrCreateDefaultProject();
        // History that a newer version saved is never written to: the plain editor opens, followed
        // by a notice.
        if (newerVersionCheck.isSavedByNewerVersion(bus)) {
            // History a newer version saved is left untouched: the editor opens without it.
            showEditor(null);
            showInfo("Historia z nowszej wersji",
                    "Historię plików zapisała nowsza wersja programu. Ta wersja jej nie zmienia: "
                            + "zapisane pliki nie trafią do historii.");
            return;
        }
        showEditor(bus);
    }

    /** Logs where this run keeps projects, history and working files. */
    private void logWhereThisUsersDataLives() {
        if (capabilities.historyGranted()) {
            log.info("Projects, history and working files for this user: {}", appDataRoot);
        }
    }

    /**
     * Wipes the plaintext working copies the previous run left behind, and settles its
     * interrupted imports and review exports — only when this process is the sole user of
     * the data tree, and never in a project a newer version saved.
     */
    private void wipeStalePlaintextCopies() {
        // The lock is null only when history is not granted, and such a run keeps nothing on disk.
        if (appDataLock == null) {
            log.info("This run keeps nothing in {}, so it has no working copies to sweep.", appDataRoot);
            return;
        }
        // Another process may be reading these copies, so the whole sweep is skipped rather than
        // run per project.
        if (!appDataLock.sole()) {
            log.info("Not the only Sweeper using {} — leaving every project's tmp tree alone this start.",
                    appDataRoot);
            return;
        }
        try {
            // A failure in loadProjects, or in any purge, reaches the outer catch and stops the
            // sweep for every remaining project. Only the two settle steps catch their own
            // failures.
            for (var project : projectRepository.loadProjects()) {
                // Projects that a newer version saved are never touched, not even their temporary
                // folders.
                if (newerVersionCheck.isSavedByNewerVersion(project)) {
                    continue;
                }
                // The working copies are purged before the index refresh and the export settling,
                // so both of those see the folders already cleaned.
                storageService.purgeInputCopies(project);
                storageService.purgeTmpTree(project);
                storageService.purgeReviewCopies(project);
                clearInterruptedImports(project);
                settleInterruptedReviewExports(project);
            }
        } catch (RuntimeException e) {
            // A failed sweep must never keep the screen from opening.
            log.warn(
                    "Could not sweep leftover plaintext copies at start-up; they stay until the next run.",
                    e);
        }
    }

    /** Settles the review exports the previous run did not finish. */
    private void settleInterruptedReviewExports(ProjectEntity project) {
        if (projectServices != null) {
            projectServices.getReviewExports().recoverProject(project);
        }
    }

    /** Clears the records of imports the previous run did not finish. */
    private void clearInterruptedImports(ProjectEntity project) {
        // A history-only run has no project layer and so no file index to refresh.
        if (projectServices == null) {
            return;
        }
        try {
            new ProjectIndexRefresher(storageService, projectServices.getFileIndex())
                    .refreshIndex(project);
        } catch (RuntimeException e) {
            log.warn("Could not clear interrupted imports of project {}; they stay until the next start.",
                    project.id(), e);
        }
    }

    // ── Project list (project-list) ───────────────────────────────────────────


    /**
     * Opens the project list and puts it on the stage.
     */
    public void showProjectList() {
        // Cleared so that the sidebar's Files and Project configuration routes do nothing while
        // the list is on show.
        currentProject = null;
        try {
            var loader = new FXMLLoader(getClass().getResource("/fxml/project_list_view.fxml"));
            var listActions = new ProjectListActions(
                    (name, rule) -> runGuarded("Tworzenie projektu", () -> createProject(name, rule)),
                    row -> runGuarded("Otwieranie projektu", () -> openSelectedRow(row)),
                    this::renameProject,
                    row -> runGuarded("Usuwanie projektu", () -> deleteProject(row)),
                    (row, scopes) -> runGuarded("Czyszczenie danych", () -> clearProjectScopes(row, scopes)),
                    this::clearScopeSizes,
                    this::moveProject,
                    this::startScheduler,
                    this::stopScheduler,
                    projectRepository::isChangedOutside);

            var controller = new ProjectListController(listActions);
            // The factory hands FXML this ready-built controller, whatever type the FXML names, so
            // the actions above are the ones wired in.
            loader.setControllerFactory(type -> controller);
            Pane root = loader.load();

            populateRows(controller);
            // The phase is set before the scene is shown, so the list never flashes a stale
            // scheduler state.
            controller.getViewModel().setPhase(SchedulerStatusBridge.phaseOf(projects().getScheduler().getState()));

            // The scheduler's state is pushed only to this field; showProjectView clears it when
            // the project screen takes over.
            currentListController = controller;
            projects().getStatusBridge().showingList(controller);
            setScene(root, title("Projekty"), SidebarController.Section.PROJECTS, null,
                    ScreenOnShow.PROJECT_LIST);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Failed to load the project list view", e);
        }
    }

    /** Opens the files screen of a project and puts it on the stage. */
    public void showProjectView(ProjectEntity project) {
        try {
            var loader = new FXMLLoader(getClass().getResource("/fxml/project_view.fxml"));
            // The per-file aiming callback is null unless the project aims each file by hand.
            // Every other callback is wrapped in runGuarded, so a failure becomes a message
            // instead of an uncaught exception.
            var controller = new ProjectController(
                    project,
                    storageService,
                    projects().getTimelineStore(),
                    projects().getFileIndex(),
                    projects().getFileDeletionService(),
                    job -> runGuarded("Otwieranie przeglądu", () -> openReviewInShell(project, job)),
                    record -> runGuarded("Podgląd gotowego pliku", () -> openOutputPreview(project, record)),
                    project.config().aimsEachFileByHand()
                            ? (job -> runGuarded("Dopasowanie nakładki",
                                    () -> aimAndProcess(project, job.getFileName())))
                            : null,
                    () -> archiveService.archivedFilter(project),
                    this::showProjectList,
                    () -> runGuarded("Konfiguracja projektu", () -> openProjectConfigScreen(project)),
                    () -> runGuarded("Dopasowanie nakładki", () -> aimOnceForProject(project)),
                    inputFormatPolicy,
                    addFilesFolder,
                    projects().getBatchLogger(),
                    () -> projects().getTemplatesGate().waitFor(project),
                    projects().getMaskSheetGate(),
                    trace -> maskSheetHandoff.tracedOn(project, trace),
                    failure -> reportFailure(PRIORITY_CHANGE, failure),
                    projects().getQueueReturnService(),
                    () -> projectsBeingEmptied.contains(project.id()),
                    projects().getFileOrderWrites(),
                    importReports);
            loader.setControllerFactory(type -> controller);
            Pane root = loader.load();
            // The list is no longer on show, so publishSchedulerState stops pushing to it.
            currentListController = null;
            currentProject = project;
            projects().getStatusBridge().showingProject(controller);
            setScene(root, title("Projekt", project.name()), SidebarController.Section.FILES, project.name(),
                    ScreenOnShow.ofProject(project.id()));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load the project view for " + project.id(), e);
        }
    }

    /**
     * Opens a file awaiting review in the review screen, with links to its neighbours in
     * the review order.
     */
    private void openReviewInShell(ProjectEntity project, BatchJobEntity job) {
        // The index's review order, restricted to the files that are actually present in review/.
        List<String> order = FileIndex.fromRecords(projects().getFileIndex().readIndex(project))
                .sortedForReview(storageService.listReviewFiles(project).stream()
                        .map(path -> path.getFileName().toString())
                        .toList());
        // Example: with the order [a, b, c], job b gets a as previous and c as next; job c gets no
        // next. A file missing from the order (index -1) gets neither link.
        int index = order.indexOf(job.getFileName());
        Runnable previous = index > 0
                ? (() -> openReviewInShell(project, reviewJob(order.get(index - 1))))
                : null;
        Runnable next = index >= 0 && index < order.size() - 1
                ? (() -> openReviewInShell(project, reviewJob(order.get(index + 1))))
                : null;
        // The field is cleared before the project view is shown, so the review is not discarded a
        // second time on leaving.
        Runnable back = () -> {
            activeReviewScreen = null;
            showProjectView(project);
        };
        ReviewScreenController controller = new ReviewScreenController(projects().getReviewLauncher());
        ReviewRecordWrites writes = new ReviewRecordWrites(project, job.getFileName(),
                () -> controller.session().record(), projects().getBatchLogger());
        ReviewEditorLauncher.ExportListener listener = writes::exported;
        ReviewTrail trail = new ReviewTrail(
                () -> projects().getBatchLogger().logOpenedForReview(project, job.getFileName()),
                () -> projects().getBatchLogger().logReviewSaved(project, job.getFileName()));
        try {
            // One busy flag drives both the locked navigation and the sidebar's saving mark.
            Parent root = controller.build(project, job, back, previous, next, listener, trail, busy -> {
                setReviewExportBusy(busy);
                setReviewSaving(busy);
            }, (title, text) -> {
                activeReviewScreen = null;
                showProjectView(project);
                showInfo(title, text);
            });
            // Set only after build succeeds; a failed build leaves the previous screen's state in
            // place.
            activeReviewScreen = controller;
            setSceneFocused(root, title("Przegląd", job.getFileName()), ScreenOnShow.ofProject(project.id()));
            EditorController editor = controller.session().controller();
            editor.wireStatusBar(shell().lastDocumentStatusBar());
            controller.wireProgress(editor);
            // The hand-off is remounted on this review's editor. Sheet changes go into the review
            // record, and the sheet is looked up again on each ask.
            maskSheetHandoff.mountedOn(new MaskSheetHost(
                    (subjects, onApproved, onLeave) -> openMaskSheetFitScreen(
                            editor,
                            controller.barSlot(),
                            new MaskSheetFitScreenController.FitTarget(subjects, controller.overlay()),
                            "Zastosuj",
                            onApproved,
                            onLeave),
                    writes::sheetChanged,
                    () -> maskSheetHandoff.sheetFor(project)));
            controller.wireMaskSheets(maskSheetHandoff, editor);
            // currentSidebar was just replaced by setSceneFocused, so the mark lands on this
            // screen's sidebar.
            currentSidebar.setInReview(job.getFileName());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to open " + job.getFileName() + " for review", e);
        }
    }

    private void discardActiveReview() {
        if (activeReviewScreen != null) {
            projects().getReviewLauncher().discard(activeReviewScreen.session());
            activeReviewScreen = null;
        }
    }

    /** Discards the review and the preview on show when they belong to the given project. */
    private void discardActiveScreensFor(String projectId) {
        // Only a review of the same project is dropped; a review of another project stays open.
        if (activeReviewScreen != null && activeReviewScreen.session().project().id().equals(projectId)) {
            discardActiveReview();
        }
        discardActivePreviewFor(projectId);
    }

    private void wipePlaintextCopies(Collection<Path> outstandingWhenStarted) {
        storageService.wipeCopies(outstandingWhenStarted);
    }

    /** Blocks until the wipes of the project's plaintext copies still being read are done. */
    private void awaitWaitingWipes(ProjectEntity project) {
        // join() blocks the calling thread; the callers run this inside a background task, never
        // on the fx thread.
        CompletableFuture<?> pending = storageService.pendingWipes(project.id());
        if (!pending.isDone()) {
            log.info("Waiting for the plaintext copies of project {} still being read before touching its files.",
                    project.id());
        }
        pending.join();
    }

    /** Opens the read-only preview of a delivered file, rebuilt from its history entry. */
    private void openOutputPreview(ProjectEntity project, ProjectFileRecord record) {
        // The output file is checked first. A missing one also refreshes the project's row, so the
        // view stops offering the preview.
        if (!storageService.exists(project, BatchState.DONE, record.outputName())) {
            log.info("No output file {} on disk for project {}; nothing to preview.", record.outputName(), project.id());
            showInfo("Podgląd gotowego pliku",
                    "Nie znaleziono pliku wynikowego na dysku — mógł zostać przeniesiony albo zmieniono "
                            + "jego nazwę poza aplikacją. Nie ma go z czego otworzyć.");
            projects().getStatusBridge().refreshIfShowing(project.id());
            return;
        }
        Optional<ArchiveEntry> entry = projects().getFileRevertService().findArchiveEntry(project, record);
        if (entry.isEmpty()) {
            log.info("No history entry for {} in project {}; nothing to preview.", record.inputName(), project.id());
            showInfo("Podgląd gotowego pliku",
                    "Kopia robocza tego pliku nie jest już przechowywana, więc nie ma z czego go odtworzyć. "
                            + "Sam plik wynikowy jest nienaruszony w folderze output/.");
            return;
        }
        // Any preview already on show is disposed before the new one is built, so two previews
        // never hold files at once.
        discardActivePreview();
        var controller = new OutputPreviewScreenController(archiveService, sessionService,
                storageService, edition, inputFormatPolicy.getFilter());
        Runnable back = () -> {
            discardActivePreview();
            showProjectView(project);
        };
        try {
            Parent root = controller.build(project, record, entry.get(), back,
                    reverted -> revertToReview(project, reverted),
                    () -> projects().getBatchLogger().logOpenedReadOnly(project, record.inputName(), record.outputName()));
            activePreviewScreen = controller;
            setSceneFocused(root, title("Podgląd", record.outputName()), ScreenOnShow.ofProject(project.id()));
            controller.controller().wireStatusBar(shell().lastDocumentStatusBar());
            controller.controller().wireStatusBarProgress();
            currentSidebar.setInPreview(record.outputName());
        } catch (IOException e) {
            // A preview that failed to build is disposed here, because it never reached
            // activePreviewScreen.
            controller.dispose();
            throw new UncheckedIOException("Failed to open " + record.outputName() + " for preview", e);
        }
    }

    /** Moves a delivered file back to review off the fx thread. */
    private void revertToReview(ProjectEntity project, ProjectFileRecord record) {
        // Navigation stays locked while the revert runs; both the success and the failure handler
        // unlock it.
        setReviewExportBusy(true);
        var task = new Task<RevertOutcome>() {
            @Override
            protected RevertOutcome call() {
                // Runs off the fx thread, so the revert service must not touch the scene.
                return projects().getFileRevertService().revert(project, record);
            }
        };
        task.setOnSucceeded(e -> {
            setReviewExportBusy(false);
            applyRevertOutcome(project, record, task.getValue());
        });
        task.setOnFailed(e -> {
            setReviewExportBusy(false);
            if (activePreviewScreen != null) {
                activePreviewScreen.barBackInService();
            }
            reportFailure("Cofanie do edycji", task.getException());
        });
        runInBackground(task, "revert-to-review-" + record.inputName());
    }

    private void applyRevertOutcome(ProjectEntity project, ProjectFileRecord record, RevertOutcome outcome) {
        // The review opens before the preview is disposed, so the stage always has a screen on it.
        if (outcome instanceof RevertOutcome.Success) {
            openReviewAfterRevert(project, record);
            discardActivePreview();
            return;
        }
        if (outcome instanceof RevertOutcome.Skipped returned) {
            showProjectView(project);
            discardActivePreview();
            showInfo("Cofnij do edycji", ReviewMessages.revertMessage(returned));
            return;
        }
        // Only a refused or failed revert returns to the preview, so its bar is put back in
        // service for those alone.
        if (activePreviewScreen != null) {
            activePreviewScreen.barBackInService();
        }
        if (outcome instanceof RevertOutcome.Rejected refused) {
            showInfo("Cofnij do edycji", refusalText(refused.reason()));
            return;
        }
        if (outcome instanceof RevertOutcome.Failed failed) {
            reportFailure("Cofanie do edycji", failed.cause());
        }
    }

    /**
     * The switch covers every reason, so adding a reason fails compilation until it gets its own
     * text.
     */
    static String refusalText(RevertOutcome.Reason reason) {
        return switch (reason) {
            case STATE_CHANGED -> "Stan tego pliku zmienił się w międzyczasie, więc nie został cofnięty "
                    + "do edycji. Plik wynikowy pozostaje bez zmian.";
            case PROJECT_BUSY -> "Trwa teraz operacja na całym projekcie — czyszczenie, usuwanie albo "
                    + "zmiana klucza — więc plik nie został cofnięty do edycji. Spróbuj ponownie, gdy się "
                    + "skończy. Plik wynikowy pozostaje bez zmian.";
            case ORIGINAL_MISSING -> "Kopia robocza tego pliku nie jest już przechowywana, więc nie ma z "
                    + "czego go odtworzyć. Plik wynikowy pozostaje bez zmian.";
            case REVIEW_NAME_TAKEN -> "W folderze review/ czeka już plik o tej nazwie, a zmiana nazwy "
                    + "odłączyłaby cofany plik od jego historii. Plik wynikowy pozostaje bez zmian.";
            case FILES_BEING_ADDED -> "Trwa dodawanie plików do projektu, więc plik nie został cofnięty. "
                    + "Spróbuj ponownie, gdy się skończy. Plik wynikowy pozostaje bez zmian.";
            case EXPORT_LOCKED -> "Nie udało się usunąć pliku wynikowego — prawdopodobnie jest otwarty w "
                    + "innym programie. Zamknij go i spróbuj ponownie. Plik wynikowy pozostaje bez zmian.";
            case EXPORT_MISSING -> "Nie znaleziono pliku wynikowego na dysku — mógł zostać przeniesiony "
                    + "albo zmieniono jego nazwę poza aplikacją. Plik wynikowy pozostaje bez zmian.";
        };
    }

    private void openReviewAfterRevert(ProjectEntity project, ProjectFileRecord record) {
        try {
            // A failure to open the review still leaves the user on the project view, with the
            // failure reported.
            openReviewInShell(project, reviewJob(record.inputName()));
        } catch (RuntimeException e) {
            reportFailure("Otwieranie przeglądu", e);
            showProjectView(project);
        }
    }

    private void discardActivePreview() {
        if (activePreviewScreen != null) {
            activePreviewScreen.dispose();
            activePreviewScreen = null;
        }
    }

    private void discardActivePreviewFor(String projectId) {
        if (activePreviewScreen != null && activePreviewScreen.project().id().equals(projectId)) {
            discardActivePreview();
        }
    }

    private void setReviewExportBusy(boolean busy) {
        if (currentSidebar != null) {
            currentSidebar.setNavigationBusy(busy);
        }
    }

    private void setReviewSaving(boolean saving) {
        if (currentSidebar == null) {
            return;
        }
        if (saving) {
            currentSidebar.setReviewSaving();
        } else {
            currentSidebar.clearReviewSaving();
        }
    }

    /** A job standing for a file awaiting review, named by its file name. */
    private static BatchJobEntity reviewJob(String fileName) {
        return BatchJobEntity.builder().fileId(fileName).fileName(fileName).state(BatchState.AWAITING_REVIEW).build();
    }

    /** Starts the scheduler on a daemon thread and publishes its state to the list. */
    private void startScheduler() {
        // Captured now, so the result reaches the list that was on show when start was asked for,
        // not whichever list is current later.
        ProjectListController listController = this.currentListController;
        Thread thread = new Thread(() -> {
            try {
                GlobalProjectScheduler.StartOutcome outcome = projects().getScheduler().start();
                if (outcome != GlobalProjectScheduler.StartOutcome.STARTED) {
                    log.info("Scheduler: start did not take ({}).", outcome);
                }
            } catch (Exception e) {
                log.error("Scheduler: start failed.", e);
            } finally {
                // Published even when start fails or does not take, so the list never stays in a
                // starting state.
                publishSchedulerState(listController);
            }
        }, "scheduler-start");
        thread.setDaemon(true);
        thread.start();
    }

    private void stopScheduler() {
        // Runs on the calling thread; start, by contrast, runs on its own thread.
        projects().getScheduler().stop();
        publishSchedulerState(currentListController);
    }

    private void publishSchedulerState(ProjectListController controller) {
        if (controller == null) {
            return;
        }
        SchedulerPhase phase = SchedulerStatusBridge.phaseOf(projects().getScheduler().getState());
        // May be called from the scheduler-start thread, so the view model is only touched on the
        // fx thread.
        Platform.runLater(() -> controller.getViewModel().setPhase(phase));
    }

    /** Reloads the registry and fills the list with one row per project. */
    private void populateRows(ProjectListController controller) {
        // The lookup is rebuilt from the registry each time, so projects removed elsewhere drop
        // out of projectsById as well.
        List<ProjectEntity> registered = projectRepository.loadProjects();
        projectsById.clear();
        List<ProjectRow> rows = new ArrayList<>();
        // Row positions are 1-based and follow the registry order.
        int position = 1;
        for (ProjectEntity project : registered) {
            projectsById.put(project.id(), project);
            ByteCounters counts = storageService.countFiles(project);
            boolean newer = newerVersionCheck.isSavedByNewerVersion(project);
            // A project that a newer version saved is never flagged as awaiting aiming, and its
            // input/ is not even listed.
            boolean awaitsAiming = !newer && project.config().awaitsAiming() && hasUnaimedInput(project);
            boolean approved = project.config().approved();
            TemplatesWait templatesWait = projects().getTemplatesGate().waitFor(project).orElse(null);
            boolean sheetBlocked = projects().getMaskSheetGate().licenceWait(project).isPresent();
            ProjectStatus status = projects().getStatusBridge()
                    .statusOf(project.id(), counts, awaitsAiming, approved,
                            templatesWait != null || sheetBlocked, newer);
            var row = new ProjectRow(project.id(), position++, project.name(), status);
            row.setArchived(newer);
            row.setPaused(awaitsAiming);
            row.setEnabled(approved);
            row.setTemplate(templatesWait);
            row.setOverlayNotLicensed(sheetBlocked);
            row.setMaskSheet(maskSheetHandoff.sheetFor(project).orElse(null));
            row.setAimed(project.config().documentTemplates().enabled());
            row.setOutcome(projects().getStatusBridge().failureNote(project.id()));
            // The counts are narrowed to int; a count above Integer.MAX_VALUE would wrap.
            row.setWaitingCount((int) counts.read());
            row.setReviewCount((int) counts.written());
            row.setCompletedCount((int) counts.skipped());
            row.setErrorCount((int) counts.total());
            // Lets a row whose project is being erased keep its erasing mark across rebuilds of
            // the list.
            projectsBeingEmptied.shown(row);
            rows.add(row);
        }
        controller.getViewModel().setRows(rows);
    }

    /** Opens the project behind a list row. */
    private void openSelectedRow(ProjectRow row) {
        // ProjectOpening first asks for a refusal, then chooses between the configuration screen
        // and the files screen.
        new ProjectOpening(this::refusedAsNewer, this::openProjectConfigScreen, this::showProjectView)
                .open(resolveProject(row));
    }

    /**
     * {@code true} when a newer version saved the project, so the action must not run; the
     * refusal is shown. A null project is not refused.
     */
    private boolean refusedAsNewer(ProjectEntity project) {
        // A null project, such as an unresolved row, passes through here; callers check for null
        // themselves.
        if (project == null || !newerVersionCheck.isSavedByNewerVersion(project)) {
            return false;
        }
        log.warn("Refused an action on project {}: a newer version saved it.", project.id());
        showInfo("Z nowszej wersji",
                "Ten projekt zapisała nowsza wersja programu. Ta wersja go nie otwiera i nie przetwarza jego plików.");
        return true;
    }

    /**
     * Moves {@code row}'s project in the list by {@code steps}. Reports a failed save and
     * answers {@code false}.
     */
    private boolean moveProject(ProjectRow row, ListMove move, int steps) {
        // An unknown row answers false without a message; resolveProject has already logged it.
        var project = resolveProject(row);
        if (project == null) {
            return false;
        }
        try {
            return projects().getPriorityService().moveEntity(project.id(), move, steps);
        } catch (RuntimeException e) {
            reportFailure(PRIORITY_CHANGE, e);
            return false;
        }
    }

    /**
     * Deletes the project behind the selected row off the fx thread, and reports a failed
     * deletion to the user.
     */
    private void deleteProject(ProjectRow row) {
        var project = resolveProject(row);
        if (project == null) return;

        // Screens of this project are dropped before deletion, so none of them still holds its
        // files.
        discardActiveScreensFor(project.id());
        // Captured on the fx thread before the task starts; only these copies are wiped, and only
        // after a successful deletion.
        var outstanding = storageService.outstandingCopies(project.id());
        projectsBeingEmptied.start(row);
        var task = new Task<ProjectOperationOutcome>() {
            @Override
            protected ProjectOperationOutcome call() {
                // The wait for pending wipes happens on the worker thread, so the fx thread never
                // blocks on it.
                awaitWaitingWipes(project);
                return projects().getDeletionService().delete(project.id());
            }
        };

        // end() is called in both handlers, so a row never stays marked as being erased.
        task.setOnSucceeded(e -> {
            projectsBeingEmptied.end(project.id());
            if (task.getValue() instanceof ProjectOperationOutcome.Success) {
                wipePlaintextCopies(outstanding);
            }
            applyProjectOperationOutcome("Usuwanie projektu", task.getValue());
            // Runs even after a rejection; leaveIfDeleted itself checks whether the project is
            // still registered.
            leaveIfDeleted(project);
        });
        task.setOnFailed(e -> {
            projectsBeingEmptied.end(project.id());
            reportFailure("Usuwanie projektu", task.getException());
            leaveIfDeleted(project);
        });

        runInBackground(task, "project-delete");
    }

    /** Rebuilds the project list when it is the screen on show. */
    private void showProjectListIfShowing() {
        if (screenOnShow.projectList()) {
            showProjectList();
        }
    }

    /** Goes back to the list when the screen on show belongs to a project no longer registered. */
    private void leaveIfDeleted(ProjectEntity project) {
        // The screen on show decides, lazily, whether to give way; the registry is read only when
        // the screen belongs to this project.
        if (!screenOnShow.givesWayToList(project.id(), () -> !stillRegistered(project.id()))) {
            return;
        }
        discardActiveScreensFor(project.id());
        showProjectList();
    }

    /**
     * Reads the registry from disk on every call, not from the cached projectsById.
     */
    private boolean stillRegistered(String projectId) {
        try {
            return projectRepository.loadProjects().stream()
                    .anyMatch(project -> project.id().equals(projectId));
        } catch (RuntimeException e) {
            // An unreadable registry reads as deleted, so the screen is left.
            log.warn("Could not read the project registry after deleting project {}; leaving its screen.",
                    projectId, e);
            return false;
        }
    }

    /** The common ending of a project cleanup — see {@link ProjectsBeingEmptied}. */
    private void emptied(ProjectEntity project) {
        projectsBeingEmptied.end(project.id());
        projects().getStatusBridge().refreshIfShowing(project.id());
    }

    /** Shows a refusal or reports a failure; a success says nothing. */
    private void applyProjectOperationOutcome(String title, ProjectOperationOutcome outcome) {
        if (outcome instanceof ProjectOperationOutcome.Rejected rejected) {
            showInfo(title, refusalText(rejected.reason()));
            return;
        }
        if (outcome instanceof ProjectOperationOutcome.Failed failed) {
            reportFailure(title, failed.cause());
        }
    }

    private static String refusalText(ProjectOperationOutcome.Reason reason) {
        return switch (reason) {
            case PROJECT_BUSY ->
                    "Silnik pracuje teraz nad plikiem w tym projekcie, więc operacja nie została "
                            + "wykonana. Zatrzymaj przetwarzanie i spróbuj ponownie. Dane projektu "
                            + "pozostają bez zmian.";
            case PROJECT_MISSING -> "Tego projektu już nie ma — został usunięty w międzyczasie.";
            case FILES_BEING_ADDED -> "Trwa dodawanie plików do tego projektu. Spróbuj ponownie, "
                    + "gdy się skończy.";
            case FILE_STATE_CHANGED -> "Ten plik zmienił stan w międzyczasie — nic nie zostało usunięte.";
            case FILE_MISSING -> "Tego pliku nie znaleziono na dysku — nic nie zostało usunięte.";
        };
    }

    /**
     * Per-scope byte sizes of {@code row}'s project, pre-formatted for the dialog —
     * none for a row that names no registered project.
     */
    private Supplier<Map<ProjectCleanupService.CleanupScope, String>> clearScopeSizes(ProjectRow row) {
        var project = resolveProject(row);
        if (project == null) {
            // An empty size map for an unknown row; nothing is measured.
            return Map::of;
        }
        return () -> {
            var sizes = new EnumMap<ProjectCleanupService.CleanupScope, String>(
                    ProjectCleanupService.CleanupScope.class);
            // The fixed order in which the dialog lists the scopes. Sizes are measured each time
            // the supplier is called, not once per row.
            for (var scope : List.of(
                    ProjectCleanupService.CleanupScope.INPUT_CACHE,
                    ProjectCleanupService.CleanupScope.REVIEW,
                    ProjectCleanupService.CleanupScope.OUTPUT,
                    ProjectCleanupService.CleanupScope.ERROR,
                    ProjectCleanupService.CleanupScope.HISTORY)) {
                sizes.put(scope, ByteSizes.format(
                        projects().getCleanupService().measureBytes(project.id(), scope)));
            }
            return sizes;
        };
    }

    /**
     * Clears the selected scopes of {@code row}'s project off the fx thread and refreshes
     * the list. A missing project, an empty selection or a project a newer version saved
     * has nothing cleaned.
     */
    private void clearProjectScopes(ProjectRow row,
                                    Set<ProjectCleanupService.CleanupScope> scopes) {
        var project = resolveProject(row);
        // A null project, an empty selection or a newer-version project all stop here before any
        // screen is discarded.
        if (project == null || scopes.isEmpty() || refusedAsNewer(project)) return;

        discardActiveScreensFor(project.id());
        var outstanding = storageService.outstandingCopies(project.id());
        projectsBeingEmptied.start(row);
        var task = new Task<ProjectOperationOutcome>() {
            @Override
            protected ProjectOperationOutcome call() {
                awaitWaitingWipes(project);
                var outcome = projects().getCleanupService().clean(project.id(), scopes);
                // Logged only when the cleanup went through.
                if (outcome instanceof ProjectOperationOutcome.Success) {
                    projects().getBatchLogger().logEvent(
                            project, BatchLogger.Event.CLEANED,
                            "scopes=" + ProjectCleanupService.scopeNames(scopes));
                }
                return outcome;
            }
        };
        // The row is unmarked and refreshed before the outcome is shown; the whole list is rebuilt
        // only when it is on show.
        task.setOnSucceeded(e -> {
            emptied(project);
            if (task.getValue() instanceof ProjectOperationOutcome.Success) {
                wipePlaintextCopies(outstanding);
            }
            applyProjectOperationOutcome("Czyszczenie danych", task.getValue());
            showProjectListIfShowing();
        });
        task.setOnFailed(e -> {
            emptied(project);
            reportFailure("Czyszczenie danych", task.getException());
        });

        runInBackground(task, "project-cleanup");
    }

    /** Persists a rename and updates the cached project. */
    private void renameProject(ProjectRow row, String newName) {
        // A name missing from the cache gives a null project, which is not refused, and the rename
        // still goes ahead.
        if (refusedAsNewer(projectsById.get(row.getKey()))) {
            return;
        }
        // The rename is persisted even when the cache lacks the project; only the cache update and
        // the log entry need a cached entity.
        projectRepository.renameProject(row.getKey(), newName);
        var updated = projectsById.get(row.getKey());
        if (updated != null) {
            // The entity is rebuilt with the new name, since ProjectEntity is replaced rather than
            // changed.
            projectsById.put(updated.id(), new ProjectEntity(
                    updated.id(), newName, updated.documentsPath(),
                    updated.appDataPath(), updated.config(), updated.createdAt()));
            projects().getBatchLogger().logEvent(
                    updated, BatchLogger.Event.PROJECT_RENAMED, "to=" + newName);
        }
    }

    /** Opens the configuration screen of the given project. */
    private void openProjectConfigScreen(ProjectEntity project) {
        currentProject = project;
        try {
            var loader = new FXMLLoader(
                    getClass().getResource("/fxml/project_config_view.fxml"));
            // Whether the config was changed outside the app is read once, when the screen opens.
            var controller = new ProjectConfigController(
                    project,
                    cfg -> saveProjectConfig(project, cfg),
                    cfg -> runGuarded("Nowy projekt", () -> cloneProject(project, cfg)),
                    () -> showProjectView(project),
                    maskSheetHandoff.catalogue(),
                    maskSheetHandoff.entitlements(),
                    projects().getInstalledTemplates()::getTemplates,
                    projectRepository.isChangedOutside(project.id()));

            loader.setControllerFactory(type -> controller);
            Pane root = loader.load();
            setScene(root, title("Konfiguracja", project.name()),
                    SidebarController.Section.PROJECT_CONFIG, project.name(),
                    ScreenOnShow.ofProject(project.id()));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(
                    "Failed to load the project config view for " + project.id(), e);
        }
    }

    /**
     * Saves the config, then aims the project's sheet once when it still needs that and
     * mask sheets are licensed; otherwise returns to the project view.
     */
    private void saveProjectConfig(ProjectEntity project, ProjectConfig newConfig) {
        // The config is persisted first; aiming and the project view both work from the updated
        // entity.
        var updated = persistConfig(project, newConfig);

        // AimingRoute decides; without the licence, a sheet still waiting to be aimed only gets
        // logged below.
        if (AimingRoute.aimsOnceAfterSaving(needsAimingOnce(newConfig), sheetLicensed())) {
            aimOnceForProject(updated);
            return;
        }
        if (needsAimingOnce(newConfig)) {
            log.info("Project {} saved with its sheet not yet placed; not aimed, the licence does not grant mask sheets.",
                    project.id());
        }
        showProjectView(updated);
    }

    /**
     * Persists the config, logs it and records the approval and any untouched-pages risk
     * in the batch log. Returns the updated entity.
     */
    private ProjectEntity persistConfig(ProjectEntity project, ProjectConfig newConfig) {
        // Saved to disk before the cache is updated, so a failed save leaves the cache as it was.
        projectRepository.saveConfig(project, newConfig);
        var updated = new ProjectEntity(
                project.id(), project.name(), project.documentsPath(),
                project.appDataPath(), newConfig, project.createdAt());
        projectsById.put(updated.id(), updated);

        // Bytes are shown in whole MiB by integer division; for example, 1.5 MiB logs as 1.
        log.info(
                "Updated config for project {} "
                        + "({} detected type(s), {} threshold(s), history {} MB / {} entries, {}).",
                project.id(),
                newConfig.detection().types().size(),
                newConfig.detection().autoApproveThresholds().size(),
                newConfig.historyMaxBytes() / (1024L * 1024L),
                newConfig.historyMaxEntries(),
                coverSummary(newConfig));
        // Logged when this save is the one that approves the config.
        if (newConfig.approved() && !project.config().approved()) {
            // Written only on the save that turns approval on, not on later saves of an approved
            // config.
            var audit = new ArrayList<>(List.<String>of(
                    "types=" + newConfig.detection().types().size(),
                    "sheet=" + newConfig.maskSheet().map(Workspace::sheetName).orElse("none")));
            // Ticked templates are added only when templates are enabled.
            if (newConfig.documentTemplates().enabled()) {
                audit.add("templates=" + String.join(",", newConfig.documentTemplates().tickedCodes()));
            }
            projects().getBatchLogger().logEvent(
                    project, BatchLogger.Event.CONFIG_APPROVED,
                    audit.toArray(String[]::new));
        }

        // The sheet risk and the templates risk are recorded independently, so one save can log
        // both.
        newConfig.maskSheet()
                .ifPresent(sheetRef -> sheetRef.untouchedPagesRisk()
                        .ifPresent(risk -> recordUntouchedPagesRisk(project, sheetRef, risk)));
        var templatesConfig = newConfig.documentTemplates();
        if (templatesConfig.enabled()) {
            templatesConfig.unrecognisedPages()
                    .untouchedPagesRisk()
                    .ifPresent(risk -> recordUntouchedPagesRisk(project, templatesConfig, risk));
        }
        return updated;
    }

    private void recordUntouchedPagesRisk(ProjectEntity project,
                                          DocumentTemplates templatesConfig,
                                          UntouchedPagesRisk risk) {
        log.warn(
                "Project {} saved on {}: templates {}, unrecognised pages {} — "
                        + DOUBTS_REJECTED,
                project.id(), risk, templatesConfig.tickedCodes(), templatesConfig.unrecognisedPages());
        projects().getBatchLogger().logEvent(
                project, BatchLogger.Event.UNTOUCHED_PAGES_RISK,
                "templates=" + String.join(",", templatesConfig.tickedCodes()),
                "unrecognised=" + templatesConfig.unrecognisedPages());
    }

    private void recordUntouchedPagesRisk(ProjectEntity project,
                                          MaskSheetAutomation sheetRef,
                                          UntouchedPagesRisk risk) {
        log.warn(
                "Project {} saved on {}: {} / {} — "
                        + DOUBTS_REJECTED,
                project.id(), risk, sheetRef.mode(), sheetRef.outsidePages());
        projects().getBatchLogger().logEvent(
                project, BatchLogger.Event.UNTOUCHED_PAGES_RISK,
                "sheet=" + sheetName(sheetRef),
                "mode=" + sheetRef.mode(),
                "outside=" + sheetRef.outsidePages());
    }

    /** How the pages are covered — templates or a mask sheet — in one line for the log. */
    private static String coverSummary(ProjectConfig projectConfig) {
        if (projectConfig.documentTemplates().enabled()) {
            return "templates " + projectConfig.documentTemplates().tickedCodes()
                    + ", unrecognised pages " + projectConfig.documentTemplates().unrecognisedPages();
        }
        return projectConfig.maskSheet()
                .map(sheetRef -> "sheet '" + sheetName(sheetRef) + "' "
                        + sheetRef.mode() + "/" + sheetRef.outsidePages()
                        + (sheetRef.repeatsPagePattern() ? ", repeating" : ""))
                .orElse("no mask sheet");
    }

    private static String sheetName(MaskSheetAutomation sheetRef) {
        // Falls back to the id when the automation has no resolved sheet.
        return sheetRef.sheet() == null ? sheetRef.sheetId() : sheetRef.sheet().name();
    }

    /** Which projects use which sheet, read from the loaded configs when asked. */
    private Map<String, List<String>> projectsUsingSheet() {
        // Built from the cached configs, so it reflects the list as last loaded.
        var usage = new LinkedHashMap<String, List<String>>();
        for (var project : projectsById.values()) {
            project.config().maskSheet().ifPresent(sheetRef ->
                    usage.computeIfAbsent(sheetRef.sheetId(), ignored -> new ArrayList<>())
                            .add(project.name()));
        }
        return usage;
    }

    /** {@code true} when the file index says some file in {@code input/} still awaits aiming. */
    private boolean hasUnaimedInput(ProjectEntity project) {
        // Only names are passed; the file index decides which of them are still editable.
        var names = listedInputFiles(project).stream()
                .map(path -> path.getFileName().toString())
                .toList();
        return FileIndex.fromRecords(projects().getFileIndex().readIndex(project))
                .hasEditable(names);
    }

    /**
     * The renderable input files of each project, offered for drawing a sheet on; projects
     * a newer version saved and projects without such files are left out.
     */
    private Map<MaskSheetListController.ProjectOption, List<String>> inputFilesByProject() {
        var offers = new LinkedHashMap<MaskSheetListController.ProjectOption, List<String>>();
        for (var project : projectsById.values()) {
            // Projects that a newer version saved are not offered as drawing sources.
            if (newerVersionCheck.isSavedByNewerVersion(project)) {
                continue;
            }
            var fileNames = inputFiles(project).stream()
                    .map(path -> path.getFileName().toString())
                    .toList();
            if (!fileNames.isEmpty()) {
                offers.put(new MaskSheetListController.ProjectOption(project.id(), project.name()), fileNames);
            }
        }
        return offers;
    }

    /**
     * Opens a document to draw a new sheet on, or to correct an existing one — from a
     * project's {@code input/} or from disk.
     */
    private void openDocumentForSheet(MaskSheetListController.DrawingRequest drawing) {
        String shellTitle = drawing.correcting() ? "Popraw nakładkę" : "Nowa nakładka";
        BiConsumer<EditorController, MaskSheetDrawScreenController> onDrawingStarted;
        if (drawing.correcting()) {
            // A correction needs the sheet in this run's catalogue; a missing one sends the user
            // back to the catalogue.
            var sheetRef = maskSheetHandoff.sheetById(drawing.sheetIdToCorrect());
            if (sheetRef.isEmpty()) {
                log.warn("No mask sheet {} in this run's catalogue; cannot correct it.",
                        drawing.sheetIdToCorrect());
                showInfo("Popraw nakładkę", "Tej nakładki już nie ma.");
                openMaskSheetsScreen();
                return;
            }
            // The correction starts only after the document has opened, through
            // onDrawingFileOpened.
            onDrawingStarted = (editor, screen) -> maskSheetHandoff.correctSheet(editor, sheetRef.get());
        } else {
            onDrawingStarted = (editor, screen) -> {};
        }

        if (drawing.fromDisk()) {
            drawSheetOnFileFromDisk(shellTitle, onDrawingStarted);
            return;
        }

        drawSheetOnProjectFile(drawing.projectId(), drawing.fileName(), shellTitle, onDrawingStarted);
    }

    /** Opens a project's input file for drawing, checking first that it is still there. */
    private void drawSheetOnProjectFile(String projectId,
                                        String inputFileName,
                                        String shellTitle,
                                        BiConsumer<EditorController, MaskSheetDrawScreenController> onDrawingStarted) {
        var project = projectsById.get(projectId);
        if (project == null) {
            log.warn("No project {} to draw a mask sheet on.", projectId);
            openMaskSheetsScreen();
            return;
        }
        var inputFile = project.documentsPath().resolve("input").resolve(inputFileName);
        // The file may have left input/ since the catalogue offered it, so it is checked again
        // here.
        if (!Files.isRegularFile(inputFile)) {
            showInfo(shellTitle, "Pliku „" + inputFileName + "” już nie ma w folderze input/ tego projektu.");
            openMaskSheetsScreen();
            return;
        }
        openSheetDrawingScreen(project, inputFile, shellTitle, onDrawingStarted, this::openMaskSheetsScreen);
    }

    /**
     * Lets the user pick a document from disk to draw on, offering only the licensed
     * formats that have a page; a cancelled dialog does nothing.
     */
    private void drawSheetOnFileFromDisk(String shellTitle,
                                         BiConsumer<EditorController, MaskSheetDrawScreenController> onDrawingStarted) {
        // Only formats with a page are offered; with none, the notice is shown and no dialog
        // opens.
        var extensionGlobs = inputFormatPolicy.getFilter().textOnly().toGlobs();
        if (extensionGlobs.length == 0) {
            showInfo(shellTitle, "Licencja nie obejmuje żadnego formatu ze stroną do narysowania "
                    + "nakładki — tekstowe formaty (txt/csv/docx/xlsx) nie mają strony, na której "
                    + "nakładka mogłaby leżeć.");
            return;
        }

        var fileChooser = new FileChooser();
        fileChooser.setTitle("Wybierz dokument, na którym narysujesz nakładkę");
        fileChooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("Dokumenty i obrazy", extensionGlobs));

        maskSheetDocumentFolder.getRememberedFolder().ifPresent(fileChooser::setInitialDirectory);

        var chosen = ChooserDialog.show(fileChooser, "mask sheet document", chooser -> chooser.showOpenDialog(stage));
        // Null means the dialog was cancelled.
        if (chosen == null) {
            return;
        }
        // Checked before the folder is remembered.
        var refusal = refusalToDrawOn(chosen);
        if (refusal.isPresent()) {
            showRefusal(refusal.get());
            return;
        }
        // Remembered only after the refusal check, so a folder that cannot be read through is
        // never suggested again.
        maskSheetDocumentFolder.rememberFile(chosen);
        openSheetDrawingScreenFromDisk(chosen.toPath(), chosen.getName(), shellTitle, onDrawingStarted,
                this::openMaskSheetsScreen);
    }

    /**
     * The refusal for a file reached through a folder whose name ends in a space, which
     * Java does not read through; empty when the file can be opened.
     */
    static Optional<Notice> refusalToDrawOn(File chosen) {
        // Example: a path through a folder named "docs " is refused, and the refusal names that
        // folder.
        var blocked = TrailingSpaceSegment.findTrailingSpaceSegment(chosen);
        blocked.ifPresent(segment -> log.info(
                "Refused drawing a mask sheet on {}: a folder on its path ends in a space, which Java does not read through.",
                chosen.getName()));
        return blocked.map(segment -> SaveNotices.openFileNotice(
                chosen.getName(),
                SaveNotices.unreadableFileMessage(segment.segment())));
    }

    private void showRefusal(Notice refusal) {
        ModalOverlay overlay = shell().overlay();
        overlay.showWhenFreeUntilClosed(NoticeCardController.load(
                refusal.title(), refusal.message(), "Zamknij", overlay::hide));
    }

    /** Opens a document picked from disk in the drawing screen. */
    private void openSheetDrawingScreenFromDisk(Path documentPath,
                                                String showingName,
                                                String shellTitle,
                                                BiConsumer<EditorController, MaskSheetDrawScreenController> onDrawingStarted,
                                                Runnable onLeave) {
        try {
            var launcher = projects().getAimingLauncher();
            // The holders let the open callback reach the aiming and the screen, which are
            // assigned only after openForDrawingFromDisk returns.
            var screenHolder = new AtomicReference<MaskSheetDrawScreenController>();
            var aimingHolder = new AtomicReference<MaskSheetAimingLauncher.Aiming>();
            var aiming = launcher.openForDrawingFromDisk(documentPath, opened -> {
                // Once the screen has been left, a late open result is ignored.
                if (aimingHolder.get().abandoned().get()) {
                    return;
                }
                onDrawingFileOpened(screenHolder.get(), aimingHolder.get(), opened, onDrawingStarted, onLeave);
            });
            aimingHolder.set(aiming);
            // Leaving the screen discards the aiming before running onLeave, so the document is
            // released first.
            screenHolder.set(mountDrawingScreen(aiming, showingName, shellTitle, () -> {
                launcher.discard(aiming);
                onLeave.run();
            }));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to open " + showingName + " for drawing", e);
        }
    }

    private String plainEditorTitle(EditorController plainEditor) {
        String name = plainEditor.getViewModel().titleProperty().get();
        // Example: a title of "a.pdf" gives appName + " — a.pdf"; a null or blank title gives
        // appName alone.
        return name == null || name.isBlank() ? appName : appName + " — " + name;
    }

    /** Opens one project input file in the drawing screen. */
    private void openSheetDrawingScreen(ProjectEntity project, Path inputFile,
                                        String shellTitle,
                                        BiConsumer<EditorController, MaskSheetDrawScreenController> onDrawingStarted,
                                        Runnable onLeave) {
        try {
            var launcher = projects().getAimingLauncher();
            var screenHolder = new AtomicReference<MaskSheetDrawScreenController>();
            var aimingHolder = new AtomicReference<MaskSheetAimingLauncher.Aiming>();
            var aiming = launcher.openForDrawing(project, inputFile, opened -> {
                if (aimingHolder.get().abandoned().get()) {
                    return;
                }
                onDrawingFileOpened(screenHolder.get(), aimingHolder.get(), opened, onDrawingStarted, onLeave);
            });
            aimingHolder.set(aiming);
            screenHolder.set(mountDrawingScreen(
                    aiming,
                    inputFile.getFileName().toString(),
                    shellTitle,
                    () -> {
                        launcher.discard(aiming);
                        onLeave.run();
                    }));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to open " + inputFile.getFileName() + " for drawing", e);
        }
    }

    /**
     * Puts the drawing screen with its bar on the stage; the window title names the file.
     */
    private MaskSheetDrawScreenController mountDrawingScreen(MaskSheetAimingLauncher.Aiming aiming,
                                                             String showingFileName,
                                                             String shellTitle,
                                                             Runnable onLeave) throws IOException {
        var barLoader = new FXMLLoader(getClass().getResource("/fxml/mask_sheet_draw_bar.fxml"));
        HBox barPanel = barLoader.load();
        var bar = (MaskSheetDrawBarController) barLoader.getController();
        var screen = new MaskSheetDrawScreenController(aiming.controller(), onLeave);
        var root = screen.build(aiming.editorRoot(), barPanel, bar, maskSheetHandoff);
        // "Dopasuj" adjusts the drawn rectangles as a group; it is offered once something is drawn.
        bar.getAdjustButton().setOnAction(event -> adjustDrawnRectangles(aiming.controller(), screen));
        maskSheetHandoff.offerAdjustOnceDrawn(
                aiming.controller(), bar.getAdjustButton(), () -> somethingDrawn(aiming.controller()));
        // NO_PROJECT: the drawing screen belongs to no project, so deleting a project never sends
        // it back to the list.
        setSceneFocused(root, title(shellTitle, showingFileName),
                ScreenOnShow.NO_PROJECT);
        aiming.controller().wireStatusBar(shell().lastDocumentStatusBar());
        aiming.controller().wireStatusBarProgress();
        return screen;
    }

    private void onDrawingFileOpened(MaskSheetDrawScreenController screen,
                                     MaskSheetAimingLauncher.Aiming aiming,
                                     boolean opened,
                                     BiConsumer<EditorController, MaskSheetDrawScreenController> onDrawingStarted,
                                     Runnable onLeave) {
        // A document that failed to open discards the aiming, tells the user and leaves the
        // screen.
        if (opened) {
            screen.documentOpened();
            onDrawingStarted.accept(aiming.controller(), screen);
        } else {
            projects().getAimingLauncher().discard(aiming);
            showInfo("Nowa nakładka",
                    "Nie udało się otworzyć pliku do rysowania nakładki. "
                    + "Szczegóły są w dzienniku.");
            onLeave.run();
        }
    }

    /** {@code true} when the project's sheet is fitted once and not yet aimed. */
    private static boolean needsAimingOnce(ProjectConfig projectConfig) {
        // True only for a fitted-once usage that is not yet aimed; no sheet, or any other usage,
        // gives false.
        return projectConfig.maskSheet()
                .map(MaskSheetAutomation::usage)
                .filter(FittedOnceUsage.class::isInstance)
                .map(FittedOnceUsage.class::cast)
                .map(fitted -> !fitted.isAimed())
                .orElse(false);
    }

    /**
     * Aims the project's sheet once on its first renderable input file and, on approval,
     * saves the aim in the project's config; see {@link AimingRoute#forAimOnce}.
     */
    private void aimOnceForProject(ProjectEntity project) {
        boolean sheetLicensed = sheetLicensed();
        Optional<Path> input = firstInputFile(project);
        boolean hasInputFile  = hasAnyInputFile(project);
        AimingRoute.forAimOnce(sheetLicensed, input, hasInputFile)
                   .follow(file -> openAimingScreen(project, file, "Zastosuj do całego projektu", aim -> {
                               // Throws if the config no longer has a sheet by the time the aim is
                               // approved.
                               MaskSheetAutomation automation = project.config().maskSheet().orElseThrow();
                               saveProjectConfig(project, project.config().withAutomation(
                                       automation.withUsage(new FittedOnceUsage(aim))));
                           }),
                           reason -> {
                               log.info("Project {} asks for its sheet aimed once, but it is not aimed now "
                                           + "(licensed: {}, renderable file in input/: {}, any file in input/: {}).",
                                       project.id(), sheetLicensed, input.isPresent(), hasInputFile);
                               backToProject(project, reason);
                           });
    }

    /**
     * Aims the sheet on one input file of a project that aims each file by hand, holding
     * the file for the time of aiming; see {@link AimingRoute#forFile}.
     */
    private void aimAndProcess(ProjectEntity project, String fileName) {
        Path file = project.documentsPath().resolve("input").resolve(fileName);
        boolean sheetLicensed = sheetLicensed();
        // The hold is taken before the route is decided; every path that does not open the screen
        // releases it.
        var hold = projects().getFileHolds().openForAiming(project, fileName);
        // "Unclaimed" here means the file still sits in input/.
        boolean unclaimed = Files.isRegularFile(file);
        boolean project_approved = project.config().approved();
        // An empty hold stands for a file that is already being processed.
        AimingRoute.forFile(sheetLicensed, file, unclaimed, hold.isEmpty(), project_approved)
                   .follow(held -> openHeldForAiming(project, held, hold.orElseThrow()),
                           reason -> {
                               hold.ifPresent(FileHolds.Hold::release);
                               log.info("{} in project {} is not aimed now "
                                           + "(licensed: {}, in input/: {}, being processed: {}, approved: {}).",
                                       fileName, project.id(), sheetLicensed, unclaimed, hold.isEmpty(),
                                       project_approved);
                               backToProject(project, reason);
                           });
    }

    /**
     * Opens the aiming screen for a held file; releases the hold when the file can no
     * longer be aimed.
     */
    private void openHeldForAiming(ProjectEntity project,
                                   Path file,
                                   FileHolds.Hold hold) {
        Optional<WaitingFileAim> aiming;
        // If the aim cannot be built, the hold is released before the exception goes on.
        try {
            aiming = WaitingFileAim.of(projects().getFileIndex(), storageService, projects().getBatchLogger(), project, file, hold);
        } catch (RuntimeException e) {
            hold.release();
            throw e;
        }
        // Empty means processing of the file has begun, so its aim can no longer change.
        if (aiming.isEmpty()) {
            hold.release();
            backToProject(project, Optional.of(
                    "Przetwarzanie tego pliku już się zaczęło, więc jego dopasowania "
                    + "nie da się teraz zmienić."));
            return;
        }
        WaitingFileAim aim = aiming.get();
        openAimingScreen(
                project,
                file,
                "Zapisz dopasowanie",
                aim.startingAim(() -> projectAim(project)),
                (fit, hash) -> saveAimForFile(project, aim, fit, hash),
                AimScope.ONE_FILE,
                aim::leave);
    }

    private boolean sheetLicensed() {
        return projects().getMaskSheetGate().canUseMaskSheets();
    }

    /** Shows why the sheet was not aimed, if there is a reason, and returns to the project view. */
    private void backToProject(ProjectEntity project, Optional<String> reason) {
        reason.ifPresent(message -> showInfo("Dopasowanie nakładki", message));
        showProjectView(project);
    }

    /**
     * Moves a file that could not be opened for aiming to {@code error/}, so the project
     * goes on with its other files.
     */
    private void routeUnaimableToError(ProjectEntity project, Path file) {
        // The file is moved to error/ so that the project can go on with its other files.
        String fileName = file.getFileName().toString();
        try {
            new ExportWriter(
                            storageService, projects().getFileIndex(), projects().getBatchLogger())
                    .exportFile(project, file, "Nie udało się otworzyć pliku do dopasowania nakładki.");
            log.error("Could not open {} for aiming in project {}; routed to error/.", fileName, project.id());
            projects().getBatchLogger().logEvent(project, BatchLogger.Event.AIM_FAILED,"file=" + fileName);
            showInfo("Dopasowanie",
                    "Nie udało się otworzyć pliku „" + fileName + "” do dopasowania nakładki, więc został "
                            + "przeniesiony do folderu error/ tego projektu. Powód jest w pliku obok, a "
                            + "szczegóły w dzienniku.\n\nProjekt idzie dalej ze swoimi pozostałymi plikami.");
        } catch (RuntimeException e) {
            log.error("Could not move {} to error/ after it failed to open for aiming.", fileName, e);
            showInfo("Dopasowanie",
                    "Nie udało się otworzyć pliku „" + fileName + "” do dopasowania nakładki. "
                            + "Szczegóły są w dzienniku.");
        }
        // The project view returns whether or not the move succeeded.
        showProjectView(project);
    }

    /** Saves the aim of one file and returns to the project view, saying why when it was not saved. */
    private void saveAimForFile(ProjectEntity project, WaitingFileAim fileAim, MaskSheetFit aim, String contentHash) {
        fileAim.save(aim, contentHash).ifPresent(notSaved -> showInfo("Dopasowanie nakładki", notSaved));
        showProjectView(project);
    }

    /** Aims the project's sheet starting from the project's own aim. */
    private void openAimingScreen(ProjectEntity project, Path inputFile, String approveLabel,
                                  Consumer<MaskSheetFit> onApproved) {
        openAimingScreen(project, inputFile, approveLabel, projectAim(project),
                (aim, contentHash) -> onApproved.accept(aim), AimScope.PROJECT_DEFAULT, () -> {});
    }

    /** The project's unattended aim, or the identity fit when it has none. */
    private MaskSheetFit projectAim(ProjectEntity project) {
        // Without an unattended fit, aiming starts from the identity fit.
        return project.config().maskSheet()
                .flatMap(automation -> automation.usage().unattendedFit())
                .orElse(MaskSheetFit.cuttingIdentity());
    }

    /**
     * Opens the aiming screen for the project's sheet over {@code inputFile}. A file that
     * fails to open is routed to {@code error/}.
     *
     * @param approveLabel the bar's approve-button label
     * @param onApproved   run with the fit and the content hash of the copy it was aimed on
     * @param aimScope     what the aim applies to
     * @param onLeave      run when the screen is left, or when it could not be shown
     */
    private void openAimingScreen(ProjectEntity project,
                                  Path inputFile,
                                  String approveLabel,
                                  MaskSheetFit startingAim,
                                  BiConsumer<MaskSheetFit, String> onApproved,
                                  AimScope aimScope,
                                  Runnable onLeave) {
        // Without the sheet, onLeave runs so the caller's hold or state is released, and the
        // project view returns.
        MaskSheet sheet = maskSheetHandoff.sheetFor(project).orElse(null);
        if (sheet == null) {
            log.warn("Project {} points at a mask sheet this run has no copy of; cannot aim it.", project.id());
            onLeave.run();
            showProjectView(project);
            return;
        }
        // onLeave runs on failure only until the screen is shown; after that, the exit owns it.
        boolean shown = false;
        boolean repeats = project.config().maskSheet()
                .map(MaskSheetAutomation::repeatsPagePattern).orElse(false);

        try {
            // The slots let the open callback see values that are assigned only after
            // openForAiming returns.
            var aimingSlot = new AtomicReference<MaskSheetAimingLauncher.Aiming>();
            var exitSlot   = new AtomicReference<AimingScreenExits.Exit>();
            var screenSlot = new AtomicReference<MaskSheetFitScreenController>();

            Consumer<Boolean> onOpened = opened -> {
                if (!opened) {
                    // A failed open of a screen that was not left ends it by moving the file to
                    // error/.
                    if (!aimingSlot.get().abandoned().get()) {
                        exitSlot.get().endWith(() -> routeUnaimableToError(project, inputFile));
                    }
                    return;
                }
                screenSlot.get().refreshForOpenedFile();
            };
            var launcher = projects().getAimingLauncher();
            var aiming = launcher.openForAiming(aimScope, project, inputFile, onOpened);
            aimingSlot.set(aiming);
            // The exit couples discarding the aiming with onLeave, so both run once, whichever way
            // the screen ends.
            var exit = aimingScreenExits.forScreen(() -> launcher.discard(aiming), onLeave);
            exitSlot.set(exit);

            var barLoader = new FXMLLoader(getClass().getResource("/fxml/mask_sheet_fit_bar.fxml"));
            HBox barPanel = barLoader.load();
            var bar = (MaskSheetFitBarController) barLoader.getController();
            var overlay = new ModalOverlay();
            aiming.controller().wireExportOverlay(overlay);
            var screen = new MaskSheetFitScreenController(
                    aiming.controller(),
                    new MaskSheetFitScreenController.FitTarget(
                            List.of(new AimSubject.Sheet(sheet, startingAim, repeats)), overlay, aimScope),
                    approved -> exit.endWith(() -> onApproved.accept(
                            approved.of(AimKind.SHEET).orElseThrow(),
                            aiming.contentHash().get())),
                    () -> {
                        exit.leave();
                        showProjectView(project);
                    });
            screenSlot.set(screen);

            screen.start(bar, approveLabel);
            // Aims tied to the file's content wait until it opens, so approval always has a hash
            // to save.
            if (aimScope.tiedToContentOnScreen()) {
                screen.holdApprovalUntilFileOpens();
            }

            var frame = new BorderPane(aiming.editorRoot(), barPanel, null, null, null);
            var framed = overlay.framing(frame);
            setSceneFocused(framed, title("Dopasowanie", inputFile.getFileName().toString()),
                    ScreenOnShow.ofProject(project.id()));
            shown = true;
            // Registered after setSceneFocused, whose applyScene calls replaced() first, so this
            // exit is not taken as replaced by its own scene.
            aimingScreenExits.shown(exit);
            aiming.controller().wireStatusBar(shell().lastDocumentStatusBar());
            aiming.controller().wireStatusBarProgress();
        } catch (IOException e) {
            leaveUnlessShown(shown, onLeave);
            throw new UncheckedIOException("Failed to open " + inputFile.getFileName() + " for aiming", e);
        } catch (RuntimeException e) {
            leaveUnlessShown(shown, onLeave);
            throw e;
        }
    }

    /** Runs {@code onLeave} when the screen never got shown. */
    private static void leaveUnlessShown(boolean shown, Runnable onLeave) {
        if (!shown) onLeave.run();
    }

    /** The first renderable file of the project's {@code input/}, by name. */
    private Optional<Path> firstInputFile(ProjectEntity project) {
        return inputFiles(project).stream().findFirst();
    }

    /** The renderable files of {@code input/}, sorted by name. */
    private List<Path> inputFiles(ProjectEntity project) {
        // Names are sorted by plain String order, so upper case comes first: "B.pdf" sorts before
        // "a.pdf".
        return listedInputFiles(project).stream()
                .filter(path -> DocumentTypes.isBinaryFile(path.toFile()))
                .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                .toList();
    }

    /** Whether {@code input/} holds any file at all, renderable or not. */
    private boolean hasAnyInputFile(ProjectEntity project) {
        return !listedInputFiles(project).isEmpty();
    }

    /** The files of {@code input/}; an unreadable directory reads as empty. */
    private List<Path> listedInputFiles(ProjectEntity project) {
        // Only UncheckedIOException reads as empty; any other failure propagates.
        try {
            return storageService.listInputFiles(project);
        } catch (java.io.UncheckedIOException e) {
            log.warn("Could not list input/ of project {}.", project.id(), e);
            return List.of();
        }
    }

    /** Opens the mask-sheet catalogue screen. */
    private void openMaskSheetsScreen() {
        try {
            var loader = new FXMLLoader(getClass().getResource("/fxml/mask_sheet_list_view.fxml"));
            var controller = new MaskSheetListController(
                    maskSheetHandoff.catalogue(),
                    maskSheetHandoff::renameSheet,
                    maskSheetHandoff::deleteSheet,
                    maskSheetHandoff.entitlements(),
                    this::inputFilesByProject,
                    this::projectsUsingSheet,
                    drawing -> runGuarded("Nakładka", () -> openDocumentForSheet(drawing)),
                    maskSheetHandoff::sheetsSetAside,
                    maskSheetHandoff::sheetsChangedOutside,
                    maskSheetHandoff::sheetChangedOutside);
            loader.setControllerFactory(type -> controller);
            Pane root = loader.load();
            // The project name stays in the sidebar header, so the user can still go back to that
            // project.
            String name = currentProject != null ? currentProject.name() : null;
            setScene(root, title("Nakładki"), SidebarController.Section.MASK_SHEETS, name,
                    ScreenOnShow.NO_PROJECT);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load the mask sheet list view", e);
        }
    }

    /** Opens the application settings screen. */
    private void openGlobalConfigScreen() {
        try {
            var loader = new FXMLLoader(getClass().getResource("/fxml/global_config_view.fxml"));
            var controller = new GlobalConfigController(
                    projects().getSchedulerConfig(), this::persistGlobalConfig, this::showProjectList);
            loader.setControllerFactory(type -> controller);
            Pane root = loader.load();
            setScene(root, title("Ustawienia"), SidebarController.Section.CONFIG, null, ScreenOnShow.NO_PROJECT);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load the global config view", e);
        }
    }

    /** Opens the help screen. */
    private void showHelpScreen() {
        try {
            var loader = new FXMLLoader(getClass().getResource("/fxml/help_view.fxml"));
            Parent root = loader.load();
            String name = currentProject != null ? currentProject.name() : null;
            setScene(root, title("Pomoc"), SidebarController.Section.HELP, name, ScreenOnShow.NO_PROJECT);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load the help view", e);
        }
    }

    private boolean persistGlobalConfig() {
        return projects().persistGlobalConfig();
    }

    /** Resolves a visual row back to its project entity, logging when missing. */
    private ProjectEntity resolveProject(ProjectRow row) {
        if (row == null) return null;
        // A null row resolves to null without a log entry.
        var project = projectsById.get(row.getKey());
        if (project == null) {
            log.warn("No project entity for row {} ({}).", row.getName(), row.getKey());
        }
        return project;
    }

    /** Creates a new project with the given name and review rule. */
    private void createProject(String name, ReviewRule reviewRule) {
        createProject(name, ProjectConfig.newProject().withReviewRule(reviewRule));
    }

    /**
     * Offers a card to name a new project that takes {@code sourceDraft} as its config,
     * with a suggested name derived from the source project.
     */
    private void cloneProject(ProjectEntity source, ProjectConfig sourceDraft) {
        String suggested = LengthLimit.PROJECT_NAME.fitWithSuffix(
                source.name(), " — kopia");
        var overlay = shell().overlay();
        overlay.show(NewProjectCardController.load(
                "Nowy projekt z tymi ustawieniami", suggested,
                (field, problem) ->
                        attemptClone(field, problem, overlay, sourceDraft),
                overlay::hide));
    }

    /**
     * Checks the typed name — not empty and not taken, ignoring case — and creates the
     * project from the draft.
     */
    private void attemptClone(TextField field,
                              CardProblem problem,
                              ModalOverlay overlay,
                              ProjectConfig sourceDraft) {
        // A null text counts as empty; surrounding spaces are not part of the name.
        var typed = field.getText() == null ? "" : field.getText().trim();
        if (typed.isEmpty()) {
            problem.show("Podaj nazwę projektu.");
            field.requestFocus();
            return;
        }
        // The check runs against the cache and ignores case; createProject checks again against
        // the registry read fresh from disk.
        boolean taken = projectsById.values().stream()
                .anyMatch(project -> project.name().equalsIgnoreCase(typed));
        if (taken) {
            problem.show("Projekt o nazwie „" + typed + "” już istnieje.");
            field.requestFocus();
            return;
        }
        overlay.hide();
        runGuarded("Tworzenie projektu", () -> createProject(typed, sourceDraft));
    }

    /**
     * Creates the project's folders and config, appends it to the registry and opens its
     * configuration screen.
     */
    private void createProject(String name, ProjectConfig draft) {
        var existing = projectRepository.loadProjects();
        projectRepository.checkNameUnique(existing, name, null);

        // A random id names the project's folder, so two projects with the same name never share
        // one.
        String id = UUID.randomUUID().toString();
        var projectDir = appDataRoot.resolve("projects").resolve(id);
        var project = new ProjectEntity(
                id,
                name,
                projectDir.resolve("documents"),
                projectDir,
                draft,
                Instant.now());

        // Folders and config are written before the registry append, so a failure here leaves no
        // registered project without its files.
        storageService.prepare(project);
        projectRepository.saveConfig(project, project.config());

        projectRepository.updateProjects(projects -> appended(projects, project));
        log.info("Created project {} ({}) at {}.", name, id, project.documentsPath());
        projects().getBatchLogger().logEvent(project, BatchLogger.Event.PROJECT_CREATED, "id=" + id);
        // Cached before the configuration screen opens, so its callbacks resolve the new project.
        projectsById.put(project.id(), project);
        openProjectConfigScreen(project);
    }

    private static List<ProjectEntity> appended(List<ProjectEntity> projects, ProjectEntity project) {
        var updated = new ArrayList<>(projects);
        updated.add(project);
        return updated;
    }

    // ── Offline editor loader ─────────────────────────────────────────────────

    /**
     * Loads the editor screen, installs the toolbar and puts the scene on the stage. With
     * a {@code bus} project the editor also keeps history in it; with null it is the plain
     * editor.
     */
    private void showEditor(ProjectEntity bus) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/editor_view.fxml"));
        Parent root = loader.load();
        EditorController editor = loader.getController();
        editor.getViewModel().setEdition(edition);
        editor.getViewModel().setSupportedFormats(inputFormatPolicy.getFilter());
        editor.getViewModel().setEntitlements(entitlements);
        editor.installToolbar();
        // Set before history is wired, so closeDecision can already ask this editor.
        editorScreen = editor;

        ModalOverlay overlay = new ModalOverlay();
        // With a null bus, the editor is the plain one: no archiving and no shutdown wipe.
        if (bus != null) {
            addHistory(editor, bus, overlay);
        }
        maskSheetHandoff.wireBar(editor, overlay,
                editor::showApplyMaskSheetButton, editor::showCorrectPlacementButton);
        editor.wireExportOverlay(overlay);
        // The overlay is stacked over the editor, so cards cover the whole editor area.
        StackPane layered = new StackPane(root, overlay);
        maskSheetHandoff.mountedOn(MaskSheetHost.outsideAProject(
                (subjects, onApproved, onLeave) -> openMaskSheetFitScreen(
                        editor,
                        editor.barSlot(),
                        new MaskSheetFitScreenController.FitTarget(subjects, overlay),
                        "Zastosuj",
                        onApproved,
                        onLeave)));

        // The app name comes first; the listener then follows the document's title.
        setSceneFocused(layered, appName, ScreenOnShow.NO_PROJECT);
        editor.getViewModel().titleProperty().addListener((obs, oldTitle, newTitle) ->
                stage.setTitle(plainEditorTitle(editor)));
        editor.wireStatusBar(shell().lastDocumentStatusBar());
        editor.wireStatusBarProgress();
    }

    /** {@code true} when the open document has drawn rectangles. */
    private static boolean somethingDrawn(EditorController editor) {
        return !editor.getSession().getEntity().drawnBoxes().isEmpty();
    }

    /**
     * Opens the fit screen over the drawn rectangles; on approval the adjusted shapes are
     * baked and applied as one command.
     */
    private void adjustDrawnRectangles(EditorController editor, MaskSheetDrawScreenController drawing) {
        if (!somethingDrawn(editor)) {
            log.info("Refused \"Dopasuj\" on the drawing screen: nothing is drawn yet.");
            editor.refuse("Nie ma czego dopasować — nie narysowano żadnego prostokąta.",
                    new Notice("Nie dopasowano",
                            "Najpierw narysuj prostokąty, które chcesz dopasować."));
            return;
        }
        editor.getSession().prepareAdjust();
        var document = editor.getSession().getEntity();
        var annotated = maskSheetGroupAdjustment.drawnRectangles(document, editor.getMaskSheetDraft());
        // The drawn boxes are hidden while their adjusted copy is on screen.
        editor.hideWhileAdjusting(java.util.Set.copyOf(annotated.annotations()));
        openMaskSheetFitScreen(editor, drawing.barSlot(),
                new MaskSheetFitScreenController.FitTarget(
                        List.of(new AimSubject.Sheet(annotated.sheet(), null, false)), drawing.overlay()),
                "Zastosuj",
                approved -> {
                    editor.hideWhileAdjusting(null);
                    var inspected = maskSheetGroupAdjustment.bake(
                            approved.of(AimKind.SHEET).orElseThrow(), annotated, document, editor.getMaskSheetDraft());
                    // The note on rectangles that were not laid is shown only when the command was
                    // performed.
                    if (editor.perform(inspected.command())) {
                        inspected.notLaid().ifPresent(editor::showMessage);
                    }
                },
                () -> editor.hideWhileAdjusting(null));
    }

    /**
     * Installs the fit bar in {@code slot} over the document already in the editor; the bar
     * is removed again when the fit is approved or left.
     *
     * @param approveLabel the bar's approve-button label
     */
    private void openMaskSheetFitScreen(EditorController editor,
                                        BarSlot slot,
                                        MaskSheetFitScreenController.FitTarget target,
                                        String approveLabel,
                                        Consumer<ApprovedAims> onApproved,
                                        Runnable onLeave) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/mask_sheet_fit_bar.fxml"));
            HBox barPanel = loader.load();
            MaskSheetFitBarController bar = loader.getController();
            // uninstall runs on approval, on leaving, and when start fails, so the bar never
            // lingers in the slot.
            Runnable uninstall = slot.installBar(barPanel);
            MaskSheetFitScreenController screen = new MaskSheetFitScreenController(editor, target, approved -> {
                uninstall.run();
                onApproved.accept(approved);
            }, () -> {
                uninstall.run();
                onLeave.run();
            });
            try {
                screen.start(bar, approveLabel);
            } catch (RuntimeException e) {
                screen.dispose();
                uninstall.run();
                throw e;
            }
            // Reached only after start succeeds.
            stage.setMaximized(true);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load the mask sheet aiming bar", e);
        }
    }

    /**
     * Wires archive and history into the editor: saved work is appended to the bus
     * project's archive, history I/O runs on a single daemon worker, and the plaintext copy
     * of a reopened document is wiped on shutdown.
     */
    private void addHistory(EditorController editor,
                            ProjectEntity bus,
                            ModalOverlay overlay) {
        var holder = new DefaultProjectHolder(bus, projectRepository::saveConfig);
        // One tracker shared by everything that asks whether history lost the open document.
        var tracker = new OpenDocumentHistoryTracker();
        historyTracker = tracker;
        var feedback = new EditorHistoryFeedback(editor, stage);
        var pendingReopen = new PendingReopen();
        // History I/O stays off the fx thread; results come back through Platform::runLater.
        var executor = Executors.newSingleThreadExecutor(runnable -> {
            var thread = new Thread(runnable, "history-worker");
            thread.setDaemon(true);
            return thread;
        });
        var operations = new HistoryOperations(archiveService, holder::current, executor,
                Platform::runLater, feedback, tracker, pendingReopen);
        var history = new ArchiveHandoff(
                archiveService, sessionService, storageService, stage, holder::current, overlay, tracker,
                feedback.busyProperty(), operations, pendingReopen);
        editor.setDocumentArchiver(operations);
        editor.setHistorySettings(new StandardHistorySettings(
                archiveService, holder, operations, feedback.busyProperty()));
        // This hook releases the document before wiping it; the storage hook from the constructor
        // runs separately, in no set order relative to this one.
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> releaseThenWipe(editor, history), "archive-temp-wipe"));
        history.wireHistoryAction(editor);
        editor.showSaveWorkButton();
    }

    /**
     * Releases the open document first, then wipes its plaintext copy; each step's failure
     * is logged and does not stop the other.
     */
    private static void releaseThenWipe(EditorController editor, ArchiveHandoff history) {
        try {
            editor.cancelPendingLoad();
            editor.getSession().close();
        } catch (Exception e) {
            log.warn("Could not release the reopened document before wiping its plaintext copy; the wipe may leave the file behind for the next start to sweep.", e);
        }
        try {
            history.dispose();
        } catch (Exception e) {
            log.error("Could not wipe the plaintext copy of a reopened document.", e);
        }
    }

    /**
     * Puts {@code content} inside the sidebar shell, with {@code section} highlighted and
     * {@code projectName} in the header, on the stage.
     *
     * @param content     the already-loaded screen content
     * @param title       the window title
     * @param section     the sidebar section this screen belongs to
     * @param projectName the project shown in the sidebar header, or null
     * @param screen      which screen is now on show — see {@link ScreenOnShow}
     */
    private void setScene(Parent content, String title,
                          SidebarController.Section section, String projectName, ScreenOnShow screen) {
        applyScene(shell().wrap(content, section, projectName), title, screen);
    }

    /** Puts {@code content} on the stage without the sidebar, maximized. */
    private void setSceneFocused(Parent content, String title, ScreenOnShow screen) {
        applyScene(shell().wrapFocused(content), title, screen);
        stage.setMaximized(true);
    }

    private String title(String screen) {
        return appName + " — " + screen;
    }

    private String title(String screen, String documentName) {
        return title(screen) + ": " + documentName;
    }

    private void applyScene(Parent root, String title, ScreenOnShow screen) {
        // Any aiming screen on show is told it was replaced before the new screen is recorded.
        aimingScreenExits.replaced();
        screenOnShow = screen;
        // Read from the shell after wrap, so the sidebar always matches the screen being shown.
        currentSidebar = shell().lastSidebar();
        Scene scene = stage.getScene();
        if (scene == null) {
            scene = new Scene(root);
            scene.setFill(Color.WHITE);
            scene.getStylesheets().add(AppTheme.STYLESHEET);
            stage.setScene(scene);
        } else {
            scene.setRoot(root);
        }
        stage.setTitle(title);
        // The icon is added once; later scenes keep it.
        if (stage.getIcons().isEmpty()) {
            stage.getIcons().add(AppTheme.windowIcon(capabilities));
        }
        if (!stage.isShowing()) {
            // On first display: size, minimum size and position are set before showing,
            // bounded by the screen's visual area, then the window is maximized.
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();

            // Example: on a 1024×768 visual area, the minimum and starting size become 1024×768
            // instead of 1280×800.
            double width = Math.min(MIN_WINDOW_WIDTH, screenBounds.getWidth());
            double height = Math.min(MIN_WINDOW_HEIGHT, screenBounds.getHeight());
            stage.setMinWidth(width);
            stage.setMinHeight(height);
            stage.setWidth(width);
            stage.setHeight(height);
            stage.centerOnScreen();

            stage.setMaximized(true);

            stage.show();
        }
    }

    /**
     * The sidebar shell, built once. A run without the project layer gets a stopped engine,
     * controls that do nothing and a status bridge without templates.
     */
    private AppShell shell() {
        // Built lazily on the first call and then kept for the rest of the run.
        if (appShell == null) {
            Supplier<SchedulerPhase> phaseOf;
            SidebarController.EngineControls engineControl;
            SchedulerStatusBridge status;
            // Without the project layer, the engine always reads as stopped and its controls do
            // nothing.
            if (projectServices == null) {
                phaseOf = () -> SchedulerPhase.STOPPED;
                engineControl = new SidebarController.EngineControls(() -> {}, () -> {});
                status = new SchedulerStatusBridge(
                        projectRepository, storageService, project -> Optional.empty(),
                        new MaskSheetLicence(() -> entitlements));
            } else {
                phaseOf = () -> SchedulerStatusBridge.phaseOf(projects().getScheduler().getState());
                engineControl = new SidebarController.EngineControls(this::startScheduler, this::stopScheduler);
                status = projects().getStatusBridge();
            }
            appShell = new AppShell(
                    new SidebarController.NavigationRoutes(
                            () -> navigateFromRail("Projekty", this::showProjectList),
                            () -> navigateFromRail("Pliki", this::navigateToFiles),
                            () -> navigateFromRail("Konfiguracja projektu", this::navigateToProjectConfig),
                            maskSheetHandoff.mayUse()
                                    ? (() -> navigateFromRail("Nakładki", this::openMaskSheetsScreen))
                                    : null,
                            () -> navigateFromRail("Ustawienia aplikacji", this::openGlobalConfigScreen),
                            () -> navigateFromRail("Pomoc", this::showHelpScreen)),
                    phaseOf, engineControl, status, projectServices != null);
        }
        return appShell;
    }

    /**
     * The answer to closing the window: the plain editor's unsaved or archiving work, or
     * the scheduler's phase and an open review's unsaved work; a file being written adds
     * pending work to either.
     */
    public WorkState closeDecision() {
        WorkState state;
        if (projectServices == null) {
            boolean documentDirty = editorScreen != null && editorScreen.isDirty();
            boolean historyLost = openDocumentLeftHistory();
            boolean archiving = editorScreen != null && editorScreen.isArchiving();
            state = WorkState.forDocument(documentDirty, historyLost, archiving);
        } else {
            SchedulerPhase phase = SchedulerStatusBridge.phaseOf(projects().getScheduler().getState());
            state = WorkState.forPhase(
                    phase, hasUnsavedReview(),
                    activeReviewScreen == null ? RunningReviewSave.NONE : activeReviewScreen.runningSave());
        }
        // A file still being written adds pending work to either answer.
        return editorWritesAFile() ? WorkState.withWork(state, PendingWork.SAVING_FILE) : state;
    }

    /**
     * What the exit waits for: the active review screen's wait, preceded by the editor's
     * file write when one is in flight.
     */
    public ExitWait exitWait() {
        var screenWait = activeReviewScreen == null ? ExitWait.NONE : activeReviewScreen.exitWait();
        if (!editorWritesAFile()) {
            return screenWait;
        }
        // Captured now, so the wait does not depend on the field later.
        var writing = editorScreen;
        return () -> {
            writing.awaitFileWritten();
            screenWait.await();
        };
    }

    private boolean editorWritesAFile() {
        return editorScreen != null && editorScreen.isWritingFile();
    }

    /** Whether the open document's history has left the disk, read from the tracker. */
    private boolean openDocumentLeftHistory() {
        return historyTracker != null && editorScreen != null
                && historyTracker.leftHistory(editorScreen.getSession().getFile());
    }

    /** {@code true} when a review screen is on show with unsaved work. */
    private boolean hasUnsavedReview() {
       return activeReviewScreen != null && activeReviewScreen.session().controller().isDirty();
    }

    /**
     * A sidebar button asks for navigation: unsaved review work is confirmed first, a clean
     * screen is left at once.
     */
    private void navigateFromRail(String title, Runnable target) {
        // Unsaved review work is confirmed first, and navigation goes on only on confirmation.
        if (hasUnsavedReview()) {
            activeReviewScreen.confirmDiscard(() -> proceedNavigation(title, target));
            return;
        }
        proceedNavigation(title, target);
    }

    /** Discards the review and the preview on show, then goes to the target. */
    private void proceedNavigation(String title, Runnable target) {
        // The review and preview are discarded inside runGuarded, so a failed discard is reported
        // and the target is not run.
        runGuarded(title, () -> {
            discardActiveReview();
            discardActivePreview();
            target.run();
        });
    }
    
    private void navigateToFiles() {
        if (currentProject != null) {
            showProjectView(currentProject);
        }
    }

    private void navigateToProjectConfig() {
        if (currentProject != null) {
            openProjectConfigScreen(currentProject);
        }
    }

    // ── Error reporting ───────────────────────────────────────────────────────

    /**
     * Logs exceptions uncaught on the FX application thread and tells the user with a
     * system message.
     */
    private void installUncaughtHandler() {
        String advice = capabilities.projectListGranted()
                ? "Wystąpił nieoczekiwany błąd. Spróbuj ponownie albo wróć do listy projektów."
                : "Wystąpił nieoczekiwany błąd. Spróbuj ponownie.";
        // The handler covers only the thread that called start.
        Thread.currentThread().setUncaughtExceptionHandler((thread, t) -> {
            log.error("Unexpected error on the FX thread.", t);
            // Deferred, so the message is not shown from inside the failing stack.
            Platform.runLater(() -> showSystemMessage("Nieoczekiwany błąd", advice));
        });
    }

    private static void runInBackground(Task<?> task, String threadName) {
        Thread thread = new Thread(task, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs an action, reporting any failure to the user. */
    private void runGuarded(String title, Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            reportFailure(title, e);
        }
    }

    /** Logs a failed action and tells the user. */
    private void reportFailure(String title, Throwable cause) {
        log.error("{} failed.", title, cause);
        // A cause without a message shows "null" in the text.
        showSystemMessage(ERROR_TITLE, title + " — nie powiodło się: " + cause.getMessage());
    }

    /**
     * A system message in the {@link SystemMessageWindow} style — standalone when no scene
     * exists yet. A failure to show it is logged and swallowed.
     */
    private void showSystemMessage(String title, String message) {
        try {
            // Before the first scene exists, there is no owner window, so a standalone window is
            // used.
            if (stage.getScene() == null) {
                SystemMessageWindow.standalone(AppTheme.STYLESHEET, AppTheme.windowIcon(capabilities), ERROR_TITLE, title, message);
                return;
            }
            SystemMessageWindow.ownedBy(stage, ERROR_TITLE, title, message);
        } catch (Throwable t) {
            log.error("Could not show the system message \"{}\" itself.", title, t);
        }
    }

    /** An informative notice card on the shell's overlay. */
    private void showInfo(String title, String message) {
        ModalOverlay overlay = shell().overlay();
        overlay.show(NoticeCardController.load(title, message, overlay::hide));
    }

}
