package ai.torlavio.solutions.torlavio.sweeper.viewmodel.history;

import lombok.experimental.UtilityClass;

/**
 * History texts shared across windows.
 */
@UtilityClass
public class HistoryMessages {

    public final String HISTORY_DISABLED_TEXT = "Historia jest wyłączona w Ustawieniach";

    /** Shown when a document from history is open only in the program. */
    public final String OPENED_IN_APP_TEXT = "Dokument z historii jest otwarty tylko w programie.";

    /**
     * The first sentence repeats OPENED_IN_APP_TEXT word for word, so changing one text means
     * changing the other.
     */
    public final String SAVE_AS_HINT =
        "Dokument z historii jest otwarty tylko w programie. Aby zapisać go w innym miejscu, "
            + "użyj „Zapisz jako…” — zapisze zanonimizowaną kopię.";
}
