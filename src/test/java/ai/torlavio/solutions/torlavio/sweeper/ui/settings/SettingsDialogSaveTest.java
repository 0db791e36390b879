/*
 * Starts a full Workspace on a real Stage, as the standard edition with no entitlements, then
 * opens the settings dialog through the button with id settingsButton. It types a prefix into
 * prefixField and fires applyBtn. It then waits until the prefix appears in the user Preferences
 * node "settings" under EditorController's package, and asserts it there.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.torlavio.solutions.torlavio.sweeper.app.Workspace;
import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.EntitlementState;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.ui.FxThread;

import java.nio.file.Path;
import java.util.prefs.Preferences;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's settings dialog, opened from the toolbar of the plain editor, keeps a changed
 * setting once it is applied.
 */
class SettingsDialogSaveTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void startFx() {
        // Points the home folder at the temporary folder before FX starts or any workspace is
        // built, so files kept under home land there.
        System.setProperty("user.home", home.toString());
        FxThread.start();
    }

    @Test
    void appliedPrefixIsStored() throws Exception {
        // The stage is built, started and shown on the FX thread, and handed back for the later
        // lookups.
        Stage stage = FxThread.call(() -> {
            Stage shown = new Stage();
            new Workspace(shown, Edition.STANDARD, ExtensionSet.EMPTY, Entitlements.NONE,
                    EntitlementState.fromEntitlements(Entitlements.NONE), new LicenseService()).start();
            shown.show();
            return shown;
        });
        FxThread.run(() -> ((Button) stage.getScene().lookup("#settingsButton")).fire());
        // The dialog's fields are found through the stage's own scene, and the check polls until
        // prefixField exists, with 10 as the limit.
        FxThread.waitFor(() -> stage.getScene().lookup("#prefixField") != null, 10);
        // Typing and applying happen in one FX call, so apply sees the new text.
        FxThread.run(() -> {
            ((TextField) stage.getScene().lookup("#prefixField")).setText("anon_");
            ((Button) stage.getScene().lookup("#applyBtn")).fire();
        });
        Preferences stored = Preferences.userNodeForPackage(EditorController.class).node("settings");
        // Storing may finish after apply returns, so the check polls the Preferences key before
        // the assertion.
        FxThread.waitFor(() -> "anon_".equals(stored.get("outputNamePrefix", null)), 10);
        // Repeats the check as an assertion so a timeout ends in a clear expected-versus-actual
        // failure.
        assertEquals("anon_", stored.get("outputNamePrefix", null));
    }
}
