package ai.torlavio.solutions.torlavio.sweeper.app.preview;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.ResumeChecks;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.SystemMessageWindow;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.DestructiveConfirmCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.QuestionCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Shows a finished file from the project history read-only, in the embedded
 * {@code editor_view.fxml} of {@link EditorController}, with a bar on top to go back or to
 * revert the file to editing.
 *
 * <p>Each opening unpacks the copy and its stored decisions off the JavaFX thread into a fresh
 * directory; {@link #dispose()} hands that directory to the storage to wipe once the editor has
 * let go of the copy.
 */
@Slf4j
@RequiredArgsConstructor
public class OutputPreviewScreenController {

    /** The warning shown after the file name when a revert is confirmed. */
    private static final String REVERT_WARNING =
            " jest już zapisany w zanonimizowanej formie. Jeżeli cofniesz go do edycji, jego "
            + "wersja automatycznie zanonimizowana zostanie usunięta.";

    private final DocumentArchiveService archiveService;

    private final ReviewSessionMapper sessionService;

    private final ProjectStorage storageService;

    private final Edition edition;

    private final ExtensionSet supportedFormats;

    private final ModalOverlay modalOverlay = new ModalOverlay();

    /**
     * Written by the unpack worker and read on the JavaFX thread, hence atomic; null until the
     * extract directory exists.
     */
    private final AtomicReference<Path> tempDir = new AtomicReference<>();

    /**
     * Set only once the copy is opened; dispose passes it to whenDoneReading, so it may still be
     * null there.
     */
    private final AtomicReference<Path> openedCopy = new AtomicReference<>();

    /**
     * Set by dispose and checked by every late callback, so work finishing after the user left is
     * dropped.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    private ProjectEntity project;

    /** The embedded editor. */
    private EditorController controller;

    private Button backButton;

    private Button revertButton;

    /** Shown when the history entry carries no decisions to preview. */
    private static final String NO_SCAN_KEPT = "Historia projektu przechowuje kopię roboczą tego "
            + "pliku, ale nie wyniki jego skanu — więc nie da się pokazać, co zostało "
            + "zamaskowane. Możesz za to cofnąć plik do edycji; zostanie wtedy zeskanowany od "
            + "nowa.";

    /** Shown when the stored decisions cannot be resumed by this version. */
    private static final String SAVED_BY_ANOTHER_VERSION = "Ten plik zapisano w innej wersji "
            + "programu, więc nie da się pokazać, co zostało zamaskowane. Możesz za to cofnąć "
            + "plik do edycji; zostanie wtedy zeskanowany od nowa.";

    /**
     * Builds the whole screen — {@code editor_view.fxml} with the action bar on top — and starts
     * unpacking the entry.
     *
     * @param openedInEditView run once the document is on screen, unless the preview was left
     *                         before that
     */
    public Parent build(
            ProjectEntity project,
            ProjectFileRecord record,
            ArchiveEntry entry,
            Runnable onBack,
            Consumer<ProjectFileRecord> onRevert,
            Runnable openedInEditView) throws IOException {

        // Stored before the unpack starts, because the worker reads it to create the extract
        // directory.
        this.project = project;

        FXMLLoader editorLoader = new FXMLLoader(
                getClass().getResource("/fxml/editor_view.fxml"));
        Pane editor = editorLoader.load();
        controller = editorLoader.getController();
        controller.getViewModel().setEdition(edition);
        controller.getViewModel().setSupportedFormats(supportedFormats);
        controller.dropSummaryPanel();
        controller.disableFileDrop();
        // The callback checks disposed, so a document reaching the screen after the user left is
        // not reported as opened.
        controller.setOnDocumentReady(() -> documentOnScreen(record, openedInEditView));
        controller.wireExportOverlay(modalOverlay);

        BorderPane screen = new BorderPane(editor);
        screen.setTop(buildActionBar(record, onBack, onRevert));

        // Started last, once the controller and bar exist, because the unpack callbacks use both.
        unpackAndShow(record, entry, controller, onBack, onRevert);

        // The overlay is stacked above the screen so confirmation cards and export cover the
        // editor and the bar.
        return new StackPane(screen, modalOverlay);
    }

    public ProjectEntity project() {
        return project;
    }

    public EditorController controller() {
        return controller;
    }

    /** Makes the bar's buttons clickable again. */
    public void barBackInService() {
        if (revertButton != null) {
            revertButton.setDisable(false);
        }
        if (backButton != null) {
            backButton.setDisable(false);
        }
    }

    /**
     * Marks the screen left, lets go of the document and hands the extract directory to
     * {@link ProjectStorage} to wipe once the editor is done reading the opened copy.
     */
    public void dispose() {
        // Set first so unpack callbacks still pending see the screen as left and wipe the copy
        // themselves.
        disposed.set(true);
        releaseDocument();
        // With no editor there is nothing to wait for, so the wipe may go ahead at once.
        CompletableFuture<?> editorGone = controller == null
                ? CompletableFuture.completedFuture(null)
                : controller.whenDoneReading(openedCopy.get());
        // tempDir may still be null here if the worker has not yet created the directory; the late
        // unpack callback then wipes it.
        storageService.wipeWhenDone(tempDir.get(), editorGone);
    }

    /** Lets the editor go of the opened document; the close failing logs and moves on. */
    private void releaseDocument() {
        if (controller == null) {
            return;
        }
        // Stops a load still running, so it cannot land a document after the close.
        controller.cancelPendingLoad();
        try {
            // Runs after the cancel, so no pending load can open a document again after this
            // close.
            controller.releaseDocument();
        } catch (IOException | RuntimeException fault) {
            log.warn("Could not close the previewed document; its file handle may linger.", fault);
        }
    }

    /**
     * Unpacks the copy and its stored decisions off the JavaFX thread, then opens the copy
     * read-only, or offers a revert when there is nothing to preview.
     */
    private void unpackAndShow(
            ProjectFileRecord record, ArchiveEntry entry, EditorController controller,
            Runnable onBack, Consumer<ProjectFileRecord> onRevert) {
        DocumentEditorModel editorState = controller.getEditorState();
        // Locked while preparing; the success path leaves the reset to clear it, the failure path
        // unlocks through endPreparing.
        editorState.setLocked(true);
        editorState.startActivityWithDetail(
                DocumentActivity.PREPARING,
                new PageProgress(record.outputName(), 0, 0));

        Task<Unpacked> unpack = new Task<>() {
            @Override
            protected Unpacked call() throws Exception {
                Path dir = storageService.newCopyDirectory(project);
                // Published before extracting, so a failed extract still leaves the directory
                // known for the wipe.
                tempDir.set(dir);
                Path delivered = archiveService.extractOriginalAs(
                        project, entry, dir, record.inputName());
                // An empty decisions value means the entry kept the working copy but no scan
                // results.
                return new Unpacked(
                        delivered,
                        archiveService.openSession(project, entry.fileId())
                                .map(sessionService::toDocumentEntity));
            }
        };

        unpack.setOnSucceeded(done -> {
            // Reset comes first on every success outcome, so the preparing state never stays up
            // behind a dialog.
            editorState.reset();
            Unpacked unpacked = unpack.getValue();

            if (disposed.get()) {
                // The user left mid-unpack; nobody will read the copy.
                log.info("Preview of {} was left before it opened; wiping the copy it unpacked.",
                        record.inputName());
                // The editor never saw this copy, so it is wiped now rather than through
                // wipeWhenDone.
                storageService.wipe(tempDir.get());
                return;
            }

            // Checked before resumability, so each case gets its own message; both still offer a
            // revert.
            if (unpacked.decisions().isEmpty()) {
                log.warn("The history entry for {} carries no decisions; there is nothing to preview.",
                        record.inputName());
                offerRevertWithoutPreview(record, onBack, onRevert, NO_SCAN_KEPT);
                return;
            }
            // Decisions this version cannot resume cannot be previewed either.
            if (cannotBeResumed(record, unpacked.decisions().get())) {
                log.warn("The history entry for {} holds decisions this version cannot resume; "
                        + "there is nothing to preview.", record.inputName());
                offerRevertWithoutPreview(record, onBack, onRevert, SAVED_BY_ANOTHER_VERSION);
                return;
            }

            // Set before opening so a later dispose waits for the editor to finish reading this
            // copy.
            openedCopy.set(unpacked.copy());
            // The project is set before the document opens so masking works against the right
            // project.
            controller.masking().update(project);
            controller.openReadOnly(unpacked.copy().toFile(), unpacked.decisions().get());
            log.info("Opened {} for preview in project {} — read-only, no re-scan.",
                    record.inputName(), project.id());
        });

        unpack.setOnFailed(done -> {
            endPreparing(editorState, DocumentActivity.FAILED);
            log.error("Could not open {} for preview.", record.inputName(), unpack.getException());
            // Checked after the failed state is shown and logged, so a left screen still logs but
            // gets no error window.
            if (disposed.get()) {
                // The user left before the failure landed; the copy must not linger.
                storageService.wipe(tempDir.get());
                return;
            }
            // The error is shown and then the screen goes back, so the user is not left on an
            // empty editor.
            failed("Nie udało się otworzyć pliku z historii projektu.", onBack);
        });

        // Unpacking runs off the JavaFX thread.
        Thread worker = new Thread(unpack, "output-preview-" + record.inputName());
        // A daemon worker does not keep the application alive if it quits mid-unpack.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Reports the preview as opened, but only while the user has not left it.
     */
    private void documentOnScreen(ProjectFileRecord record, Runnable openedInEditView) {
        if (disposed.get()) {
            log.info("Preview of {} reached the screen after it was left; not reported as opened.",
                    record.inputName());
            return;
        }
        openedInEditView.run();
    }

    /** Unlocks the editor state and ends the preparing state with the given outcome. */
    private static void endPreparing(DocumentEditorModel editorState, DocumentActivity outcome) {
        editorState.setLocked(false);
        editorState.startActivity(outcome);
    }

    /** Whether the stored decisions cannot be resumed, as {@link ResumeChecks} decides. */
    static boolean cannotBeResumed(ProjectFileRecord record, DocumentEntity decisions) {
        // The file name is passed along with the decisions; the decision itself lies wholly with
        // ResumeChecks.
        return ResumeChecks.cannotResume(record.inputName(), decisions);
    }

    /**
     * Tells the user there is nothing to preview and offers the revert, or going back.
     *
     * @param why the message body
     */
    private void offerRevertWithoutPreview(
            ProjectFileRecord record, Runnable onBack, Consumer<ProjectFileRecord> onRevert,
            String why) {
        QuestionCardController.Content content = new QuestionCardController.Content(
                "Nie ma czego pokazać", why, "Cofnij do edycji", "Wróć do plików", false);
        // The revert path still goes through the typed confirmation; the other button simply goes
        // back.
        QuestionCardController.confirm(modalOverlay, content,
                () -> confirmRevert(record, onRevert), onBack);
    }

    /** Shows the error over the scene, then goes back. */
    private void failed(String body, Runnable onBack) {
        SystemMessageWindow.ownedBy(window(), "Błąd", "Podgląd gotowego pliku", body);
        onBack.run();
    }

    private Window window() {
        Scene scene = modalOverlay.getScene();
        // Null before the overlay is in a scene; the message window then has no owner.
        return scene == null ? null : scene.getWindow();
    }

    private HBox buildActionBar(
            ProjectFileRecord record, Runnable onBack, Consumer<ProjectFileRecord> onRevert)
            throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource(
                "/fxml/output_preview_action_bar.fxml"));
        HBox bar = loader.load();
        OutputPreviewActionBarController barController = loader.getController();

        backButton = barController.getBackButton();
        backButton.setOnAction(event -> onBack.run());
        revertButton = barController.getRevertButton();
        // Wired here rather than in the bar, since the action needs the record and the revert
        // callback.
        revertButton.setOnAction(event -> confirmRevert(record, onRevert));
        return bar;
    }

    /** Asks for the typed confirmation, then reverts the file to editing. */
    private void confirmRevert(ProjectFileRecord record, Consumer<ProjectFileRecord> onRevert) {
        DestructiveConfirmCardController.Content content = new DestructiveConfirmCardController.Content(
                "Cofnij do edycji",
                "PLIK", record.outputName(),
                record.outputName(), "Plik ", REVERT_WARNING,
                "Rozumiem, że ta operacja jest nieodwracalna",
                "Cofnij do edycji");
        modalOverlay.show(DestructiveConfirmCardController.load(content,
                () -> {
                    // Hidden before the revert starts, so the card does not sit over the screen
                    // while it runs.
                    modalOverlay.hide();
                    // The bar stays disabled while the revert runs.
                    revertButton.setDisable(true);
                    // Both stay disabled until barBackInService re-enables them, which nothing in
                    // this class calls.
                    backButton.setDisable(true);
                    onRevert.accept(record);
                },
                modalOverlay::hide));
    }

    /** A successful unpack's two parts: the delivered copy and its decoded decisions. */
    private record Unpacked(Path copy, Optional<DocumentEntity> decisions) {}
}
