/*
 * Starts a Workspace on a new JavaFX stage with a chosen edition and set of entitlements. It
 * checks which start screen appears, and that starting removes .part files left in a project's
 * document folders. FxThread carries each UI step onto the FX thread. The class-wide temp folder
 * is set as user.home before FX starts. The sweep test switches to its own home and restores the
 * shared one in finally.
 */
package ai.torlavio.solutions.torlavio.sweeper.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.profile.DataDirectory;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.EntitlementState;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.JsonMappers;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSeal;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSecretProvider;
import ai.torlavio.solutions.torlavio.sweeper.service.project.NioFileVault;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileArchiver;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.ui.FxThread;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workspace behind the licence check: it is handed the edition and entitlements a verified
 * licence would give, opens the start screen they allow and sweeps what a previous run left.
 */
class WorkspaceStartTest {

    /**
     * Static, so the same home folder lasts across all tests of the class.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void startFx() {
        // The data folder falls back to the user's home when LOCALAPPDATA is not set.
        System.setProperty("user.home", home.toString());
        // FX is started once, before any stage is created.
        FxThread.start();
    }

    /** Starts a workspace on a new stage with the given grants and returns its scene. */
    static Scene started(Edition edition, Entitlements entitlements) throws Exception {
        // JavaFX requires stages to be created on the FX thread. The extension set and entitlement
        // state are both derived from the same entitlements, so the grants agree.
        return FxThread.call(() -> {
            Stage stage = new Stage();
            Workspace workspace = new Workspace(stage, edition, ExtensionSet.fromEntitlements(entitlements),
                    entitlements, EntitlementState.fromEntitlements(entitlements), new LicenseService());
            workspace.start();
            stage.show();
            return stage.getScene();
        });
    }

    static Entitlements allGrants() {
        // Every Entitlement constant.
        return new Entitlements(EnumSet.allOf(Entitlement.class));
    }

    @Test
    void allGrantsOpenTheProjectList() throws Exception {
        Scene scene = started(Edition.PRO, allGrants());
        assertNotNull(FxThread.call(() -> scene.lookup("#projectTable")), "project list");
        assertNull(FxThread.call(() -> scene.lookup("#treeTableView")), "no editor");

        // The rail leads on to the application settings.
        FxThread.run(() -> scene.lookup("#configNavItem").getOnMouseClicked().handle(null));
        assertNotNull(FxThread.call(() -> scene.lookup("#ocrThreadsSpinner")), "global settings");
    }

    @Test
    void startRemovesWhatInterruptedWritesLeftInAProject(@TempDir Path otherHome) throws Exception {
        // A data folder of its own, so this workspace is the only one using it and sweeps it.
        System.setProperty("user.home", otherHome.toString());
        try {
            // Resolved after user.home is changed, so the data root lies under otherHome.
            Path root = DataDirectory.fromEnvironment().path();
            // One key file backs both the encrypted store and the registry's seal, the same one
            // the workspace opens under this root.
            var keys = new FileSecretProvider(root.resolve("key.secret"));
            var encryptedFiles = new EncryptedFiles(keys);
            var fileStore = new EncryptedFileStore(encryptedFiles);
            var storage = new ProjectStorage(fileStore, encryptedFiles);
            var registry = new ProjectRegistry(root, new NioFileVault(), JsonMappers.createMapper(), new FileSeal(keys));
            String id = UUID.randomUUID().toString();
            Path projectDir = root.resolve("projects").resolve(id);
            var project = new ProjectEntity(id, "Umowy", projectDir.resolve("documents"), projectDir,
                    ProjectConfig.defaults(), Instant.now());
            // Files.writeString below fails if the parent folder is missing, so prepare must
            // create the input and review folders.
            storage.prepare(project);
            registry.saveConfig(project, project.config());
            // The registry then lists this project only, so the started workspace finds it.
            registry.updateProjects(projects -> List.of(project));
            // The previous run stopped during an import and during a move into review/.
            Path halfImported = Files.writeString(project.documentsPath().resolve("input/umowa.pdf.part"), "x");
            Path halfMoved = Files.writeString(project.documentsPath().resolve("review/skan.pdf.part"), "x");

            // The sweep must be finished when started returns, because the checks below follow
            // right away.
            started(Edition.PRO, allGrants());

            assertFalse(Files.exists(halfImported));
            assertFalse(Files.exists(halfMoved));
            // Importing a file of the same name after the sweep yields the plain name umowa.pdf.
            Path source = Files.writeString(otherHome.resolve("umowa.pdf"), "x");
            Path imported = new ProjectFileArchiver(storage, new ProjectFileIndex(fileStore, new ObjectMapper()),
                    new BatchLogger(), project).archive(source).path();
            assertEquals("umowa.pdf", imported.getFileName().toString());
        } finally {
            // Restores the class-wide home for later tests.
            System.setProperty("user.home", home.toString());
        }
    }

    @Test
    void noGrantsOpenThePlainEditor() throws Exception {
        // STANDARD with no entitlements.
        Scene scene = started(Edition.STANDARD, Entitlements.NONE);
        assertNotNull(FxThread.call(() -> scene.lookup("#treeTableView")), "editor hit tree");
        assertNull(FxThread.call(() -> scene.lookup("#projectTable")), "no project list");
    }
}
