/*
 * Builds the projects screen's services once, from storage, the vault, the licence service and the
 * preferences, and wires them to each other. One lock registry, file index, batch logger, review
 * scan store and scan wait registry are shared, so the batch processor, the scheduler, the review
 * editor and the per-project operations all coordinate on the same instances. The scheduler, the
 * scan service and the batch processor report progress to one status bridge. Shutdown hooks stop
 * the scheduler and give queued file order writes a bounded time to finish.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.project;

import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetAimingLauncher;
import ai.torlavio.solutions.torlavio.sweeper.app.review.ReviewEditorLauncher;
import ai.torlavio.solutions.torlavio.sweeper.config.ProcessingSettings;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.InstallLocation;
import ai.torlavio.solutions.torlavio.sweeper.profile.ProfileFilter;
import ai.torlavio.solutions.torlavio.sweeper.scanning.ScannerManager;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizedFileExporter;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchProcessor;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchSizer;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.CrashRecovery;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ExportRecovery;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.GlobalProjectScheduler;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ReviewScanStore;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ScanVersionsProvider;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ScanWaitRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.rule.RuleEvaluator;
import ai.torlavio.solutions.torlavio.sweeper.service.engine.ServiceContainer;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetApplier;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetBatch;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetCatalog;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetLicence;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileHolds;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileReverter;
import ai.torlavio.solutions.torlavio.sweeper.service.project.NewerVersionGuard;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectActivator;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectCleanupService;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectDeleter;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileDeleter;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectListMover;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectLocks;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectReturnService;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ReviewDateResolver;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ReviewFileHandler;
import ai.torlavio.solutions.torlavio.sweeper.service.project.TimelineStore;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.HeadlessScanService;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionSerializer;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.OcrThreadPreferences;
import ai.torlavio.solutions.torlavio.sweeper.service.template.DocumentTemplateApplier;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplateLoader;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplateOffers;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWaitChecker;
import ai.torlavio.solutions.torlavio.sweeper.util.DaemonExecutors;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.prefs.Preferences;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * The service stack of the projects screen: the lock registry, the background
 * scheduler with its status signals, the installed templates, the headless
 * scan service, the editor launch, and the project-scoped operations.
 * </p>
 */
@Slf4j
public class ProjectServices {

    /** The template collection delivered with the installation. */
    private static final String DELIVERED_TEMPLATES = "config/templates";

    /** How long shutting down the application will wait for pending file order writes. */
    private static final long FILE_ORDER_WRITE_WAIT_SECONDS = 10;

    @Getter
    private final ReviewEditorLauncher reviewLauncher;
    @Getter
    private final ProjectActivator activationService;
    @Getter
    private final BatchLogger batchLogger;
    @Getter
    private final ProjectListMover priorityService;
    @Getter
    private final ProjectDeleter deletionService;
    @Getter
    private final ProjectCleanupService cleanupService;
    @Getter
    private final ProjectFileDeleter fileDeletionService;
    @Getter
    private final ProjectReturnService queueReturnService;
    @Getter
    private final FileReverter fileRevertService;
    @Getter
    private final ProjectFileIndex fileIndex;
    @Getter
    private final TimelineStore timelineStore;
    @Getter
    private final ProcessingSettings schedulerConfig;
    @Getter
    private final GlobalProjectScheduler scheduler;
    @Getter
    private final SchedulerStatusBridge statusBridge;
    @Getter
    private final OcrThreadPreferences batchThreads;
    @Getter
    private final MaskSheetBatch maskSheetStep;
    @Getter
    private final BatchProcessor batchService;
    @Getter
    private final MaskSheetAimingLauncher aimingLauncher;
    @Getter
    private final TemplateLoader installedTemplates;
    @Getter
    private final TemplatesWaitChecker templatesGate;
    @Getter
    private final MaskSheetLicence maskSheetGate;
    @Getter
    private final ProjectLocks lockRegistry;
    @Getter
    private final ExportRecovery reviewExports;
    /**
     * Callers queue writes of a project's file order here; the shutdown hook awaitFileOrderWrites
     * waits on this same executor.
     */
    @Getter
    private final Executor fileOrderWrites = DaemonExecutors.create("file-order-write");

    @Getter
    private final FileHolds fileHolds = new FileHolds();

    public ProjectServices(Path appDataRoot, ProjectRegistry projectRepository,
                           ProjectStorage storageService, DocumentArchiveService archiveService,
                           ReviewSessionMapper sessionService, EncryptedFileStore piiVault, EncryptedFiles encryptionService,
                           ProfileFilter inputFormatPolicy, Edition edition, LicenseService licenseService,
                           Preferences prefs, MaskSheetCatalog maskSheetCatalog, NewerVersionGuard newerVersionCheck) {
        // The worker count read from the preferences seeds the scheduler config below, and
        // persistGlobalConfig writes it back through the same object.
        this.batchThreads = OcrThreadPreferences.ofFixedCap(prefs);
        // The container receives a method reference, so the filter is asked for each time it is
        // needed. The scan, document, anonymization and config services used below all come from
        // this one container.
        ServiceContainer container = new ServiceContainer(inputFormatPolicy::getFilter);
        HeadlessScanService service = container.getScanService();
        this.schedulerConfig = new ProcessingSettings();
        AnonymizedFileExporter exporter = new AnonymizedFileExporter(
                container.getDocumentService(), container.getAnonymizationService(), licenseService);
        // One registry of scan waits is shared by the batch processor, review launcher, review
        // file handler, cleanup and file deletion services, so a wait registered by one is seen by
        // the others.
        ScanWaitRegistry scanWaits = new ScanWaitRegistry();
        ReviewScanStore reviewScans = new ReviewScanStore(piiVault, sessionService, new ReviewSessionSerializer(new ObjectMapper()));
        schedulerConfig.setWorkerCount(batchThreads.getThreads());
        this.fileIndex = new ProjectFileIndex(piiVault, new ObjectMapper());
        // The archive service consults the file index through this callback to map archive ids,
        // which is why the index must exist before batch work begins.
        archiveService.setHolder(fileIndex::mapArchiveIds);
        this.timelineStore = new TimelineStore(piiVault, new ObjectMapper());
        this.batchLogger = new BatchLogger();
        this.maskSheetStep = new MaskSheetBatch(maskSheetCatalog, new MaskSheetApplier());
        // Unlike the container above, the launcher receives the filter's value at construction,
        // not a reference that is asked again.
        this.aimingLauncher = new MaskSheetAimingLauncher(storageService, edition, inputFormatPolicy.getFilter());
        // The templates delivered with the installation; the scanner loads their models.
        this.installedTemplates = TemplateLoader.load(
                InstallLocation.locate().resolve(DELIVERED_TEMPLATES),
                modelPaths -> ScannerManager.getScanner().loadTemplates(modelPaths));
        // The templates gate, the mask sheet gate and the template offers each get the same
        // entitlement loader as a method reference, so each asks the licence service itself when
        // it checks.
        this.templatesGate = new TemplatesWaitChecker(installedTemplates, licenseService::loadEntitlements);
        this.maskSheetGate = new MaskSheetLicence(licenseService::loadEntitlements);
        TemplateOffers templateOffers = new TemplateOffers(installedTemplates, licenseService::loadEntitlements);
        // The applier reads the templates through the loader's getter at the time it applies them
        // rather than holding a list of its own.
        DocumentTemplateApplier templateApplier = new DocumentTemplateApplier(installedTemplates::getTemplates);
        // The batch processor shares the exporter, store, index, logger and scheduler config with
        // the other services built here. The outer project registry's isChangedOutside check is
        // passed in as a method reference.
        BatchProcessor batchProcessor = new BatchProcessor(
                service, new RuleEvaluator(), exporter, storageService, scanWaits, reviewScans, fileIndex,
                batchLogger, maskSheetStep, schedulerConfig, archiveService, projectRepository::isChangedOutside,
                templateApplier, new ScanVersionsProvider(
                ai.torlavio.solutions.torlavio.sweeper.scanning.ScanVersionsProvider::currentVersions,
                project -> !templateOffers.templatesFor(project).isEmpty(),
                installedTemplates::getTemplates));
        this.batchService = batchProcessor;
        // This single lock registry is passed to every project operation, export recovery, crash
        // recovery and the scheduler, so that all of them lock against one another on the same
        // locks.
        ProjectLocks locks = new ProjectLocks();
        this.lockRegistry = locks;
        // Kept for callers through its getter; crashRecovery builds a separate ExportRecovery over
        // the same storage, index, store, logger and locks.
        this.reviewExports = reviewExports(storageService, fileIndex, reviewScans, batchLogger, locks);
        this.activationService = new ProjectActivator(container.getConfig(), templateOffers);
        this.queueReturnService = new ProjectReturnService(
                storageService, fileIndex, batchLogger, locks);
        // Built once and used both by the review editor launcher and, through crash recovery, by
        // the scheduler.
        ReviewFileHandler reviewFileHandler = new ReviewFileHandler(
                queueReturnService, storageService,
                fileIndex, reviewScans, scanWaits, batchLogger, locks,
                new ReviewDateResolver(timelineStore, ZoneId.systemDefault()));
        this.reviewLauncher = new ReviewEditorLauncher(storageService, exporter, scanWaits,
                reviewScans, sessionService, archiveService,
                locks, edition, inputFormatPolicy.getFilter(), fileIndex, reviewFileHandler,
                templateOffers, templateApplier);
        this.priorityService = new ProjectListMover(projectRepository);
        this.cleanupService = new ProjectCleanupService(projectRepository, encryptionService, locks, scanWaits);
        this.deletionService = new ProjectDeleter(projectRepository, locks, encryptionService);
        this.fileDeletionService = new ProjectFileDeleter(storageService, fileIndex, reviewScans, scanWaits, locks);
        this.fileRevertService = new FileReverter(storageService, fileIndex, archiveService,
                sessionService, reviewScans, locks, queueReturnService, batchLogger);
        // The scheduler needs the batch processor, activator, file holds, crash recovery and both
        // gates, so it is built after all of them.
        this.scheduler = new GlobalProjectScheduler(
                projectRepository, new BatchSizer(inputFormatPolicy, Files::size, batchLogger), locks,
                batchProcessor, activationService, fileIndex, fileHolds,
                crashRecovery(storageService, fileIndex, batchLogger, reviewScans, locks, reviewFileHandler), schedulerConfig, templatesGate,
                maskSheetGate, newerVersionCheck::isSavedByNewerVersion);
        // The bridge republishes the scheduler's, the scan's and the batch's progress as status signals.
        this.statusBridge = new SchedulerStatusBridge(
                projectRepository, storageService, templatesGate::waitFor, maskSheetGate);
        // Order matters: the bridge starts watching the gates' waits, then is registered as the
        // scheduler listener, the scan progress listener and the batch start listener.
        statusBridge.watchWaits();
        this.scheduler.setListener(statusBridge);
        service.setProgressListener(statusBridge.scanProgress());
        batchProcessor.setStartListener(statusBridge.saveProgress());
        // The JVM starts shutdown hooks concurrently and in no set order, so stopping the
        // scheduler and waiting for file order writes may overlap.
        Runtime.getRuntime().addShutdownHook(
                new Thread(scheduler::shutdown, "scheduler-stop"));
        Runtime.getRuntime().addShutdownHook(
                new Thread(this::awaitFileOrderWrites, "file-order-write-await"));
    }

    /**
     * The recovery after an interrupted run: pending review exports of a
     * project are recovered, then its review files are checked again.
     */
    static CrashRecovery crashRecovery(ProjectStorage storageService,
                                       ProjectFileIndex fileIndex, BatchLogger batchLogger,
                                       ReviewScanStore reviewScanStore,
                                       ProjectLocks lockRegistry,
                                       ReviewFileHandler reviewFileReturns) {
        // The recovery step needs the same shared instances the scheduler uses, so it is built
        // here from them rather than taken from a field.
        ExportRecovery exports = reviewExports(
                storageService, fileIndex, reviewScanStore, batchLogger, lockRegistry);
        // For each project handed over, pending review exports are recovered first and only then
        // are its review file scans checked again, so the recheck sees the recovered exports.
        return new CrashRecovery(storageService, fileIndex, batchLogger, project -> {
            exports.recoverProject(project);
            reviewFileReturns.recheckScans(project);
        });
    }

    /**
     * Shared by the constructor and crashRecovery so both build ExportRecovery from the same five
     * arguments in the same way.
     */
    private static ExportRecovery reviewExports(ProjectStorage storageService,
                                                ProjectFileIndex fileIndex, ReviewScanStore reviewScanStore,
                                                BatchLogger batchLogger, ProjectLocks lockRegistry) {
        return new ExportRecovery(
                storageService, fileIndex, reviewScanStore, batchLogger,
                lockRegistry);
    }

    /**
     * Gives file order writes already queued a bounded time to finish
     * before the application exits.
     */
    private void awaitFileOrderWrites() {
        try {
            // An empty task is queued behind the writes already submitted, and waiting on it for
            // at most ten seconds stands in for waiting on them.
            CompletableFuture.runAsync(() -> { }, fileOrderWrites)
                    .get(FILE_ORDER_WRITE_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the shutdown thread still reports being interrupted
            // after the wait is abandoned.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            // A timeout after ten seconds, or a failure of the queued marker task, only logs a
            // warning; shutdown goes on.
            log.warn("The order of a project's files may not have been written before the application closed.", e);
        }
    }

    /** Persists the configured worker count to the preferences. */
    public boolean persistGlobalConfig() {
        // Writes the scheduler config's current worker count through the preferences object and
        // returns whatever setThreads reports.
        return batchThreads.setThreads(schedulerConfig.getWorkerCount());
    }

}
