package ai.torlavio.solutions.torlavio.sweeper.app;

import ai.torlavio.solutions.torlavio.sweeper.app.history.HistoryCardFlow;
import ai.torlavio.solutions.torlavio.sweeper.app.history.HistoryOperations;
import ai.torlavio.solutions.torlavio.sweeper.app.history.OpenDocumentHistoryTracker;
import ai.torlavio.solutions.torlavio.sweeper.app.history.PendingReopen;
import ai.torlavio.solutions.torlavio.sweeper.app.history.ReopenCheck;
import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.SystemMessageWindow;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HistoryBlocker;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.HistoryMenuModel;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.concurrent.Task;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Reopens an archived document by unpacking its original from the archive and handing that copy to the
 * editor, so the document stays in history.
 *
 * <p>The unpacking runs on a background task; the editor then opens the unpacked copy.
 */
@Slf4j
@RequiredArgsConstructor
public class ArchiveHandoff {

    private static final String ERROR_TITLE = "Błąd";

    private static final String ERROR_HEADING = "Błąd odczytu archiwum";

    /** What the worker hands back: the unpacked copy and, when a session travelled with it, its decisions. */
    private record Reopened(Path copy, Optional<DocumentEntity> decisions) {}

    private final DocumentArchiveService archiveService;

    private final ReviewSessionMapper sessionService;

    private final ProjectStorage storageService;

    private final Window owner;

    /** Resolves the open project at call time. */
    private final Supplier<ProjectEntity> project;

    private final ModalOverlay overlay;

    /** Records which history entry the open file came from. */
    private final OpenDocumentHistoryTracker tracker;

    private final ReadOnlyBooleanProperty busy;

    private final HistoryOperations operations;

    /** Which reopen is still waited for, so a superseded worker's result is dropped. */
    private final PendingReopen pending;

    /** The unpacked copy the editor currently has open. */
    private final AtomicReference<Path> current = new AtomicReference<>();

    /** Shows the history menu on the button and reopens whatever the user picks. */
    public void wireHistoryAction(EditorController controller) {
        Button button = controller.showHistoryButton();
        if (button == null) {
            return;
        }
        // The button stays disabled for as long as the busy flag is set, so a new history menu
        // cannot open while other history work runs.
        button.disableProperty().bind(busy);
        button.setOnAction(event -> showMenu(button, controller));
    }

    /** Forgets any pending reopen and wipes the copy currently kept. */
    public void dispose() {
        pending.forget();
        // Any previous copy handed to keepAlive is not touched here; only the current one is
        // wiped.
        storageService.wipe(current.getAndSet(null));
    }

    private void showMenu(Button anchor, EditorController controller) {
        Optional<List<ArchiveEntry>> history = readHistory();
        if (history.isEmpty()) {
            return;
        }
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("history-menu");
        for (HistoryMenuModel.MenuRow item : HistoryMenuModel.items(history.get())) {
            menu.getItems().add(menuItem(item, controller));
        }
        menu.show(anchor, Side.BOTTOM, 0, 0);
    }

    private MenuItem menuItem(HistoryMenuModel.MenuRow item, EditorController controller) {
        if (item.kind() == HistoryMenuModel.Kind.SEPARATOR) {
            return new SeparatorMenuItem();
        }
        MenuItem menuItem = new MenuItem(item.text());
        // File names are shown as written: an underscore is not taken for a mnemonic.
        menuItem.setMnemonicParsing(false);
        menuItem.setDisable(!item.enabled());
        switch (item.kind()) {
            case DOCUMENT -> menuItem.setOnAction(event -> reopen(item.entry(), controller));
            case SHOW_ALL -> menuItem.setOnAction(event -> cards().showAll(
                    entry -> reopen(entry, controller)));
            // Clearing hides the overlay when done; it does not reopen anything.
            case CLEAR -> menuItem.setOnAction(event -> cards().askClear(overlay::hide));
            default -> {
            }
        }
        return menuItem;
    }

    private HistoryCardFlow cards() {
        return new HistoryCardFlow(
                () -> archiveService.listArchives(project.get()), overlay, busy, operations,
                () -> showError("Nie udało się odczytać historii."));
    }

    private Optional<List<ArchiveEntry>> readHistory() {
        try {
            return Optional.of(archiveService.listArchives(project.get()));
        } catch (RuntimeException e) {
            // Resolves the project a second time; the error log assumes the supplier still returns
            // a project.
            log.error("Could not read the archive for project {}.", project.get().id(), e);
            showError("Nie udało się odczytać historii.");
            return Optional.empty();
        }
    }

    private void reopen(ArchiveEntry entry, EditorController controller) {
        controller.confirmReplacingDocument(() -> unpack(entry, controller));
    }

    private void unpack(ArchiveEntry entry, EditorController controller) {
        // A reopen during a save is skipped without any message to the user.
        if (controller.getEditorState().isSaving()) {
            log.info("Not unpacking {} from the history: a save is running.", entry.fileName());
            return;
        }
        ProjectEntity target = project.get();
        HistoryBlocker historyBlocker = controller.historyOpening();
        // Held outside the worker so a failure can discard the directory it created.
        AtomicReference<Path> copyDir = new AtomicReference<>();
        Task<Reopened> task = new Task<>() {
            @Override
            protected Reopened call() throws Exception {
                // The shown list can be stale: make sure the entry is still in the archive.
                ReopenCheck.requireStillKept(archiveService.listArchives(target), entry);

                Path dir = storageService.newCopyDirectory(target);
                copyDir.set(dir);
                Path copy = archiveService.extractOriginal(target, entry, dir);
                Optional<DocumentEntity> decisions = archiveService.openSession(target, entry.fileId())
                        .map(sessionService::toDocumentEntity);
                return new Reopened(copy, decisions);
            }
        };

        task.setOnSucceeded(done -> {
            // The block ends before the claim check, so history is unblocked even when the result
            // is dropped.
            historyBlocker.endBlock(task);
            // Claiming with a task that is no longer pending fails, so only the most recent reopen
            // reaches the editor; an older one that finishes later is dropped.
            if (!pending.claim(task)) {
                // Superseded: nobody waits for this result, so the unpacked copy is wiped.
                log.info("Dropping the archived {} nobody is waiting for, and wiping the copy it unpacked.",
                        entry.fileName());
                storageService.wipe(task.getValue().copy());
                return;
            }
            handOff(entry, task.getValue(), controller);
        });
        task.setOnFailed(done -> {
            historyBlocker.endBlock(task);
            // The directory is discarded whichever reopen failed, including a superseded one,
            // because no other code holds its path.
            storageService.wipe(copyDir.get());
            Throwable failure = task.getException();
            log.error("Could not reopen {} from the archive.", entry.fileName(), failure);
            if (!pending.claim(task)) {
                // Only the reopen still waited for reports its failure.
                return;
            }
            showError(unpackFailedMessage(entry.fileName(), controller.getSession(), failure));
        });

        // Blocking, registering the pending reopen and only then starting the thread means a fast
        // worker cannot finish before its task is expected.
        historyBlocker.openFromHistory(task, entry.fileName());
        pending.expect(task, entry.fileId());
        // A daemon thread does not keep the JVM alive if the application exits during an unpack.
        Thread worker = new Thread(task, "archive-reopen-" + entry.fileName());
        worker.setDaemon(true);
        worker.start();
    }

    /** Opens the unpacked copy in the editor, then keeps or wipes it. */
    private void handOff(ArchiveEntry entry, Reopened reopened, EditorController controller) {
        Path copy = reopened.copy();
        if (reopened.decisions().isEmpty()) {
            // Without a usable session the original is still opened, with a fresh scan.
            log.info("Archived {} carries no usable session — opening it with a fresh scan.",
                    entry.fileName());
        }
        controller.openFromHistory(copy.toFile(), reopened.decisions().orElse(null))
                .thenRun(() -> keepOrWipe(entry, copy, controller))
                .exceptionally(failed -> {
                    log.error("Settling the copy of {} after its open failed.", entry.fileName(), failed);
                    return null;
                });
    }

    /**
     * Keeps the copy when the editor took it, handing the previous copy over once the editor is done
     * reading it; otherwise wipes the fresh copy and the open document stays.
     */
    private void keepOrWipe(ArchiveEntry entry, Path copy, EditorController controller) {
        // The editor took the copy only when its session now points at that exact file; any other
        // file means the open was refused or replaced.
        if (copy.toFile().equals(controller.getSession().getFile())) {
            // The previous copy is kept until the editor finishes reading it, not wiped at once,
            // because pages may still be rendered from it.
            Path superseded = current.getAndSet(copy);
            storageService.wipeWhenDone(superseded, controller.whenDoneReading(superseded));
            tracker.inHistory(copy.toFile(), entry.fileId());
        } else {
            log.warn("The editor did not take {} from the archive; wiping the copy and keeping the open document.",
                    entry.fileName());
            storageService.wipe(copy);
        }
    }

    /**
     * Builds the error message for a failed reopen; when a document is open, it says that document was
     * left unchanged.
     */
    static String unpackFailedMessage(String fileName, PdfPageRenderer session, Throwable cause) {
        String reason = cause instanceof ReopenCheck.GoneFromHistory
                ? ": dokumentu nie ma już w historii."
                : ".";
        String message = "Nie udało się otworzyć " + fileName + " z historii" + reason;
        // A null session file means no document is open, so the sentence about the open document
        // being left unchanged is left out.
        return session.getFile() == null ? message : message + " Otwarty dokument został bez zmian.";
    }

    private void showError(String message) {
        SystemMessageWindow.ownedBy(owner, ERROR_TITLE, ERROR_HEADING, message);
    }
}
