package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import java.util.List;

/**
 * The question asked when another document is to be opened while the open one has unsaved changes:
 * go back, discard the changes and open, or, where saving is possible, save and open.
 */
public final class UnsavedDocumentCard {

    private static final String TITLE = "Niezapisane zaznaczenia";
    private static final String BODY = "Otwarty dokument ma niezapisane zmiany.";

    private static final String DISCARD = "Odrzuć zmiany i otwórz";

    private static final String BACK = "Wróć do dokumentu";

    static ThreeChoiceCardController.Content content() {
        return new ThreeChoiceCardController.Content(TITLE, BODY);
    }

    /** The answers; saving is offered only when {@code canSave}. */
    static List<ThreeChoiceCardController.Choice> choices(boolean canSave, Runnable saveAndOpen, Runnable discardAndOpen) {
        // The way back does nothing by itself; when asked through ThreeChoiceCardController.ask,
        // its wrapper still hides the overlay.
        var wayBack = new ThreeChoiceCardController.Choice(
                BACK, ThreeChoiceCardController.Style.SECONDARY, () -> {
                });
        var discard = new ThreeChoiceCardController.Choice(
                DISCARD, ThreeChoiceCardController.Style.DANGER, discardAndOpen);
        // Without saving, the card gets two choices, which is still within the two-to-three range
        // that wayBack() accepts.
        if (!canSave) {
            return List.of(wayBack, discard);
        }
        var save = new ThreeChoiceCardController.Choice(
                "Zapisz pracę i otwórz",
                ThreeChoiceCardController.Style.PRIMARY, saveAndOpen);
        // Exactly one SECONDARY choice in either list, as ThreeChoiceCardController.wayBack
        // requires.
        return List.of(wayBack, discard, save);
    }

    /** Asks on the scene's overlay with the real card. */
    public static void ask(ModalOverlay overlay, boolean canSave, Runnable saveAndOpen, Runnable discardAndOpen) {
        ask(overlay, canSave, saveAndOpen, discardAndOpen, ThreeChoiceCardController.REAL_CARD);
    }

    /** Asks with the given loader, see {@link ThreeChoiceCardController#ask(ModalOverlay, ThreeChoiceCardController.Content, List, ThreeChoiceCardController.Loader)}. */
    static void ask(
            ModalOverlay overlay,
            boolean canSave,
            Runnable saveAndOpen,
            Runnable discardAndOpen,
            ThreeChoiceCardController.Loader loader) {
        ThreeChoiceCardController.ask(
                overlay, content(), choices(canSave, saveAndOpen, discardAndOpen), loader);
    }

    private UnsavedDocumentCard() {}
}
