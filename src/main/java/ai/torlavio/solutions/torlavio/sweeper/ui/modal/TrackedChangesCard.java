package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

/**
 * The question asked about a document with tracked changes nobody confirmed: accept them and open it,
 * or do not open it.
 */
public final class TrackedChangesCard {

    static final String TITLE = "Poprawki w dokumencie";

    static final String BODY = "Ten dokument ma poprawki, których nikt nie potwierdził. Mogą nie być "
            + "uzgodnione. Kopia będzie miała tekst końcowy: poprawki staną się ostateczne, a stary "
            + "tekst nie trafi do pliku. Oryginał się nie zmieni. Gdy się rozmyślisz, zamknij "
            + "dokument bez zapisu.";

    static final String ACCEPT = "Zaakceptuj poprawki i otwórz";
    static final String DECLINE = "Nie otwieraj";

    static QuestionCardController.Content content() {
        return new QuestionCardController.Content(
                TITLE, BODY, ACCEPT, DECLINE,
                false,
                true
        );
    }

    /**
     * Asks the question on the scene's overlay — once the card is closed, runs {@code accept} if the
     * user accepted and {@code decline} on any other way out.
     */
    public static void ask(ModalOverlay overlay, Runnable accept, Runnable decline) {
        // A one-element array because the lambda cannot assign a local; the close callback reads
        // it after either button has hidden the overlay.
        var accepted = new boolean[] {false};
        overlay.showUntilClosed(QuestionCardController.load(content(),
                () -> {
                    accepted[0] = true;
                    overlay.hide();
                },
                overlay::hide
        ), () -> (accepted[0] ? accept : decline).run());
    }

    private TrackedChangesCard() {}
}
