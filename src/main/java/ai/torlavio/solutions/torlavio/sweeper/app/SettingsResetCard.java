/*
 * Shows a notice card saying the program's settings were reset to defaults.
 * PreferencesReset.offerReset gets a callback and decides whether to call it. When called, the
 * callback queues the card on the modal overlay with showWhenFree, so the card waits until the
 * overlay is free.
 */
package ai.torlavio.solutions.torlavio.sweeper.app;

import ai.torlavio.solutions.torlavio.sweeper.service.setting.PreferencesReset;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.NoticeCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

/**
 * Tells the user that the program's settings were reset to their defaults, once that notice is due.
 */
final class SettingsResetCard {

    static void offer(PreferencesReset settings, ModalOverlay overlay) {
        // The recordTold value from offerReset goes unchanged to showWhenFree together with the
        // card. The card's only button closes it through overlay::hide.
        settings.offerReset(recordTold -> overlay.showWhenFree(
                NoticeCardController.load(
                        "Ustawienia programu",
                        "Od wersji 2.5.0 ustawienia programu wróciły do wartości domyślnych, "
                                + "w tym typy danych i znaki maskowania.\n\n"
                                + "Bez zmian zostały wagi i progi w sekcji „Punktacja pól”, "
                                + "liczba wątków OCR oraz zapisywanie historii dokumentów i jej limity.\n\n"
                                + "Teraz domyślnie zaznaczone są typy z grupy „Dane wytypowane”, "
                                + "oprócz oznaczonych BETA, a ręczny obrót strony jest zapisywany "
                                + "w eksporcie. Własne wartości można ustawić ponownie w oknie "
                                + "„Ustawienia”.",
                        "Zamknij",
                        overlay::hide),
                recordTold));
    }

    /**
     * No instances: the class is used only through its static offer.
     */
    private SettingsResetCard() {}
}
