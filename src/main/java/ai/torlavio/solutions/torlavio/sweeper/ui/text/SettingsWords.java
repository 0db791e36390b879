package ai.torlavio.solutions.torlavio.sweeper.ui.text;

import lombok.experimental.UtilityClass;

/**
 * Polish words for the notice that the programme's settings went back to their defaults, and the
 * button that closes it.
 */
@UtilityClass
public final class SettingsWords {

    // --- The defaults notice ------------------------------------------------------------

    /** The popup's window title. */
    public static final String RESET_TITLE = "Ustawienia programu";

    /** The popup's body, as one string with its paragraphs separated by blank lines. */
    public static final String RESET =
            "Od wersji 2.5.0 ustawienia programu wróciły do wartości domyślnych, w tym typy danych i znaki maskowania.\n"
            + "\n"
            + "Bez zmian zostały wagi i progi w sekcji „Punktacja pól”, liczba wątków OCR oraz zapisywanie historii dokumentów i jej limity.\n"
            + "\n"
            + "Teraz domyślnie zaznaczone są typy z grupy „Dane wytypowane”, oprócz oznaczonych BETA, a ręczny obrót strony jest zapisywany w eksporcie. W\u0142asne wartości można ustawić ponownie w oknie „Ustawienia”.";

    /** The button that closes the notice. */
    public static final String CLOSE = "Zamknij";
}
