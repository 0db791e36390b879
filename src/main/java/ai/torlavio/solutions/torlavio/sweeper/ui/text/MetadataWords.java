package ai.torlavio.solutions.torlavio.sweeper.ui.text;

import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.fenvavio.documents.save.MetadataChoice;

import lombok.experimental.UtilityClass;

/**
 * Polish words for metadata — the sentence under the save-metadata picker and what the picker's choices
 * are called.
 */
@UtilityClass
public final class MetadataWords {

    public static final String TITLE = "Metadane w kopii";

    /** Shown when the project has no saved metadata choice, so metadata is kept. */
    public static final String KEPT_FOR_WANT_OF_A_CHOICE =
            "Ten projekt nie ma zapisanego wyboru metadanych, wi\u0119c zostawia je w kopii.";

    /**
     * The switch covers both choices with no default, so adding a choice to MetadataChoice stops
     * this from compiling until it is named here.
     */
    public static String name(final MetadataChoice choice) {
        return switch (choice) {
            case REMOVE -> "Usu\u0144 metadane";
            case KEEP -> "Zostaw metadane";
        };
    }

    /** The spreadsheet extension the qualification below is about. */
    private static final String XLSX = "xlsx";

    /** The sentence the save-metadata picker shows under itself. */
    private static final String SENTENCE =
            "\u201eUsu\u0144 metadane\u201d zapisuje kopi\u0119 jak nowy plik: bez w\u0142a\u015bciwo\u015bci pliku (np. autora), bez komentarzy i bez innych informacji zapisanych poza tre\u015bci\u0105 dokumentu. "
            + "\u201eZostaw metadane\u201d zostawia je: komentarze z zamaskowanymi danymi, a odbiorca je zobaczy. Pliki txt i csv nie maj\u0105 metadanych.";

    /** Appended when xlsx files are allowed. */
    private static final String XLSX_AS_BEFORE =
            "W tym wydaniu dotyczy tylko plików docx; pliki xlsx zapisują się jak dotąd.";

    /** {@link #SENTENCE}, with the spreadsheet qualification when xlsx files are allowed. */
    public static String sentenceUnder(final ExtensionSet allowed) {
        // Without xlsx among the allowed extensions the sentence stays bare; with it, the
        // qualification follows after one space.
        if (!allowed.extensions().contains(XLSX)) {
            return SENTENCE;
        }
        return SENTENCE + ' ' + XLSX_AS_BEFORE;
    }
}
