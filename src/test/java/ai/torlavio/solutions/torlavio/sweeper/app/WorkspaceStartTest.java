package ai.torlavio.solutions.torlavio.sweeper.app;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.EntitlementState;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.ui.FxThread;

import java.nio.file.Path;
import java.util.EnumSet;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workspace behind the licence check: it is handed the edition and entitlements a verified
 * licence would give, and opens the start screen they allow.
 */
class WorkspaceStartTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void startFx() {
        // The data folder falls back to the user's home when LOCALAPPDATA is not set.
        System.setProperty("user.home", home.toString());
        FxThread.start();
    }

    /** Starts a workspace on a new stage with the given grants and returns its scene. */
    static Scene started(Edition edition, Entitlements entitlements) throws Exception {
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
    void noGrantsOpenThePlainEditor() throws Exception {
        Scene scene = started(Edition.STANDARD, Entitlements.NONE);
        assertNotNull(FxThread.call(() -> scene.lookup("#treeTableView")), "editor hit tree");
        assertNull(FxThread.call(() -> scene.lookup("#projectTable")), "no project list");
    }
}
