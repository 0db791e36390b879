package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.ResumeChecks;
import ai.torlavio.solutions.torlavio.sweeper.util.DaemonExecutors;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.ErrorMessages;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import javafx.application.Platform;

import lombok.extern.slf4j.Slf4j;

/**
 * Filing a save, and why not.
 *
 * <p>Refusals tied to the editor's state are judged first by
 * {@link SaveRefusals}. When the open document has a {@link ModelSource},
 * the file is then compared with what was read, on the worker, while the
 * document is veiled; the work is filed only if the file is unchanged.
 */
@Slf4j
public final class WorkSaveFlow {

    /** Whether the file behind the open document changed since it was read. */
    @FunctionalInterface
    interface SourceCheck {
        boolean changed(File document, ModelSource read) throws IOException;
    }

    /** What comparing the file with its read said. */
    private enum Comparison { SAME, CHANGED, OUT_OF_MEMORY, FAILED }

    private final PdfPageRenderer session;
    private final DocumentEditorModel editorState;
    private final HistoryArchiving archiving;
    private final EditorNotices notices;
    private final SaveRefusals refusals;
    private final Executor worker;
    private final Executor fx;
    private final SourceCheck sourceCheck;

    public WorkSaveFlow(PdfPageRenderer session,
                        DocumentEditorModel editorState,
                        HistoryArchiving archiving,
                        EditorNotices notices) {
        this(session, editorState, archiving, notices,
                DaemonExecutors.create("work-save-check"),
                Platform::runLater, ResumeChecks::sourceChanged);
    }

    /** As the above, with the worker, the {@code fx} hand-off and the comparison with the file supplied. */
    WorkSaveFlow(PdfPageRenderer session,
                 DocumentEditorModel editorState,
                 HistoryArchiving archiving,
                 EditorNotices notices,
                 Executor worker,
                 Executor fx,
                 SourceCheck sourceCheck) {
        this.session = session;
        this.editorState = editorState;
        this.archiving = archiving;
        this.notices = notices;
        this.refusals = new SaveRefusals(editorState, notices);
        this.worker = worker;
        this.fx = fx;
        this.sourceCheck = sourceCheck;
    }

    /**
     * Files the work in the history store (see {@link HistoryArchiving#capture}),
     * handing {@code afterSaved} on to the filing.
     *
     * <p>The file is compared with what was read only when the open
     * document has a model source.
     */
    public void save(Runnable afterSaved) {
        // The settings check comes before every other refusal, so a switched-off history is
        // reported even when the editor is also read-only or busy.
        if (!editorState.isEnabled()) {
            log.info("Refused to keep the work: the history is switched off in the settings.");
            notices.refusal("Historia jest wyłączona w Ustawieniach", SaveNotices.historyDisabledNotice);
            return;
        }
        // Each refusal reports itself and returns true, so at most one refusal notice is shown per
        // save.
        if (refusals.whenReadOnly()) return;
        if (refusals.whileWorking()) return;
        if (refusals.afterFailure()) return;
        File file = session.getFile();
        if (file == null) {
            log.info("Refused to keep the work: no document is open.");
            notices.refusal("Brak otwartego dokumentu", SaveNotices.noDocumentOpenNotice);
            return;
        }
        // The capture is taken before any comparison, so the work filed after the worker returns
        // is what was present when save was called, not what was edited meanwhile.
        HistoryArchiving.Capture capture = archiving.capture(file, session.getEntity());
        // Documents without a model source are filed at once on the calling thread; only those
        // with one go through the worker.
        ModelSource modelSource = session.getEntity().getModelSource();
        if (modelSource == null) {
            file(file, capture, afterSaved);
        } else {
            checkThenFile(file, modelSource, capture, afterSaved);
        }
    }

    /** Compares the file with its read on the worker, then decides on the FX thread. */
    private void checkThenFile(File file, ModelSource modelSource, HistoryArchiving.Capture capture, Runnable afterSaved) {
        // The veil goes up before the worker starts and comes down only in afterCheck, which runs
        // for every comparison outcome, so it is always lifted.
        archiving.raiseVeil(file);
        worker.execute(() -> {
            Comparison comparison = compare(file, modelSource);
            // The decision is handed back through fx so that notices and filing run on the FX
            // thread, never on the worker.
            fx.execute(() -> afterCheck(file, comparison, capture, afterSaved));
        });
    }

    /** Lifts the veil, then files when the file is unchanged and tells why not otherwise. */
    private void afterCheck(File file, Comparison comparison, HistoryArchiving.Capture capture, Runnable afterSaved) {
        // Lifted before the switch so a refusal or failure notice is not left behind a veil.
        archiving.liftVeil();
        switch (comparison) {
            case SAME -> file(file, capture, afterSaved);
            case CHANGED -> {
                log.warn("Refused to keep the work: {} changed since it was read.", file.getName());
                notices.refusal("Plik zmienił się od otwarcia. Otwórz go ponownie, aby wyszukać dane od nowa.",
                        SaveNotices.fileSaveNotice(file.getName(),
                                "Plik zmienił się od otwarcia. Otwórz go ponownie, aby wyszukać dane od nowa."));
            }
            case OUT_OF_MEMORY -> notices.failure(null,
                    SaveNotices.fileSaveNotice(file.getName(), ErrorMessages.outOfMemoryNotice));
            case FAILED -> notices.failure(null,
                    SaveNotices.fileSaveNotice(file.getName(), "Nie udało się odczytać tego pliku."));
        }
    }

    /** Hands the captured work to the store, reporting a store that keeps no history. */
    private void file(File file, HistoryArchiving.Capture capture, Runnable afterSaved) {
        // A false return means the store keeps no history in this run; afterSaved then does not
        // get handed on by this flow.
        if (capture.file(null, afterSaved)) return;
        log.error("Asked to keep {} in the history, but this run keeps none.", file.getName());
        notices.failure("Ten edytor nie zapisuje historii", SaveNotices.historyNotSavedNotice);
    }

    /** The file compared with its read. */
    private Comparison compare(File file, ModelSource modelSource) {
        try {
            // Only a positive report of change refuses the save; the comparison itself cannot veto
            // on read trouble.
            return sourceCheck.changed(file, modelSource) ? Comparison.CHANGED : Comparison.SAME;
        } catch (IOException ioException) {
            // An unreadable file is left to the filing, which reports the problem itself.
            log.warn("Could not read {} to compare it with its read ({}); the filing tells why.",
                    file.getName(), ioException.getClass().getSimpleName());
            // Treated as unchanged on purpose: the filing reads the file again and reports the
            // unreadable file itself, so refusing here would hide that report.
            return Comparison.SAME;
        } catch (RuntimeException | Error t) {
            log.error("Comparing {} with its read failed.", file.getName(), t);
            // Errors are caught as well so an out-of-memory during the comparison becomes a notice
            // instead of killing the worker and leaving the veil up.
            return ErrorMessages.isOutOfMemory(t) ? Comparison.OUT_OF_MEMORY : Comparison.FAILED;
        }
    }
}
