package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizationScopeException;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizationService;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizedPdfWriter.RenderProgress;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.SaveOverTheDocumentException;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.MaskSettingsSource;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.ModelSaveRefusedException;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoverKeeper;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.EditorDialogs;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.ErrorMessages;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveWarnings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lombok.extern.slf4j.Slf4j;

/**
 * Saves a masked copy of the open document, as a PDF or as a text-based file.
 */
@Slf4j
public class AnonymizedSaveFlow {

    /** What a save needs on the screen. */
    public record Screen(EditorDialogs dialogs, EditorNotices notices, LeftoverKeeper leftovers) {}

    /** Shown when a copy would be written over the very file that is open in the editor. */
    static final String REFUSED_OVER_THE_DOCUMENT =
            "Nie można zapisać kopii na otwarty dokument. Wybierz inną nazwę lub folder.";

    private final PdfPageRenderer session;
    private final DocumentEditorModel editorState;
    private final AnonymizationService anonymizationService;
    private final MaskSettingsSource options;
    private final EditorDialogs dialogs;
    private final EditorNotices notices;
    private final HistoryArchiving archiving;
    private final LeftoverKeeper leftovers;
    // Decides when a save is refused and tells the user why.
    private final SaveRefusals refusals;

    /** The running save, kept so it can be cancelled and a second save refused; set before every save is started. */
    private Task<Void> saveTask;
    /** The thread that writes the masked copy; null until a save is started, then kept, so a close can wait for it. */
    private volatile Thread writing;

    public AnonymizedSaveFlow(PdfPageRenderer session,
                              DocumentEditorModel editorState,
                              AnonymizationService anonymizationService,
                              MaskSettingsSource options,
                              Screen screen,
                              HistoryArchiving archiving) {
        EditorDialogs dialogs = screen.dialogs();
        EditorNotices notices = screen.notices();
        this.leftovers = screen.leftovers();
        this.session = session;
        this.editorState = editorState;
        this.anonymizationService = anonymizationService;
        this.options = options;
        this.dialogs = dialogs;
        this.notices = notices;
        this.archiving = archiving;
        this.refusals = new SaveRefusals(editorState, notices);
    }

    // --- Saving ---

    /**
     * Asks where to write the masked copy of the open document, then writes it on a background thread.
     * A text-based file is saved as text, anything else as a PDF.
     */
    public void saveCopy() {
        if (DocumentTypes.typeOf(session.getFile()).isTextBased()) {
            saveTextFile();
        } else {
            savePdf();
        }
    }

    /**
     * Asks where to write the masked copy of a PDF, then writes it on a background thread.
     * The editor stays in SAVING for the whole run.
     */
    public void savePdf() {
        if (refused()) {
            return;
        }
        if (session.getDocument() == null) {
            log.info("Refused a PDF save: no document is open.");
            notices.refusal("Brak załadowanego pliku PDF",
                    SaveNotices.noDocumentOpenNotice);
            return;
        }

        File file = session.getFile();
        DocumentEntity entity = session.getEntity();
        if (refusals.whenFormatNotSavedIn(options.getEdition(), file)) {
            return;
        }

        File target = dialogs.chooseAnonymizedPdfTarget(file.getName());
        if (target == null) {
            return;
        }
        // Checked after the dialog, since only the chosen target can be compared with the open
        // file; the write checks again and may fail with SaveOverTheDocumentException.
        if (SaveRefusals.whenTargetInFolderEndingInSpace(target, notices) || refuseOverTheDocument(file, target)) {
            return;
        }

        // Captured before the write starts, so archiving sees the source as it was when the save
        // began; the capture is finished only on success.
        HistoryArchiving.Capture capture = archiving.capture(file, entity);

        // History stays blocked and the editor approved until saveFinished, which both the success
        // and failure handlers call.
        editorState.setHistoryBlocked(true);
        // cancel does nothing unless this flag is set, so a text save, which never sets it, cannot
        // be cancelled through cancel.
        editorState.setApproved(true);
        editorState.startExternalActivityWithDetail(DocumentActivity.SAVING, new PageProgress(file.getName(), 0, 0));

        // The field is replaced before the thread starts, so refuseWhileBusy and cancel see this
        // save from now on; the previous task is dropped.
        saveTask = pdfSaveTask(target, file, entity, capture);
        // A daemon thread does not keep the JVM alive; a close that must not cut the write short
        // waits through awaitFileWritten.
        Thread thread = new Thread(saveTask, "document-save");
        thread.setDaemon(true);
        // Set before the thread runs, so a concurrent close can never read a stale null and skip the wait.
        writing = thread;
        thread.start();
    }

    /**
     * @return whether a masked copy is still being written, so a close waits for it rather than clearing the document underneath the write
     */
    public boolean isWritingFile() {
        // Read into a local once, so the null check and isAlive see the same thread even if a new
        // save replaces the field meanwhile.
        Thread writing = this.writing;
        return writing != null && writing.isAlive();
    }

    /**
     * Blocks until the masked copy has been written, so a close does not clear the document underneath a render still using it.
     * An interrupt stops the wait and sets the thread's interrupt status again.
     */
    public void awaitFileWritten() {
        Thread writing = this.writing;
        if (writing == null) {
            return;
        }
        try {
            // Waits for the last thread started; a thread that has already ended returns at once.
            writing.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Stopped waiting for the masked copy to be written before closing.");
        }
    }

    /** Saves a masked copy of a text-based document, offering the source's extension. */
    public void saveTextFile() {
        if (refused()) {
            return;
        }
        File source = session.getFile();
        if (source == null) {
            log.info("Refused a text save: no document is open.");
            notices.refusal("Brak otwartego dokumentu", SaveNotices.noDocumentOpenNotice);
            return;
        }
        if (refusals.whenFormatNotSavedIn(options.getEdition(), source)) {
            return;
        }

        // The extension offered is the source's.
        String extension = FileNames.extension(source.getName());
        File target = dialogs.chooseAnonymizedTextTarget(FileNames.stripExtension(source.getName()), extension);
        if (target == null) {
            return;
        }
        if (SaveRefusals.whenTargetInFolderEndingInSpace(target, notices)
                || refuseOverTheDocument(source, target)) {
            return;
        }

        DocumentEntity entity = session.getEntity();
        HistoryArchiving.Capture capture = archiving.capture(source, entity);

        editorState.setHistoryBlocked(true);
        editorState.startExternalActivityWithDetail(DocumentActivity.SAVING, new PageProgress(source.getName(), 0, 0));

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws IOException {
                // Text saves pass the given LeftoverKeeper and no progress, while PDF saves keep
                // nothing and report pages.
                anonymizationService.save(session, entity,
                        options.getEdition(), target.toPath(), options.exportFor(source),
                        RenderProgress.NONE, leftovers);
                return null;
            }
        };
        // FX runs the handler on its application thread, so the editor state and notices are
        // touched only there.
        task.setOnSucceeded(e -> {
            String message = "Zapisano pomyślnie: " + target.getName();
            capture.finishSave(message, target.getName(), () -> saveFinished(source));
            List<String> messages = SaveWarnings.entityWarnings(
                    DocumentTypes.typeOf(source), entity);
            // The extra notice appears only when the entity has warnings for this document type;
            // otherwise the archiving message alone is shown.
            if (!messages.isEmpty()) {
                notices.told(new Notice(message, String.join("\n", messages)));
            }
        });
        task.setOnFailed(e -> {
            saveFinished(source);
            reportTextFailure(task.getException(), target, extension);
        });

        saveTask = task;
        Thread thread = new Thread(task, "document-save-text");
        thread.setDaemon(true);
        writing = thread;
        thread.start();
    }

    private void reportTextFailure(Throwable failure, File target, String extension) {
        // The order matters: a target found to be the document, then a demo refusal, then scope,
        // then a model refusal, and only then the generic error.
        if (reportedAsOverTheDocument(failure) || refusals.whenTheSaveRefusedInDemo(failure, target)) {
            return;
        }
        if (failure instanceof AnonymizationScopeException) {
            log.warn("Text save refused: {} is outside the licensed scope.", target);
            dialogs.showError("Zapis poza zakresem licencji", failure);
            return;
        }
        if (failure instanceof ModelSaveRefusedException refused) {
            log.warn("Text save of {} refused: {}", target, refused.getMessage());
            notices.refusal(refused.getMessage(), SaveNotices.fileSaveNotice(target.getName(), refused.getMessage()));
            return;
        }
        log.error("Could not save the masked {} file {}", extension.toUpperCase(), target, failure);
        // An out-of-memory failure shows just the format, for example "Błąd zapisu TXT", as its
        // message is of no use to the user; a null failure gives an empty detail.
        String message = ErrorMessages.isOutOfMemory(failure)
                ? "Błąd zapisu " + extension.toUpperCase()
                : "Błąd zapisu: " + (failure == null ? "" : failure.getMessage());
        notices.failure(message, SaveNotices.saveFailure(target.getName(), failure));
    }

    /**
     * Refuses a save whose target is the document itself, as it would overwrite the open file.
     */
    private boolean refuseOverTheDocument(File source, File target) {
        if (!AnonymizationService.isSameDocument(source, target.toPath())) {
            return false;
        }
        log.info("Save of {} refused: the chosen target is the document itself.", source.getName());
        notices.refusal(REFUSED_OVER_THE_DOCUMENT, SaveNotices.copyNotSavedNotice);
        return true;
    }

    /** @return whether the failure was the write finding its target to be the open document, telling the user so. */
    private boolean reportedAsOverTheDocument(Throwable failure) {
        if (!(failure instanceof SaveOverTheDocumentException)) {
            return false;
        }
        log.info("Save refused during the write: the target turned out to be the document itself.");
        notices.refusal(REFUSED_OVER_THE_DOCUMENT, SaveNotices.copyNotSavedNotice);
        return true;
    }

    /** @return whether a save is refused now. */
    private boolean refused() {
        return refusals.whenReadOnly() || refuseWhileBusy() || refusals.afterFailure();
    }

    /**
     * Refuses a save while another save of this editor is running.
     * One flow keeps one {@link #saveTask} and one writing thread, so a second save would overwrite them.
     */
    private boolean refuseWhileBusy() {
        // A running task or a still-writing thread of this flow refuses first; only then is the
        // wider busy state of the editor consulted.
        if ((saveTask != null && saveTask.isRunning()) || isWritingFile()) {
            log.info("Refused a save: another save of this editor is still running.");
            refusals.refuseSaveInFlight();
            return true;
        }
        return refusals.whileWorking();
    }

    /**
     * Cancels the running save; does nothing unless a save is in flight.
     */
    public void cancel() {
        if (!editorState.approved().get()) {
            return;
        }
        // Task.cancel returns false for a task that already ended, so the state is restored here
        // only when the cancel took hold; otherwise the task's own handlers restore it.
        if (saveTask != null && saveTask.isRunning() && saveTask.cancel()) {
            editorState.setHistoryBlocked(false);
            editorState.setApproved(false);
            editorState.startExternalActivity(DocumentActivity.IDLE);
            notices.line("Zapisywanie przerwane");
        }
    }

    /** Builds the task that writes the masked PDF on a worker thread. */
    private Task<Void> pdfSaveTask(File target, File source, DocumentEntity entity, HistoryArchiving.Capture capture) {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws IOException {
                anonymizationService.save(session, entity,
                        options.getEdition(), target.toPath(), options.exportFor(source),
                        progressMonitor(this, source.getName()), LeftoverKeeper.KEEP_NOTHING);
                return null;
            }
        };
        // finishSave runs saveFinished itself, so success releases the state only through the
        // capture.
        task.setOnSucceeded(e -> capture.finishSave("Zapisano PDF", target.getName(), () -> saveFinished(source)));
        task.setOnFailed(e -> {
            saveFinished(source);
            reportPdfFailure(task.getException(), target);
        });
        return task;
    }

    /** Passes page progress on to the FX thread and reports the task's cancellation to the writer. */
    private RenderProgress progressMonitor(Task<Void> task, String documentName) {
        return new RenderProgress() {
            @Override
            public void onPage(int page, int total) {
                Platform.runLater(() -> {
                    // A page can come in just after a cancel; writing it now would overwrite the state the cancel restored.
                    if (task.isCancelled()) {
                        return;
                    }
                    editorState.startExternalActivityWithDetail(DocumentActivity.SAVING, new PageProgress(documentName, page, total));
                });
            }

            @Override
            public boolean cancelled() {
                // The writer polls this between pages to stop early once the task is cancelled.
                return task.isCancelled();
            }
        };
    }

    /** Releases the state the save set, whether it succeeded or failed. */
    private void saveFinished(File source) {
        editorState.setApproved(false);
        editorState.setHistoryBlocked(false);
        editorState.startExternalActivity(DocumentActivity.IDLE);
        // Compared by reference: a document closed or replaced since the save began holds a
        // different File, which is only logged.
        if (session.getFile() != source) {
            log.info("Save of {} finished after its document was closed.", source.getName());
        }
    }

    private void reportPdfFailure(Throwable failure, File target) {
        if (reportedAsOverTheDocument(failure) || refusals.whenTheSaveRefusedInDemo(failure, target)) {
            return;
        }
        if (failure instanceof AnonymizationScopeException) {
            log.warn("PDF save refused: {} is outside the licensed scope.", target);
            dialogs.showError("Zapis poza zakresem licencji", failure);
            return;
        }
        log.error("Could not save the masked PDF {}", target, failure);
        notices.failure("Błąd zapisu PDF", SaveNotices.saveFailure(target.getName(), failure));
    }
}
