package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewHit;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.OffPageGroup;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.SelectionIntent;

/**
 * The words the document view spells out.
 */
final class ViewTexts {

    static final String ADD_OWN = "Dodaj własne trafienie";
    static final String COMMENTS_STAY =
            "Komentarze zostaną w kopii, z zamaskowanymi danymi. Odbiorca je zobaczy.";
    static final String COMMENTS_LEAVE = "Komentarze nie trafią do kopii.";
    static final String OFF_PAGE = "Poza stronami dokumentu";
    static final String TEXT_BOX = "Pole tekstowe";
    static final String CHART = "Wykres";
    static final String DIAGRAM = "SmartArt";
    static final String LEAVES = "zniknie przy zapisie";
    static final String SWITCH_OFF_ONE = "Odznacz to wystąpienie";
    static final String SWITCH_ON_ONE = "Zaznacz to wystąpienie";
    static final String SWITCH_OFF_WHOLE = "Odznacz całe trafienie";
    static final String SWITCH_ON_WHOLE = "Zaznacz całe trafienie";
    static final String REMOVE_OWN = "Usuń własne trafienie";

    /** A comment's heading; an answer is told apart from what it answers. */
    static String commentTitle(int author, boolean answer) {
        // Only an answer carries the prefix; the author number is shown as given.
        return answer ? "Odpowiedź: Autor " + author : "Autor " + author;
    }

    private ViewTexts() {
    }

    /**
     * An idle view has no label; a highlighted one counts distinct rows, not hits, so two hits on
     * one row read "(1)"; a selection offers to add its own hit.
     */
    static String label(SelectionIntent outcome) {
        return switch (outcome) {
            case SelectionIntent.Idle i -> "";
            // The prompt offers the opposite of the current state: approved boxes offer to untick.
            case SelectionIntent.Highlighted c ->
                    (c.box() == BoxState.APPROVED ? "Zaznacz (" : "Odznacz (")
                            + c.items().stream().map(ViewHit::getRow).distinct().count() + ")";
            case SelectionIntent.Selected s -> ADD_OWN;
        };
    }

    /** What the covering button says it will do, down to the word it applies to. */
    static String coverEverywhere(String word) {
        return "Zanonimizuj \u201e" + named(word) + "\u201d w całym dokumencie";
    }

    /** What the untick-everywhere button says it will do on the same terms. */
    static String untickEverywhere(String word) {
        return "Odznacz \u201e" + named(word) + "\u201d w całym dokumencie";
    }

    /** Long enough to say which word, short enough not to strand the action. */
    static final int QUOTED_AT_MOST = 40;

    /**
     * Names what was picked, on one line and cut to {@link #QUOTED_AT_MOST} characters with an
     * ellipsis. \s covers \n; the no-break space is not part of \s and is listed on its own.
     */
    static String named(String text) {
        String word = text.replaceAll("[\\s\\u00A0]+", " ").strip();
        if (word.length() <= QUOTED_AT_MOST) {
            return word;
        }
        // cut at the last space, unless that would keep less than half of the allowed length
        int last = word.lastIndexOf(' ', QUOTED_AT_MOST);
        // With a limit of 40 the cut lands on a space only at index 20 or later; otherwise the
        // text is cut hard at 40.
        int cut = last >= QUOTED_AT_MOST / 2 ? last : QUOTED_AT_MOST;
        // A cut between the halves of a surrogate pair would leave half a character, so the cut
        // steps back one.
        if (Character.isHighSurrogate(word.charAt(cut - 1))) {
            cut--;
        }
        // Trailing separators are dropped so the ellipsis follows a word, not a comma.
        return word.substring(0, cut).replaceAll("[ ,;:]+$", "") + "\u2026";
    }

    /** Section heading above a group of off-page rows. */
    static String group(OffPageGroup.Group group) {
        return switch (group) {
            case PROPERTIES -> "Właściwości pliku";
            case FIELD_CODES -> "Kody pól i zmienne";
            case LINKS -> "Cele linków i zakładki";
            case OTHER -> "Pozostałe";
        };
    }

    /** Tag on the row itself, beside the passage. */
    static String row(OffPageGroup.RowKind kind) {
        return switch (kind) {
            case PROPERTY -> "Właściwość pliku";
            case FIELD_CODE -> "Kod pola";
            case LINK_TARGET -> "Cel linku";
            case GLOSSARY -> "Glosariusz";
            case ALTERNATIVE_TEXT -> "Tekst alternatywny";
            case UNUSED_HEADER_OR_FOOTER -> "Nieużyty nagłówek lub stopka";
            case WATERMARK -> "Znak wodny";
            case DROP_DOWN_CHOICE -> "Lista rozwijana";
            case OTHER_TEXT -> "Inny tekst pliku";
        };
    }
}
