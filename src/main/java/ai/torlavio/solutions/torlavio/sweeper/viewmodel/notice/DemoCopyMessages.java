package ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Wording around the demo edition not saving files.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DemoCopyMessages {

    private static final String fullVersionNote = "Zapis jest dostępny w pełnej wersji programu.";

    private static final String previewHint = "Zamaskowany tekst można zobaczyć przyciskiem „Podgląd”.";

    /** The demo rule for the given format, without a closing full stop. */
    public static String demoSaveBlocked(String formatName) {
        // No trailing full stop, so callers can append a colon or a further sentence; with a
        // format name of "DOCX" the result ends in "plików DOCX".
        return "Wersja Demo nie zapisuje plików " + formatName;
    }

    /** The demo rule followed by the note that the full version saves the file. */
    public static String demoSaveBlockedWithNote(String formatName) {
        return demoSaveBlocked(formatName) + ". " + fullVersionNote;
    }

    /** The demo rule as a notice, pointing the user to the preview and the full version. */
    public static Notice notSavedNotice(String formatName) {
        // Sentence order is fixed: the rule, then the preview hint, then the full version note,
        // each joined by a single space.
        return new Notice("Nie zapisano pliku",
                demoSaveBlocked(formatName) + ". " + previewHint + " " + fullVersionNote);
    }
}
