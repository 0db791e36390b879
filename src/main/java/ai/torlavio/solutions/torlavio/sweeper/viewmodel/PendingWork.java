/*
 * Lists the kinds of unfinished work, from engine activity to saves and archiving, with no
 * behavior attached.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

public enum PendingWork {

    ENGINE_WORKING,
    UNSAVED_REVIEW,
    UNSAVED_DOCUMENT,
    OPEN_DOCUMENT_LEFT_HISTORY,
    ARCHIVING_TO_HISTORY,
    REVIEW_SAVE_STOPPABLE,
    REVIEW_SAVE_UNSTOPPABLE,
    SAVING_FILE

}
