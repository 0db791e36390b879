package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PagePoint;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.GroupTransform;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.PolishCount;

import java.util.Locale;
import java.util.function.IntFunction;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Everything the aim toolbar reads that depends on WHAT is being aimed: its words,
 * and whether the aim can turn.
 */
@Getter(AccessLevel.PACKAGE)
@RequiredArgsConstructor
public enum AimKind {

    /** The covering sheet; its list counts rectangles. */
    SHEET(true,
        "dzia\u0142a na: ca\u0142\u0105 nak\u0142adk\u0119 \u2014 zaznacz prostok\u0105t, by zaw\u0119zi\u0107",
        "Nak\u0142adka wraca tam, gdzie j\u0105 narysowano \u2014 razem ze zmianami z wcze\u015bniejszych edycji. Pyta przed.",
        "Wyzerowanie nak\u0142adki",
        "Nak\u0142adka wr\u00f3ci tam, gdzie j\u0105 narysowano. Zniknie przesuni\u0119cie, obr\u00f3t i skala ca\u0142ej nak\u0142adki, przesuni\u0119cia pojedynczych prostok\u0105t\u00f3w, poprawki na wszystkich stronach i wy\u0142\u0105czenia \u2014 tak\u017ce te z wcze\u015bniejszych edycji, kt\u00f3rych \u201eCofnij\u201d nie si\u0119ga. Jedno \u201eCofnij\u201d przywr\u00f3ci to, co widzisz teraz.",
        "Wyzeruj nak\u0142adk\u0119",
        "RODZAJ",
        n -> "Nak\u0142adka ma " + PolishCount.rectangles(n)),

    /** The page templates; their list counts fields. */
    TEMPLATES(false,
        "dzia\u0142a na: wszystkie prostok\u0105ty szablon\u00f3w \u2014 zaznacz prostok\u0105t, by zaw\u0119zi\u0107",
        "Prostok\u0105ty szablon\u00f3w wracaj\u0105 tam, gdzie po\u0142o\u017cy\u0142 je silnik \u2014 razem ze zmianami z wcze\u015bniejszych edycji. Pyta przed.",
        "Wyzerowanie szablon\u00f3w",
        "Prostok\u0105ty szablon\u00f3w wr\u00f3c\u0105 tam, gdzie po\u0142o\u017cy\u0142 je silnik. Zniknie przesuni\u0119cie i skala wszystkich prostok\u0105t\u00f3w, przesuni\u0119cia pojedynczych prostok\u0105t\u00f3w, poprawki na wszystkich stronach i wy\u0142\u0105czenia, tak\u017ce te z przegl\u0105du i z wcze\u015bniejszych edycji, kt\u00f3rych \u201eCofnij\u201d nie si\u0119ga. Jedno \u201eCofnij\u201d przywr\u00f3ci to, co widzisz teraz.",
        "Wyzeruj szablony",
        "POLE",
        n -> "Szablony: " + PolishCount.fields(n));

    /** Whether the aim can be turned. */
    private final boolean turnable;
    private final String wholeTarget;
    private final String resetWholeTooltip;
    private final String resetWholeTitle;
    private final String resetWholeQuestion;
    private final String resetWholeConfirm;
    /** The heading of the list's kind column. */
    private final String listKindColumn;

    /** Words for the list's total. */
    @Getter(AccessLevel.NONE)
    private final IntFunction<String> listTotalWords;

    /**
     * Words come from the kind's function, so each kind counts in its own noun, rectangles or
     * fields.
     */
    String listTotal(int total) {
        return listTotalWords.apply(total);
    }

    /** The aim's offset, turn (where it turns) and scale, as the toolbar shows them. */
    String reading(GroupTransform frame) {
        // Uses the frame's own dx and dy as the offset.
        return reading(new PagePoint(frame.dx(), frame.dy()), frame);
    }

    /** The same reading, for an offset the caller supplies. */
    String reading(PagePoint offset, GroupTransform frame) {
        // Only a turnable kind shows the angle; for templates the turn part is empty.
        String turn = turnable
            ? String.format(Locale.ROOT, "  \u00b7  %+.1f\u00b0", frame.angleDeg())
            : "";
        // Locale.ROOT keeps a dot as decimal separator. Example: offset 0.0125, -0.003, angle
        // 1.25, scale 1.02 reads "+1.25% / -0.30%  ·  +1.3°  ·  102.0%" for a turnable kind.
        return String.format(Locale.ROOT, "%+.2f%% / %+.2f%%%s  \u00b7  %.1f%%",
            offset.x() * 100, offset.y() * 100, turn, frame.scale() * 100);
    }
}
