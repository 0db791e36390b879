package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizationService;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.DemoSaveRefusedException;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TrailingSpaceSegment;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.DemoCopyMessages;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;

import java.io.File;
import java.util.Optional;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

/**
 * Checks whether a save may go ahead and, when it may not, tells the user why.
 * Each check returns {@code true} when it refused the save.
 */
@Slf4j
public final class SaveRefusals {

    private final DocumentEditorModel editorState;
    private final EditorNotices notices;

    /**
     * Refuses a save while the editor shows a file only for preview.
     */
    boolean whenReadOnly() {
        if (!editorState.isLoading()) {
            return false;
        }
        log.info("Refused a save: the editor is showing a finished file for preview.");
        notices.refusal("Plik jest otwarty tylko do podgl\u0105du \u2014 nie mo\u017cna go zapisa\u0107", SaveNotices.readOnlyNotice);
        return true;
    }

    /**
     * Refuses a save while the document is busy, with a notice matching the activity.
     */
    boolean whileWorking() {
        DocumentActivity activity = editorState.activity();
        if (!activity.isWorking()) {
            return false;
        }
        log.info("Refused a save: the editor is busy ({}).", activity);
        switch (activity) {
            case IDLE, FAILED, SCAN_FAILED -> throw new IllegalStateException("a document at rest is not working");
            case LOADING, PREPARING -> refuseWhileOpening();
            case SAVING, ARCHIVING -> refuseSaveInFlight();
            case SCANNING -> notices.refusal("Trwa skanowanie \u2014 poczekaj na jego koniec", SaveNotices.scanInProgressNotice);
            default -> {
            }
        }
        return true;
    }

    /**
     * Runs the checks that come before a save started by the host.
     */
    public boolean beforeHostSave() {
        return whileReplaced() || whileWorking() || afterFailure() || withNoDocumentReady();
    }

    /**
     * Refuses a save while a document replacing the open one is being read.
     */
    private boolean whileReplaced() {
        if (!editorState.isBlocking()) {
            return false;
        }
        log.info("Refused a save: a document that replaces the open one is being read.");
        refuseWhileOpening();
        return true;
    }

    /**
     * Refuses a save when no document is ready.
     */
    private boolean withNoDocumentReady() {
        if (editorState.isFinished()) {
            return false;
        }
        log.info("Refused a save: no document is on screen with its scan.");
        notices.refusal("Brak otwartego dokumentu", SaveNotices.noDocumentOpenNotice);
        return true;
    }

    private void refuseWhileOpening() {
        notices.refusal("Plik jeszcze si\u0119 otwiera \u2014 poczekaj chwil\u0119", SaveNotices.fileOpeningNotice);
    }

    /**
     * Refuses a save after the document failed to open or to be scanned.
     */
    boolean afterFailure() {
        Notice failure = switch (editorState.activity()) {
            case FAILED -> SaveNotices.fileNotOpenedNotice;
            case SCAN_FAILED -> SaveNotices.scanFailedNotice;
            default -> null;
        };
        if (failure == null) {
            return false;
        }
        log.info("Refused a save: the last thing done to the document failed ({}).", editorState.activity());
        notices.refusal(failure.title(), failure);
        return true;
    }

    void refuseSaveInFlight() {
        notices.refusal("Zapis jest ju\u017c w toku", SaveNotices.saveInProgressNotice);
    }

    /**
     * Refuses a save when the edition saves no copy of the source's format.
     */
    boolean whenFormatNotSavedIn(Edition edition, File source) {
        Optional<String> demo = AnonymizationService.demoSaveName(edition, source);
        if (demo.isEmpty()) {
            return false;
        }
        log.info("Refused a save: Demo saves no copy of a {} file.", demo.get());
        tellDemoWritesNo(demo.get(), notices);
        return true;
    }

    /**
     * Tells the user that the Demo saves no copy of a {@code format} file.
     */
    public static void tellDemoWritesNo(String format, EditorNotices notices) {
        notices.refusal(DemoCopyMessages.demoSaveBlocked(format), DemoCopyMessages.notSavedNotice(format));
    }

    /**
     * Reports a save that failed because the Demo refused it.
     */
    boolean whenTheSaveRefusedInDemo(Throwable failure, File target) {
        if (failure instanceof DemoSaveRefusedException refused) {
            log.warn("Save of {} refused: Demo saves no copy of a {} file.", target, refused.format());
            notices.refusal(DemoCopyMessages.demoSaveBlocked(refused.format()),
                    SaveNotices.fileSaveNotice(target.getName(), refused.getMessage()));
            return true;
        }
        return false;
    }

    /**
     * Refuses writing {@code target} when a folder on its path ends in a space.
     */
    public static boolean whenTargetInFolderEndingInSpace(File target, EditorNotices notices) {
        Optional<TrailingSpaceSegment> trailing = TrailingSpaceSegment.findTrailingSpaceSegment(target);
        if (trailing.isEmpty()) {
            return false;
        }
        log.info("Refused writing {}: a folder on its path ends in a space, which Java does not write through.",
                target.getName());
        String message = SaveNotices.unwritableFolderMessage(trailing.get().segment());
        notices.refusal(message, SaveNotices.fileSaveNotice(target.getName(), message));
        return true;
    }

    @Generated
    public SaveRefusals(DocumentEditorModel editorState, EditorNotices notices) {
        this.editorState = editorState;
        this.notices = notices;
    }

}
