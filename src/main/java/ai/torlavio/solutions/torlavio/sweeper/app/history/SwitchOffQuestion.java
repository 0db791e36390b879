package ai.torlavio.solutions.torlavio.sweeper.app.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.ThreeChoiceCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The three-way question asked when the history is switched off: cancel, switch it
 * off and keep the existing entries, or clear the history and then switch it off.
 */
final class SwitchOffQuestion {

    private final ModalOverlay overlay;
    private final HistoryCardFlow cards;
    private final ThreeChoiceCardController.Loader loader;

    SwitchOffQuestion(ModalOverlay overlay, HistoryCardFlow cards) {
        // Production path; the other constructor lets a different loader stand in for the real
        // card.
        this(overlay, cards, ThreeChoiceCardController.REAL_CARD);
    }

    /** Loads its card through the {@code loader} — {@link ThreeChoiceCardController#REAL_CARD}
     *  by default. */
    SwitchOffQuestion(ModalOverlay overlay, HistoryCardFlow cards,
                      ThreeChoiceCardController.Loader loader) {
        this.overlay = overlay;
        this.cards = cards;
        this.loader = loader;
    }

    /**
     * Asks. {@code keepAndSwitch} turns the setting off while leaving the entries where
     * they are; {@code clearAndSwitch} is handed to the clearing question.
     */
    void ask(List<ArchiveEntry> entries, Runnable keepAndSwitch, BooleanSupplier clearAndSwitch) {
        // The choices are passed in cancel, keep, clear order, matching the card's three buttons.
        ThreeChoiceCardController.ask(
            overlay,
            HistoryCards.switchOff(entries),
            choices(keepAndSwitch, clearAndSwitch),
            loader);
    }

    private List<ThreeChoiceCardController.Choice> choices(Runnable keepAndSwitch,
                                                           BooleanSupplier clearAndSwitch) {
        // Cancel does nothing; the overlay's own handling closes the card.
        return List.of(
            new ThreeChoiceCardController.Choice("Anuluj", ThreeChoiceCardController.Style.SECONDARY, () -> { }),
            new ThreeChoiceCardController.Choice("Wyłącz i zostaw historię", ThreeChoiceCardController.Style.PRIMARY, keepAndSwitch),
            new ThreeChoiceCardController.Choice("Wyłącz i wyczyść historię", ThreeChoiceCardController.Style.DANGER,
                () -> cards.askClear(overlay::hide, clearAndSwitch)));
    }
}
