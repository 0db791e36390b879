package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.project.HashedCopy;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Opens a project file, or a plain file from disk, in an editor for aiming at or drawing
 * a mask sheet; the decrypted copy is wiped when the aiming is discarded.
 */
@Slf4j
@RequiredArgsConstructor
public class MaskSheetAimingLauncher {

    /** What to open the document in: the editor, read-only, for pointing at regions. */
    private static final BiConsumer<EditorController, Path> AIMING =
            (controller, plaintext) -> controller.openReadOnly(plaintext.toFile(), new DocumentEntity());

    private final ProjectStorage storageService;
    private final Edition edition;
    private final ExtensionSet supportedFormats;

    /**
     * Decrypts {@code inputFile} and opens it read-only; {@code scope} decides whether
     * the content is hashed on the way.
     *
     * @return the loaded editor; the document opens in it once its decryption has succeeded
     * @throws IOException if the editor cannot be loaded
     */
    public Aiming openForAiming(AimScope scope, ProjectEntity project, Path inputFile, Consumer<Boolean> onOpened)
            throws IOException {
        return open(project, inputFile, onOpened, AIMING, scope.tiedToContentOnScreen());
    }

    /**
     * Decrypts {@code inputFile} and opens it in the editor for drawing a mask sheet
     * on, not read-only.
     *
     * @param inputFile a project file
     * @throws IOException if the editor cannot be loaded
     */
    public Aiming openForDrawing(ProjectEntity project, Path inputFile,
                                 Consumer<Boolean> onOpened) throws IOException {
        return open(project, inputFile, onOpened,
                (controller, plaintext) -> controller.openForReview(plaintext.toFile(), new DocumentEntity()),
                false);
    }

    /**
     * Opens a file from disk that needs no decryption for drawing a mask sheet on.
     *
     * @param plainFile a plaintext file
     * @throws IOException if the editor cannot be loaded
     */
    public Aiming openForDrawingFromDisk(Path plainFile,
                                         Consumer<Boolean> onOpened) throws IOException {
        // The report is wired before openForReview is called, so a load that finishes at once is
        // still reported.
        var aiming = mountEditor();
        reportWhenOnScreen(aiming.controller(), opened -> {
            if (opened) {
                log.info("Opened {} from disk for drawing a mask sheet.", plainFile.getFileName());
            } else {
                log.warn("Could not open {} from disk for drawing a mask sheet.", plainFile.getFileName());
            }
            onOpened.accept(opened);
        });
        aiming.controller().openForReview(plainFile.toFile(), new DocumentEntity());
        return aiming;
    }

    /**
     * Reports exactly once whether the next load on {@code controller} got on screen:
     * {@code false} when the model's activity turns {@code FAILED}, {@code true} when
     * the document is ready.
     */
    private static void reportWhenOnScreen(EditorController controller, Consumer<Boolean> onOpened) {
        // The listener and the ready callback both end in onceMore, whichever fires first. The
        // flag drops the later one, and both hooks are removed so a later load on this controller
        // is not reported here.
        var model = controller.getEditorState();
        AtomicBoolean settled = new AtomicBoolean(false);
        AtomicReference<ChangeListener<DocumentActivity>> listener = new AtomicReference<>();
        var onceMore = (Consumer<Boolean>) opened -> {
            // compareAndSet keeps this exactly-once even if both paths fire.
            if (settled.compareAndSet(false, true)) {
                controller.setOnDocumentReady(null);
                model.activityProperty().removeListener(listener.get());
                onOpened.accept(opened);
            }
        };
        // Only FAILED settles the load; other activity changes are ignored.
        listener.set((activity, was, is) -> {
            if (is == DocumentActivity.FAILED) {
                onceMore.accept(false);
            }
        });
        model.activityProperty().addListener(listener.get());
        // Both hooks are in place before the caller starts the load, so neither outcome can slip
        // by unseen.
        controller.setOnDocumentReady(() -> onceMore.accept(true));
    }

    private Aiming open(ProjectEntity project, Path inputFile, Consumer<Boolean> onOpened,
                        BiConsumer<EditorController, Path> openIn,
                        boolean hashContent) throws IOException {
        var aiming = mountEditor();
        unpackAndOpen(project, inputFile, aiming, onOpened, openIn, hashContent);
        return aiming;
    }

    /**
     * Loads the editor and restricts it: no saving, no dropped files, and open failures
     * left to the host.
     */
    private Aiming mountEditor() throws IOException {
        var loader = new FXMLLoader(getClass().getResource("/fxml/editor_view.fxml"));
        Pane root = loader.load();
        EditorController controller = loader.getController();
        controller.getViewModel().setEdition(edition);
        controller.getViewModel().setSupportedFormats(supportedFormats.textOnly());
        // The editor may hold a decrypted copy that must not be written out.
        controller.disableSavePdf();
        // No other file may be dropped in while aiming at this one.
        controller.disableFileDrop();
        // Open failures are reported to the host rather than shown by the editor.
        controller.leaveOpenFailuresToHost();
        return new Aiming(root, controller, new AtomicReference<>(),
                new AtomicBoolean(false), new AtomicReference<>());
    }

    /**
     * The user is done aiming: the editor lets go of its document and the decrypted copy
     * is wiped once the editor has finished reading it.
     */
    public void discard(Aiming aiming) {
        // Before anything else: an open still unpacking must wipe its copy rather than open it.
        aiming.abandoned().set(true);
        // Any load still running is cancelled before the document is released, so it cannot open
        // after the copy is gone.
        aiming.controller().cancelPendingLoad();
        try {
            aiming.controller().releaseDocument();
        } catch (IOException | RuntimeException e) {
            log.warn("Could not close the document opened for aiming; wiping its copy anyway.", e);
        }
        // getAndSet(null) hands the path over once, so a second discard passes null rather than
        // wiping the same copy twice. Null here also covers a copy not yet ready, which the
        // succeeded handler wipes itself.
        var plaintext = aiming.plaintext().getAndSet(null);
        // The wipe waits for the editor to finish reading, since it may still be reading the file
        // after release.
        storageService.wipeWhenDone(plaintext, aiming.controller().whenDoneReading(plaintext));
    }

    /**
     * Makes a decrypted copy of {@code inputFile}; with {@code hashContent}, also puts the
     * content's hash into {@code contentHash}.
     */
    static Path plaintextCopy(ProjectStorage storageService, ProjectEntity project, Path inputFile,
                              boolean hashContent, AtomicReference<String> contentHash) throws IOException {
        // Only a hashed copy fills contentHash; without hashContent the reference keeps whatever
        // it held.
        if (!hashContent) {
            return storageService.decryptCopy(project, inputFile, () -> false).path();
        }
        HashedCopy hashed = storageService.decryptCopy(project, inputFile, () -> false);
        contentHash.set(hashed.hash());
        return hashed.path();
    }

    private void unpackAndOpen(ProjectEntity project, Path inputFile, Aiming aiming, Consumer<Boolean> onOpened,
                               BiConsumer<EditorController, Path> openIn,
                               boolean hashContent) {
        String fileName = inputFile.getFileName().toString();
        DocumentEditorModel model = aiming.controller().getEditorState();
        // The editor stays locked while decrypting so nothing acts on it before a document exists.
        // The succeeded path's reset and the failed path both clear the lock.
        model.setLocked(true);
        model.startActivityWithDetail(DocumentActivity.PREPARING, new PageProgress(fileName, 0, 0));

        // Decryption runs off the FX thread. The succeeded and failed handlers run back on the FX
        // thread, which is why they may touch the model and controller.
        Task<Path> task = new Task<>() {
            @Override
            protected Path call() throws IOException {
                return plaintextCopy(storageService, project, inputFile, hashContent, aiming.contentHash());
            }
        };
        task.setOnSucceeded(e -> {
            model.reset();
            Path plaintext = task.getValue();
            // Discard may have run during decryption; checking the flag here means a late copy is
            // wiped and never opened.
            if (aiming.abandoned().get()) {
                log.info("Aiming at {} was left before its copy was ready; wiping the copy rather than opening it.",
                        fileName);
                storageService.wipe(plaintext);
                return;
            }
            // The path is stored before opening so that a discard from now on finds and wipes it.
            aiming.plaintext().set(plaintext);
            // The report is registered before openIn starts the load, for the same reason as in
            // openForDrawingFromDisk.
            reportWhenOnScreen(aiming.controller(), opened -> {
                if (opened) {
                    log.info("Opened {} of project {} for a mask sheet.", fileName, project.id());
                } else {
                    log.warn("Could not open {} of project {} for a mask sheet.", fileName, project.id());
                }
                onOpened.accept(opened);
            });
            openIn.accept(aiming.controller(), plaintext);
        });
        task.setOnFailed(e -> {
            // On failure the editor is unlocked and set idle so it is not left showing PREPARING.
            model.setLocked(false);
            model.startActivityWithDetail(DocumentActivity.IDLE, null);
            log.error("Could not open {} for aiming in project {}.", fileName, project.id(), task.getException());
            // Whether and where the failure is shown is left to the host.
            onOpened.accept(false);
        });
        Thread worker = new Thread(task, "mask-sheet-aiming-open");
        // As a daemon thread, the worker does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * What opening a document for aiming produced: the view to place, the open editor,
     * its decrypted copy, whether the aiming was abandoned, and the content hash, if one
     * was taken.
     */
    public record Aiming(Pane editorRoot, EditorController controller,
                        AtomicReference<Path> plaintext, AtomicBoolean abandoned,
                        AtomicReference<String> contentHash) {}
}
