package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

/**
 * Handles the save keys of the editor, refusing them where the screen does not allow a save.
 */
@Slf4j
public final class SaveKeys {

    /** The refusal shown when the screen does not allow the save key. */
    private static final String REFUSAL = "Ctrl+S nie jest dost\u0119pny na tym ekranie";

    private final Screen screen;

    /**
     * Saves the work; on a screen that keeps no history, saves the PDF instead.
     */
    public void workKey() {
        if (!screen.keepsHistory()) {
            pdfKey();
            return;
        }
        if (!refused()) {
            screen.saveWork();
        }
    }

    /**
     * Saves the PDF unless the save is refused.
     */
    public void pdfKey() {
        if (!refused()) {
            screen.savePdf();
        }
    }

    /**
     * Returns {@code true} if the save key is to be ignored or refused, telling the user when it
     * is refused.
     */
    private boolean refused() {
        if (screen.cardIsUp()) {
            log.info("Ignored a save key: a card is standing over the editor, and a save would start under it.");
            return true;
        }
        if (screen.refusesSave()) {
            log.info("Refused a save key: this screen carries no button for an anonymized-copy save.");
            screen.refuse(REFUSAL, SaveNotices.shortcutsDisabledNotice);
            return true;
        }
        return false;
    }

    @Generated
    public SaveKeys(Screen screen) {
        this.screen = screen;
    }

    /**
     * The screen the save keys act on.
     */
    public interface Screen {

        /**
         * Whether the screen keeps a work history.
         */
        boolean keepsHistory();

        /**
         * Whether the screen refuses saving by key.
         */
        boolean refusesSave();

        /**
         * Whether a card is standing over the editor.
         */
        boolean cardIsUp();

        /**
         * Tells the user that the save was refused.
         *
         * @param message the refusal text
         * @param notice  the notice to show
         */
        void refuse(String message, Notice notice);

        /**
         * Saves the work.
         */
        void saveWork();

        /**
         * Saves the PDF.
         */
        void savePdf();

    }

}
