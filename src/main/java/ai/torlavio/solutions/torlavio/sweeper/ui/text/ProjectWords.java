/*
 * Holds fixed Polish strings for a project screen, with no methods or state: a notice that the
 * settings file changed outside the application, labels for the cover picker, and short labels
 * paired with longer notes for projects or file histories saved by a newer version.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.text;

import lombok.experimental.UtilityClass;

/**
 * The Polish words a project shows: its cover, its states and its file history.
 */
@UtilityClass
public final class ProjectWords {

    public static final String CONFIG_CHANGED_OUTSIDE =
            "Plik ustawień tego projektu został zmieniony poza aplikacją.";

    // --- The cover ----------------------------------------------------------------------

    public static final String COVER_TITLE = "Nakładka / szablony";

    /** The option for no cover. */
    public static final String NO_COVER = "Brak";

    public static final String DOCUMENT_TEMPLATES = "Szablony dokumentów";

    // --- Preflight guard ----------------------------------------------------------------

    public static final String BLOCKED = "Zablokowany";

    /**
     * Short state label; SAVED_BY_NEWER_VERSION_NOTE below gives the full explanation.
     */
    public static final String SAVED_BY_NEWER_VERSION = "Z nowszej wersji";

    public static final String SAVED_BY_NEWER_VERSION_NOTE =
            "Ten projekt zapisała nowsza wersja programu. Ta wersja go nie otwiera i nie przetwarza jego plików.";

    // --- File history -------------------------------------------------------------------

    public static final String HISTORY_FROM_NEWER_VERSION_TITLE = "Historia z nowszej wersji";

    /**
     * Says this version leaves the file history unchanged, so saved files are not added to it.
     */
    public static final String HISTORY_FROM_NEWER_VERSION =
            "Historię plików zapisała nowsza wersja programu. Ta wersja jej nie zmienia: zapisane pliki nie trafią do historii.";
}
