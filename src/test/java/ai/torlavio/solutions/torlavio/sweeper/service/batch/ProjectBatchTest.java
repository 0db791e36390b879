/*
 * Drives a project's lifecycle through ProjectServices, built from real storage, registry, archive
 * and mask sheet components under a temporary root. Projects are created and registered, files are
 * imported into the input queue and processed by the batch service, which moves them between the
 * input, review, error and output folders, and they are returned to the queue. Services are
 * rebuilt before each test, and one test rebuilds them again mid-test to act like a restart, since
 * all lasting state sits on disk under root and in a per-test preferences node. A ProjectStorage
 * subclass records what each in-flight marker names just before it is closed, for comparison with
 * the file actually exported.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.app.project.ProjectServices;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.AlwaysReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.MaskSheetAutomation;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.NeverReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.profile.ProfileFilter;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.HistoryIds;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.DeliveredSheetLoader;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.JsonMappers;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetBuilder;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetCatalog;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetRepository;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSeal;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSecretProvider;
import ai.torlavio.solutions.torlavio.sweeper.service.project.InputFileStamp;
import ai.torlavio.solutions.torlavio.sweeper.service.project.NewerVersionGuard;
import ai.torlavio.solutions.torlavio.sweeper.service.project.NioFileVault;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileArchiver;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectOperationOutcome;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionSerializer;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.LicenseController;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project as Workspace creates it, a file imported and taken by one batch run, returned from
 * review and the project deleted; what a run leaves for crash recovery and the batch log — through
 * ProjectServices as Workspace builds it. Begins behind the licence check: the edition and
 * entitlements are handed in.
 */
class ProjectBatchTest {

    /**
     * These tokens include xlsx.use and pdf.use, matching the workbook and PDF inputs the tests
     * build and import.
     */
    private static final String GRANTS = "project-list.use,history.use,xlsx.use,pdf.use";

    @TempDir
    Path root;

    /**
     * A random node name keeps each test instance apart in the shared user preferences tree.
     * removeNode after each test deletes the node again.
     */
    private final Preferences prefs = Preferences.userRoot().node("sweeper-test-" + UUID.randomUUID());

    @AfterEach
    void removeNode() throws Exception {
        prefs.removeNode();
    }

    private ProjectStorage storage;
    private ProjectRegistry registry;
    private MaskSheetRepository sheets;
    private ProjectServices services;
    /** The stamp of the export each marker named when its run closed it, by the name it gave. */
    private final Map<String, String> markedExports = new HashMap<>();

    @BeforeEach
    void buildServices() {
        // The engine starts as the program starts it once the licence is accepted.
        var startup = new LicenseController(new LicenseService());
        startup.initializeTest();
        startup.shutdown();
        var keyProvider = new FileSecretProvider(root.resolve("key.secret"));
        var encryptedFiles = new EncryptedFiles(keyProvider);
        var fileStore = new EncryptedFileStore(encryptedFiles);
        // The anonymous subclass reads the marker at the last moment it still exists. The stamp
        // falls back to an empty string when the marker gives a name but no stamp.
        storage = new ProjectStorage(fileStore, encryptedFiles) {
            @Override
            public void closeInFlightMarker(ProjectEntity project, String fileName) {
                // What a start after a kill here would find on the marker.
                exportNameMarker(project, fileName).ifPresent(name -> markedExports.put(name,
                        exportStampMarker(project, fileName).orElse("")));
                // The lookups above must run before this call, because it closes the marker they
                // read.
                super.closeInFlightMarker(project, fileName);
            }
        };
        var mapper = JsonMappers.createMapper();
        var seal = new FileSeal(keyProvider);
        // The registry and the sheet repository both write under root with the same JSON mapper
        // and seal. The sheet test later relies on sheets being kept as root/masksheets/<id>.json.
        registry = new ProjectRegistry(root, new NioFileVault(), mapper, seal);
        var sessions = new ReviewSessionMapper();
        var archive = new DocumentArchiveService(fileStore, new ObjectMapper(), sessions,
                new ReviewSessionSerializer(new ObjectMapper()), new BatchLogger(), encryptedFiles::secureDelete,
                new HistoryIds(keyProvider));
        sheets = new MaskSheetRepository(root, new NioFileVault(), mapper, seal);
        // The edition is fixed at STANDARD and the extension filter comes from GRANTS, so the
        // services get their licence outcome handed in rather than checking it themselves.
        services = new ProjectServices(root, registry, storage, archive, sessions, fileStore, encryptedFiles,
                new ProfileFilter(ExtensionSet.fromEntitlements(Entitlements.parse(GRANTS))), Edition.STANDARD,
                new LicenseService(), prefs,
                new MaskSheetCatalog(new DeliveredSheetLoader(root.resolve("delivered"), mapper), sheets),
                new NewerVersionGuard(new NioFileVault(), fileStore, new ObjectMapper()));
    }

    @Test
    void importedFileGoesThroughOneRunAndBackFromReview() throws Exception {
        // AlwaysReviewRule makes the run stop at review instead of finishing.
        var project = newProject(ProjectConfig.defaults().withReviewRule(new AlwaysReviewRule()));
        Path input = importFile(workbook("umowy.xlsx"), project);

        // process handles the one imported file and returns its job row once the run has ended.
        BatchJobEntity job = services.getBatchService().process(project, input);

        // The input folder is empty afterwards because the run takes the file out of the queue.
        assertTrue(storage.listInputFiles(project).isEmpty());
        // workbook() writes two filled cells, so the run must report at least two hits.
        assertTrue(job.getHitCount() >= 2);
        // The project's rule sends every file to review.
        assertEquals(BatchState.AWAITING_REVIEW, job.getState());
        assertEquals(1, storage.listReviewFiles(project).size());
        // The file index holds a single record for the imported file, and returnToQueue needs it
        // alongside the job.
        var record = services.getFileIndex().readIndex(project).getFirst();
        // Returning moves the file from review back to input, which the next two checks confirm.
        var returned = services.getQueueReturnService().returnToQueue(project, job, record);
        assertInstanceOf(ProjectOperationOutcome.Success.class, returned);
        assertTrue(storage.listReviewFiles(project).isEmpty());
        assertEquals(1, storage.listInputFiles(project).size());

        // Deletion is by id, and it must also remove the project from the registry's list.
        assertInstanceOf(ProjectOperationOutcome.Success.class, services.getDeletionService().delete(project.id()));
        assertTrue(registry.loadProjects().isEmpty());
    }

    @Test
    void errorFileReturnsToTheQueueAfterARestart() throws Exception {
        var project = newProject(ProjectConfig.defaults());
        // This is plain text under an .xlsx name, so the workbook cannot be read and the run ends
        // in ERROR.
        Path damaged = Files.writeString(root.resolve("umowy.xlsx"), "to nie jest arkusz");
        BatchJobEntity failed = services.getBatchService().process(project, importFile(damaged, project));
        assertEquals(BatchState.ERROR, failed.getState());

        // The workspace starts again: nothing has been imported in this run.
        buildServices();
        String name = storage.listErrorFiles(project).getFirst().getFileName().toString();
        // No job from the earlier run survives the rebuild, so a row is rebuilt from the error
        // file's name with state ERROR.
        var row = BatchJobEntity.builder().fileId(name).fileName(name).state(BatchState.ERROR).build();
        var returned = services.getQueueReturnService().returnToQueue(project, row,
                services.getFileIndex().readIndex(project).getFirst());

        // Success here means the file moved from the error folder back to input.
        assertInstanceOf(ProjectOperationOutcome.Success.class, returned);
        assertEquals(1, storage.listInputFiles(project).size());
    }

    @Test
    void markerOfAPassedFileNamesItsOutputAsPublished() throws Exception {
        // NeverReviewRule lets the file pass straight to output, so the job ends DONE.
        var project = newProject(ProjectConfig.defaults().withReviewRule(new NeverReviewRule()));

        BatchJobEntity job = services.getBatchService().process(project, importFile(workbook("umowy.xlsx"), project));

        assertEquals(BatchState.DONE, job.getState());
        // The export is found by listing the output folder, and its file name is the key into
        // markedExports.
        Path output = storage.listOutputFiles(project).getFirst();
        // Crash recovery finds an export by the name and stamp its marker gives.
        assertTrue(InputFileStamp.isSameFile(markedExports.get(output.getFileName().toString()),
                InputFileStamp.stampOf(output)), "marker names " + markedExports.keySet());
    }

    @Test
    void batchLogFlagsOnlyASheetChangedOutside() throws Exception {
        DocumentEntity drawnOn = new DocumentEntity();
        drawnOn.addCanvas(new PageCanvas(0, 1000, 1400));
        drawnOn.addBox(new BoxAnnotation(BoxAnnotation.DRAWN_LABEL, 0, new BoxBounds(100, 210, 300, 70), BoxOrigin.MANUAL));
        // The single drawn page becomes a mask sheet named Umowa, and the remaining builder inputs
        // are passed as null.
        var sheet = new MaskSheetBuilder().build(drawnOn, "Umowa", null, null, null, null, null);
        sheets.save(sheet);
        var project = newProject(ProjectConfig.defaults().withReviewRule(new AlwaysReviewRule())
                .withAutomation(new MaskSheetAutomation(sheet.id(), null, null, null, false, null)));
        // The log path derives from the project, so both runs are read back from one file.
        Path log = BatchLogger.batchLogPath(project);

        services.getBatchService().process(project, importFile(pdf("a.pdf"), project));
        // A sheet left unchanged must not be flagged. The whole log serves as the failure message.
        assertFalse(Files.readString(log).contains("sheet_changed_outside"), Files.readString(log));

        Path sheetFile = root.resolve("masksheets").resolve(sheet.id() + ".json");
        // Editing the JSON file directly, bypassing the repository, changes the sheet on disk
        // without going through save.
        Files.writeString(sheetFile, Files.readString(sheetFile).replace("Umowa", "Umowa B"));
        services.getBatchService().process(project, importFile(pdf("b.pdf"), project));
        // The flag must appear on the line for b.pdf; the line for a.pdf was already checked as
        // unflagged before the edit.
        assertTrue(Files.readAllLines(log).stream().anyMatch(line -> line.contains("file=b.pdf")
                && line.contains("sheet_changed_outside=true")), Files.readString(log));
    }

    /** A project as Workspace creates it. */
    private ProjectEntity newProject(ProjectConfig config) {
        String id = UUID.randomUUID().toString();
        Path projectDir = root.resolve("projects").resolve(id);
        var project = new ProjectEntity(id, "Umowy", projectDir.resolve("documents"), projectDir, config, Instant.now());
        // Folders are prepared and the config saved before the project joins the registry list,
        // the same order a real creation follows.
        storage.prepare(project);
        registry.saveConfig(project, project.config());
        // A new list is built from the current one, so the list handed to the updater is not
        // changed.
        registry.updateProjects(projects -> {
            var all = new ArrayList<>(projects);
            all.add(project);
            return all;
        });
        return project;
    }

    private Path importFile(Path source, ProjectEntity project) {
        // The import goes through ProjectFileArchiver, so the file is placed in the input queue
        // and recorded in the file index. The path returned is where the archiver put it.
        return new ProjectFileArchiver(storage, services.getFileIndex(), services.getBatchLogger(), project)
                .archive(source).path();
    }

    private Path workbook(String name) throws Exception {
        Path source = root.resolve(name);
        // Try-with-resources closes the stream first and the workbook last, after write has filled
        // the file.
        try (var workbook = new XSSFWorkbook(); var out = Files.newOutputStream(source)) {
            // There is one row, with cell 0 holding a name and cell 1 a digit string, stored as
            // text because setCellValue gets a String.
            var row = workbook.createSheet("Umowy").createRow(0);
            row.createCell(0).setCellValue("Jan Kowalski");
            row.createCell(1).setCellValue("44051401359");
            workbook.write(out);
        }
        return source;
    }

    private Path pdf(String name) throws Exception {
        Path source = root.resolve(name);
        // A single blank page is enough for the mask sheet run; it holds no text.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(source.toFile());
        }
        return source;
    }
}
