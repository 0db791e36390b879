/*
 * Turns document read refusals and save notices into Polish text for the user. readRefusalText
 * sorts a refusal by its runtime type: standard and OOXML refusals each go to their own switch,
 * the DOCX alt-chunk constant has its own text, and anything else gets the suggestion to save as
 * PDF. saveNoticeText gives each notice kind one sentence, and most sentences carry the notice
 * count in a Polish plural form picked by isFewPluralForm. Shared constants let several refusals
 * show the same wording.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice;

import ai.torlavio.solutions.torlavio.sweeper.entity.SaveNotice;
import ai.fenvavio.documents.formats.docx.DocxReadRefusal;
import ai.fenvavio.documents.formats.ooxml.OoxmlReadRefusal;
import ai.fenvavio.documents.read.ReadRefusal;
import ai.fenvavio.documents.read.StandardReadRefusal;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Messages describing problems reading or saving a document.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class SaveNoticeMessages {
    /**
     * Shared by the EMBEDDED_OBJECT and MACROS standard refusals.
     */
    private static final String embeddedObjectOrMacros = "Plik zawiera osadzony obiekt albo makro," +
            " których program nie potrafi zanonimizować. Usuń je w Wordzie i otwórz plik ponownie.";
    /**
     * Shared by the TOO_LARGE and TOO_MANY_BLOCKS standard refusals.
     */
    private static final String fileTooLarge = "Plik jest za duży, aby go otworzyć.";
    /**
     * Shared by DAMAGED, NOT_THIS_FORMAT and NO_REGISTERED_FORMAT, so an unreadable file and a
     * file of the wrong format get the same advice.
     */
    private static final String damagedFile = "Plik jest uszkodzony albo nie jest dokumentem Word." +
            " Otwórz go w Wordzie, zapisz ponownie i spróbuj jeszcze raz.";
    /**
     * Used both by the standard UNEQUAL_COPIES refusal and by the OOXML ALTERNATE_CONTENT refusal,
     * so the user sees one wording for both.
     */
    private static final String unequalCopies = "Plik zawiera pole tekstowe, którego dwie zapisane" +
            " kopie się różnią. Zapisz plik ponownie w Wordzie i otwórz go jeszcze raz.";
    private static final String unmaskedPartsSuffix = " w miejscach, których program nie czyta.";

    /**
     * Fallback text for any refusal that no other case matches, both here and in
     * standardRefusalText.
     */
    private static final String unsupportedContentPdf = "Plik zawiera treść," +
            " której ta wersja programu jeszcze nie potrafi zanonimizować." +
            " Zapisz go w Wordzie jako PDF i otwórz PDF.";

    /**
     * Starts with a space because it is appended straight after a notice sentence that ends in a
     * full stop.
     */
    private static final String removeMetadataHint = " Żeby zapisać kopię bez komentarzy," +
            " wybierz „Usuń metadane” i zapisz ponownie. Ustawienie dotyczy też następnych plików.";

    /** Explains why a document could not be read. */
    public static String readRefusalText(ReadRefusal refusal) {
        // A pattern switch with no null case throws NullPointerException on a null refusal; the
        // type patterns are tried before the ALT_CHUNK constant.
        return switch (refusal) {
            case StandardReadRefusal standard -> standardRefusalText(standard);
            case OoxmlReadRefusal ooxml -> ooxmlRefusalText(ooxml);
            case DocxReadRefusal.ALT_CHUNK -> "Plik zawiera wstawiony dokument w innym formacie." +
                    " Zapisz plik ponownie w Wordzie i otwórz go jeszcze raz.";
            // Any other ReadRefusal implementation, or any DocxReadRefusal other than ALT_CHUNK,
            // ends up here.
            default -> unsupportedContentPdf;
        };
    }

    /**
     * The switch has no default, so it must cover every SaveNotice.Kind; adding a kind stops
     * compilation until it gets a text.
     */
    public static String saveNoticeText(SaveNotice notice) {
        return switch (notice.kind()) {
            case LEFTOVERS_KEPT -> leftoversKeptText(notice.count());
            case COMMENTS_KEPT -> "W kopii zostały komentarze (" + notice.count()
                    + "), z zamaskowanymi danymi. Odbiorca je zobaczy.";
            case COMMENTS_REMOVED -> "Komentarze (" + notice.count()
                    + ") nie trafiły do kopii.";
            case CHANGES_ACCEPTED -> "Poprawki zostały zaakceptowane: kopia ma tekst końcowy.";
            case HIDDEN_COPIES_MASKED -> maskedCopiesText(notice.count());
            case NOTES_REMOVED -> leftoverNotesText(notice.count());
            case LEFTOVER_KEPT_IN_PLACES -> "Na Twoje polecenie 1 zatwierdzona wartość została"
                    + " w miejscach, których program nie czyta.";
            case PRINTER_SETTINGS_REMOVED -> "Usunięto ustawienia drukarki.";
            case SIGNATURE_REMOVED -> "Usunięto podpis cyfrowy: po maskowaniu i tak" +
                    " byłby nieważny.";
        };
    }

    /** {@link #saveNoticeText}, plus how to save without comments when comments were kept. */
    public static String saveNoticeWithHint(SaveNotice notice) {
        var text = saveNoticeText(notice);
        // Only COMMENTS_KEPT gets the hint, because only then does the copy still hold comments
        // that the "Usuń metadane" setting could drop.
        return notice.kind() == SaveNotice.Kind.COMMENTS_KEPT ? text + removeMetadataHint : text;
    }

    /**
     * Picks one of three forms: exactly 1 is singular, a "few" count such as 3 or 22 gives
     * "przypisy", and any other count, including 0, 5, 12 or 21, gives "przypisów".
     */
    private static String leftoverNotesText(int count) {
        if (count == 1) {
            return "Razem z usuniętym fragmentem odszedł 1 przypis.";
        }
        return isFewPluralForm(count)
                ? "Razem z usuniętym fragmentem odeszły " + count + " przypisy."
                : "Razem z usuniętym fragmentem odeszło " + count + " przypisów.";
    }

    /**
     * Uses the same three-way choice as the footnote text: 1 is singular, 2–4 style counts give
     * "ukryte kopie", and the rest give "ukrytych kopii".
     */
    private static String maskedCopiesText(int count) {
        if (count == 1) {
            String payload = "zatwierdzonej wartości, z której Word mógłby" +
                    " ją odtworzyć";
            return "Zamaskowano też 1 ukrytą kopię " + payload + ".";
        }
        String copies = isFewPluralForm(count) ? "ukryte kopie" : "ukrytych kopii";
        String payload = "zatwierdzonych wartości, z których Word mógłby je odtworzyć";
        return "Zamaskowano też " + count + " " + copies + " " + payload + ".";
    }

    /**
     * For count 1 the sentence names a single place ("w miejscu"), and for any other count it
     * names several places; the verb form follows the same plural rule.
     */
    private static String leftoversKeptText(int count) {
        if (count == 1) {
            return "Na Twoje polecenie 1 zatwierdzona wartość została"
                    + " w miejscu, którego program nie czyta.";
        }
        String values = isFewPluralForm(count) ? "zatwierdzone wartości zostały" : "zatwierdzonych wartości zostało";
        return "Na Twoje polecenie " + count
                + " " + values
                + " w miejscach, których program nie czyta.";
    }

    /** Polish plural: numbers ending in 2–4, except 12–14, take the "few" form ("2 przypisy"). */
    private static boolean isFewPluralForm(int count) {
        // Trace for 22: tens is 22 and ones is 2, so the result is true. For 112, tens is 12, so
        // the result is false. For 21, ones is 1, so the result is false, which gives the "many"
        // form.
        int tens = count % 100;
        int ones = count % 10;
        // A negative count gives a negative remainder, so ones falls below 2 and the result is
        // false.
        return ones >= 2 && ones <= 4 && (tens < 12 || tens > 14);
    }

    /**
     * Only 1 takes the singular. Every other number, including 2–4, uses the genitive plural
     * "zatwierdzonych miejsc" that follows "Nie da się zamaskować".
     */
    public static String unmaskableSpotsText(int spots) {
        String what = spots == 1 ? "1 zatwierdzonego miejsca" : spots + " zatwierdzonych miejsc";
        return "Nie da się zamaskować " + what + " w tym pliku."
                + " Odznacz je albo popraw plik w Wordzie i otwórz go ponownie.";
    }

    private static String standardRefusalText(StandardReadRefusal refusal) {
        return switch (refusal) {
            case BLOCK_TOO_LONG -> "Ten plik jest nieobsługiwany: ma zbyt długi akapit.";
            // This refusal points the user to accepting tracked changes in Word, which takes the
            // work away from the program.
            case TOO_MANY_PIECES -> "Ten dokument jest zbyt duży, żeby program przyjął w nim poprawki." +
                    " Przyjmij poprawki w Wordzie (Recenzja → Zaakceptuj wszystkie), zapisz plik" +
                    " i otwórz go ponownie.";
            case TOO_LARGE, TOO_MANY_BLOCKS -> fileTooLarge;
            case ENCRYPTED -> "Plik jest zabezpieczony hasłem. Zdejmij hasło w Wordzie i otwórz plik ponownie.";
            case EMBEDDED_OBJECT, MACROS -> embeddedObjectOrMacros;
            case UNEQUAL_COPIES -> unequalCopies;
            case FORM_FIELD -> "Plik zawiera pole formularza, którego ukrytej wartości nie da się" +
                    " zamaskować. Usuń to pole w Wordzie i otwórz plik ponownie.";
            case TRACKED_CHANGES -> "Plik zawiera poprawki. Zaakceptuj albo odrzuć je w Wordzie" +
                    " i otwórz plik ponownie.";
            case COMMENTS -> "Plik zawiera komentarze. Usuń je w Wordzie i otwórz plik ponownie.";
            case STORED_VALUE -> "Ten plik zawiera pola albo dane, których program jeszcze nie obsługuje:" +
                    " treść z innego pliku, datę utworzenia, zapisu albo wydruku pliku, dane menedżera" +
                    " bibliografii albo źródło korespondencji seryjnej. Zamień te pola w Wordzie na zwykły" +
                    " tekst albo odłącz źródło danych i otwórz plik ponownie.";
            case CHART -> "Plik zawiera wykres, którego ta wersja programu jeszcze nie potrafi" +
                    " zanonimizować. Usuń go w Wordzie i otwórz plik ponownie.";
            case DAMAGED, NOT_THIS_FORMAT, NO_REGISTERED_FORMAT -> damagedFile;
            // The enum switch has a default, so any StandardReadRefusal constant that is not
            // listed gets the PDF suggestion.
            default -> unsupportedContentPdf;
        };
    }

    /**
     * There is no default here, so every OoxmlReadRefusal constant needs a case; a new constant
     * stops compilation until it gets a text.
     */
    private static String ooxmlRefusalText(OoxmlReadRefusal refusal) {
        return switch (refusal) {
            case INK -> "Plik zawiera pismo odręczne, którego program nie potrafi zanonimizować." +
                    " Usuń je w Wordzie i otwórz plik ponownie.";
            case STRICT_FORMAT -> "Plik zapisano jako „Strict Open XML”. Zapisz go w Wordzie jako" +
                    " „Dokument programu Word” i otwórz ponownie.";
            case SMART_ART -> "Plik zawiera grafikę SmartArt, której ta wersja programu jeszcze nie" +
                    " potrafi zanonimizować. Usuń ją w Wordzie i otwórz plik ponownie.";
            case ALTERNATE_CONTENT -> unequalCopies;
            case MIXED_CONTENT -> "Plik zawiera dane dołączone do dokumentu (np. właściwości pliku albo" +
                    " niestandardowe dane XML), których ta wersja programu jeszcze nie potrafi" +
                    " zanonimizować. Usuń je w Wordzie inspekcją dokumentu albo zapisz plik jako PDF" +
                    " i otwórz PDF.";
        };
    }
}
