package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.app.project.ProjectServices;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.AlwaysReviewRule;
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
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetCatalog;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetRepository;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSeal;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSecretProvider;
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
import java.util.UUID;
import java.util.prefs.Preferences;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project as Workspace creates it, a file imported and taken by one batch run, returned from
 * review and the project deleted — through ProjectServices as Workspace builds it. Begins behind
 * the licence check: the edition and entitlements are handed in.
 */
class ProjectBatchTest {

    private static final String GRANTS = "project-list.use,history.use,xlsx.use,pdf.use";

    @TempDir
    Path root;

    private final Preferences prefs = Preferences.userRoot().node("sweeper-test-" + UUID.randomUUID());

    @AfterEach
    void removeNode() throws Exception {
        prefs.removeNode();
    }

    @Test
    void importedFileGoesThroughOneRunAndBackFromReview() throws Exception {
        // The engine starts as the program starts it once the licence is accepted.
        var startup = new LicenseController(new LicenseService());
        startup.initializeTest();
        startup.shutdown();
        var keyProvider = new FileSecretProvider(root.resolve("key.secret"));
        var encryptedFiles = new EncryptedFiles(keyProvider);
        var fileStore = new EncryptedFileStore(encryptedFiles);
        var storage = new ProjectStorage(fileStore, encryptedFiles);
        var mapper = JsonMappers.createMapper();
        var seal = new FileSeal(keyProvider);
        var registry = new ProjectRegistry(root, new NioFileVault(), mapper, seal);
        var sessions = new ReviewSessionMapper();
        var archive = new DocumentArchiveService(fileStore, new ObjectMapper(), sessions,
                new ReviewSessionSerializer(new ObjectMapper()), new BatchLogger(), encryptedFiles::secureDelete,
                new HistoryIds(keyProvider));
        var sheets = new MaskSheetRepository(root, new NioFileVault(), mapper, seal);
        var services = new ProjectServices(root, registry, storage, archive, sessions, fileStore, encryptedFiles,
                new ProfileFilter(ExtensionSet.fromEntitlements(Entitlements.parse(GRANTS))), Edition.STANDARD,
                new LicenseService(), prefs,
                new MaskSheetCatalog(new DeliveredSheetLoader(root.resolve("delivered"), mapper), sheets),
                new NewerVersionGuard(new NioFileVault(), fileStore, new ObjectMapper()));

        String id = UUID.randomUUID().toString();
        Path projectDir = root.resolve("projects").resolve(id);
        var project = new ProjectEntity(id, "Umowy", projectDir.resolve("documents"), projectDir,
                ProjectConfig.defaults().withReviewRule(new AlwaysReviewRule()), Instant.now());
        storage.prepare(project);
        registry.saveConfig(project, project.config());
        registry.updateProjects(projects -> {
            var all = new ArrayList<>(projects);
            all.add(project);
            return all;
        });
        Path source = root.resolve("umowy.xlsx");
        try (var workbook = new XSSFWorkbook(); var out = Files.newOutputStream(source)) {
            var row = workbook.createSheet("Umowy").createRow(0);
            row.createCell(0).setCellValue("Jan Kowalski");
            row.createCell(1).setCellValue("44051401359");
            workbook.write(out);
        }
        Path input = new ProjectFileArchiver(storage, services.getFileIndex(), services.getBatchLogger(), project)
                .archive(source).path();

        BatchJobEntity job = services.getBatchService().process(project, input);

        assertTrue(storage.listInputFiles(project).isEmpty());
        assertTrue(job.getHitCount() >= 2);
        // The project's rule sends every file to review.
        assertEquals(BatchState.AWAITING_REVIEW, job.getState());
        assertEquals(1, storage.listReviewFiles(project).size());
        var record = services.getFileIndex().readIndex(project).getFirst();
        var returned = services.getQueueReturnService().returnToQueue(project, job, record);
        assertInstanceOf(ProjectOperationOutcome.Success.class, returned);
        assertTrue(storage.listReviewFiles(project).isEmpty());
        assertEquals(1, storage.listInputFiles(project).size());

        assertInstanceOf(ProjectOperationOutcome.Success.class, services.getDeletionService().delete(id));
        assertTrue(registry.loadProjects().isEmpty());
    }
}
