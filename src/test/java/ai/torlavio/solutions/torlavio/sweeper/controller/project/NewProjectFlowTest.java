/*
 * Starts the desktop workspace through FxThread with user.home set to a temp folder, creates a
 * project through its screens as a user would, then drops files on the project's files screen and
 * waits for the results to show in the scene. UI actions and reads go through FxThread call, run
 * and waitFor, and each step waits for a node that only the next screen has before going on. The
 * project controller receiving the drop is taken by reflection from the workspace's project
 * services and their status bridge, so the test works on the same instance the screen shows.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.app.Workspace;
import ai.torlavio.solutions.torlavio.sweeper.controller.document.FileDropHandler;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.EntitlementState;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.ui.FxThread;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project made from the new-project card of the project list, a file added to it, and the
 * file's row showing that it waits in the queue.
 */
class NewProjectFlowTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void startFx() {
        // user.home is set before the toolkit and the workspace start, so what they keep under the
        // home folder goes to the temp folder.
        System.setProperty("user.home", home.toString());
        FxThread.start();
    }

    @Test
    void projectFromTheCardTakesAFileThatWaitsInTheQueue(@TempDir Path input) throws Exception {
        File pdf = onePagePdf(input.resolve("umowa.pdf"));
        Stage stage = FxThread.call(Stage::new);
        ProjectController files = newProjectShown(stage, "Umowy");
        // The drop reaches the controller on the FX thread, carrying one file and an empty second
        // list.
        FxThread.run(() -> files.onFilesDropped(new FileDropHandler.Drop(List.of(pdf), List.of())));

        @SuppressWarnings("unchecked")
        TableView<BatchJobEntity> table = (TableView<BatchJobEntity>) FxThread.call(
                () -> stage.getScene().lookup("#reviewTable"));
        // Adding the file happens after the drop returns, so the test waits, with a limit of 20,
        // for the single row.
        FxThread.waitFor(() -> table.getItems().size() == 1, 20);
        BatchJobEntity row = FxThread.call(() -> table.getItems().getFirst());
        assertEquals("umowa.pdf", row.getFileName());
        // Right after the add, the row must still be PENDING, waiting in the queue.
        assertEquals(BatchState.PENDING, row.getState());
        // Layout is forced on each check so row cells exist to look up; the wait ends once a row
        // shows a non-blank label other than the file name.
        FxThread.waitFor(() -> {
            table.layout();
            return table.lookupAll(".table-row-cell").stream()
                    .flatMap(cell -> cell.lookupAll(".label").stream())
                    .anyMatch(label -> label instanceof Labeled shown && shown.getText() != null
                            && !shown.getText().isBlank() && !shown.getText().contains("umowa"));
        }, 10);
        // The project name label confirms that the files screen belongs to the project just
        // created.
        assertTrue(FxThread.call(() -> ((Labeled) stage.getScene().lookup("#projectNameLabel")).getText())
                .contains("Umowy"));
    }

    @Test
    void fileLeftOutOfAnImportThatAddedOthersIsNamedOnTheCard(@TempDir Path input) throws Exception {
        File pdf = onePagePdf(input.resolve("faktura.pdf"));
        // A folder whose name ends in a space keeps its file out of the import.
        File leftOut = input.resolve("Stare ").resolve("zaliczka.pdf").toFile();
        Stage stage = FxThread.call(Stage::new);
        ProjectController files = newProjectShown(stage, "Faktury");
        // Both files go in one drop, so the import adds one and leaves the other out.
        FxThread.run(() -> files.onFilesDropped(new FileDropHandler.Drop(List.of(pdf, leftOut), List.of())));

        // faktura.pdf is added, so the card of skipped files names the one left out.
        FxThread.waitFor(() -> stage.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(label -> label instanceof Labeled shown && shown.getText() != null
                        && shown.getText().contains("zaliczka.pdf")), 20);
    }

    /**
     * Saves a PDF with one blank page, a file the import takes in.
     */
    private static File onePagePdf(Path path) throws Exception {
        File pdf = path.toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        return pdf;
    }

    /** Starts the workspace with every grant, makes a project from the card and opens its files. */
    private static ProjectController newProjectShown(Stage stage, String name) throws Exception {
        // Every Entitlement is granted, and the edition's extensions and entitlement state are
        // derived from that same full set.
        Entitlements all = new Entitlements(EnumSet.allOf(Entitlement.class));
        Workspace workspace = FxThread.call(() -> {
            Workspace started = new Workspace(stage, Edition.PRO, ExtensionSet.fromEntitlements(all), all,
                    EntitlementState.fromEntitlements(all), new LicenseService());
            started.start();
            stage.show();
            return started;
        });

        // The new-project card is found by its visible text, through buttonWithText.
        FxThread.run(() -> buttonWithText(stage.getScene(), "Nowy projekt").fire());
        // The create button appears only once the new-project form is on show.
        FxThread.waitFor(() -> stage.getScene().lookup("#createButton") != null, 10);
        FxThread.run(() -> {
            ((TextField) stage.getScene().lookup("#name")).setText(name);
            ((Button) stage.getScene().lookup("#createButton")).fire();
        });
        // A new project opens on its configuration; leaving it leads to its files.
        FxThread.waitFor(() -> stage.getScene().lookup("#cloneButton") != null, 10);
        // Cancel leaves the configuration screen; the wait that follows holds until the files
        // screen's review table is in the scene.
        FxThread.run(() -> ((Button) stage.getScene().lookup("#cancelButton")).fire());
        FxThread.waitFor(() -> stage.getScene().lookup("#reviewTable") != null, 10);
        return shownProject(workspace);
    }

    /**
     * Returns the first button whose text equals the given text exactly, and fails the test with
     * an AssertionError if there is none.
     */
    private static Button buttonWithText(Scene scene, String text) {
        return scene.getRoot().lookupAll(".button").stream()
                .filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> text.equals(button.getText()))
                .findFirst().orElseThrow(() -> new AssertionError("No button " + text));
    }

    /** The files screen on show, as the workspace hands it to the scheduler's status bridge. */
    private static ProjectController shownProject(Workspace workspace) throws Exception {
        // Walks workspace, project services, status bridge, then controller: getStatusBridge is
        // called by name and the two fields are read by reflection.
        Object services = field(workspace, "projectServices");
        Object bridge = services.getClass().getMethod("getStatusBridge").invoke(services);
        return (ProjectController) field(bridge, "projectController");
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's runtime class, not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
