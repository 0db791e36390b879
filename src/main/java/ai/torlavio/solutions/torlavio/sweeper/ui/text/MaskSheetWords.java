package ai.torlavio.solutions.torlavio.sweeper.ui.text;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSource;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PagePoint;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.GroupTransform;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.experimental.UtilityClass;

/**
 * Polish words for everything a {@link MaskSheet} shows on screen.
 *
 * <p>A delivered sheet carries the mark {@code " (wbudowana)"}, an outdated one {@code " (nieaktualna)"}.
 * Sheets whose files could not be read are reported by how many were set aside.
 */
@UtilityClass
public final class MaskSheetWords {

    /** The option's suffix for a built-in sheet. */
    private static final String DELIVERED_MARK = " (wbudowana)";

    /** The option's suffix for an outdated sheet. */
    private static final String OUTDATED_MARK = " (nieaktualna)";

    /**
     * The option text for a sheet: its name, then the built-in mark, then the outdated mark, in
     * that order, so a built-in outdated sheet reads "name (wbudowana) (nieaktualna)".
     */
    public static String option(final MaskSheet sheet) {
        return sheet.name()
                + (sheet.source() == MaskSheetSource.DELIVERED ? DELIVERED_MARK : "")
                + (sheet.outdated() ? OUTDATED_MARK : "");
    }

    /** The note shown for an outdated sheet. */
    public static final String OUTDATED_NOTE =
            "Nakładka zapisana w wersji 2.0.0. Tej wersji program już nie nakłada — można ją tylko przejrzeć i usunąć. "
            + "Narysuj ją od nowa, aby znów działała.";

    /** The refusal for any action on an outdated sheet other than deleting it. */
    public static final String OUTDATED_REFUSAL =
            "Nakładka zapisana w wersji 2.0.0 — w tej wersji programu można ją już tylko usunąć.";

    /**
     * Shown when the chosen sheet has nothing that falls on the open document.
     */
    public static final String NOTHING_TO_LAY_DOWN =
            "Ta nakładka nie ma nic do położenia na tym dokumencie.";

    public static final String NOTHING_TO_APPLY =
            "Nie ma jeszcze żadnej nakładki do nałożenia.";

    public static final String NOTHING_DRAWN_TO_ADJUST =
            "Nie ma czego dopasować — nie narysowano żadnego prostokąta.";

    public static final String NOTHING_LAID_TO_CORRECT =
            "Nie ma jeszcze nałożonej nakładki do poprawienia.";

    public static final String NOT_APPLIED = "Nie nałożono nakładki";

    public static final String NOT_ADJUSTED = "Nie dopasowano";

    public static final String NO_SHEET_YET =
            "Nie ma jeszcze żadnej nakładki. Utwórz ją przyciskiem „Nowa nakładka” na ekranie „Nakładki”.";

    public static final String NO_SHEET_YET_AND_NONE_TO_MAKE =
            "Nie ma jeszcze żadnej nakładki, a ta licencja pozwala nakładać nakładki, ale nie tworzyć ich.";

    public static final String NO_PAGE_FOR_A_SHEET =
            "Nakładkę można nałożyć na otwarty plik PDF albo obraz.";

    public static final String SHEET_SET_BY_THE_PROJECT =
            "Ten plik ma nakładkę ustawioną w projekcie. Zmienisz ją w konfiguracji projektu.";

    public static final String DRAW_BEFORE_ADJUSTING =
            "Najpierw narysuj prostokąty, które chcesz dopasować.";

    public static final String NOTHING_LAID_TO_ADJUST =
            "Na tym pliku nie ma jeszcze nałożonej nakładki ani szablonu do dopasowania.";

    /**
     * The sentences on sheets whose files were set aside.  Empty when there is nothing to report.
     *
     * @param wholeFileSetAside whether the whole store of the previous version was set aside
     */
    public static String setAside(final int count, final boolean wholeFileSetAside) {
        // Each sentence is appended only when it has something to say, so with a count of zero and
        // nothing set aside the result is the empty string.
        final StringBuilder sentence = new StringBuilder();
        // A zero or negative count adds no sentence about single sheets.
        if (count > 0) {
            sentence
                    .append("Nie udało się odczytać ")
                    .append(PolishCount.sheets(count))
                    .append(". ")
                    .append(count == 1 ? "Jej plik został odłożony" : "Ich pliki zostały odłożone")
                    .append(" na bok, a pozostałe nakładki działają normalnie.");
        }
        // The whole-store sentence can stand alone or follow the count sentence.
        if (wholeFileSetAside) {
            // Sentences are separated by one space.
            if (sentence.length() > 0) {
                sentence.append(' ');
            }
            sentence.append(WHOLE_STORE_SET_ASIDE);
        }
        return sentence.toString();
    }

    private static final String WHOLE_STORE_SET_ASIDE =
            "Nakładek zapisanych w poprzedniej wersji programu nie udało się odczytać. Ich plik został odłożony na bok i nie ma ich na liście.";

    public static final String CHANGED_OUTSIDE =
            "Plik tej nakładki został zmieniony poza aplikacją.";

    public static final String CHANGED_OUTSIDE_RENAME_REFUSAL =
            "Plik tej nakładki został zmieniony poza aplikacją — nie można zmienić jej nazwy.";

    /**
     * The whole notice on the store: what was set aside and what changed outside the programme, as one
     * piece of text.
     */
    public static String storeNotice(final int setAside, final boolean wholeFileSetAside, final int changedOutside) {
        // Starts from the set-aside text, so the changed-outside sentence follows it after a
        // single space, and an empty set-aside text leaves no leading space.
        final StringBuilder note = new StringBuilder(setAside(setAside, wholeFileSetAside));
        // One change is spelt out in words; more are given as a number; zero or fewer add nothing.
        if (changedOutside == 1) {
            if (note.length() > 0) {
                note.append(' ');
            }
            note.append("Jedna nakładka została zmieniona poza aplikacją.");
        } else if (changedOutside > 1) {
            if (note.length() > 0) {
                note.append(' ');
            }
            note.append("Nakładek zmienionych poza aplikacją: ").append(changedOutside).append('.');
        }
        return note.toString();
    }

    /**
     * Describes a fit's correction: rotation, scale, shift and per-rectangle adjustments.  Empty when the
     * fit is missing or changes nothing.
     *
     * @param sheet the sheet the page is fitted against, if known; used to express the shift of a rotated
     *              or scaled fit
     */
    public static String aim(final MaskSheetFit fit, final Optional<? extends CoverPlanRects> sheet) {
        // A missing fit and a fit that changes nothing both yield the empty string, so callers can
        // test for emptiness alone.
        if (fit == null || fit.isIdentity()) {
            return "";
        }
        final List<String> parts = new ArrayList<>();
        final GroupTransform group = fit.group();
        // The parts keep a fixed order: rotation, scale, shift, per-rectangle corrections, joined
        // by ", ".
        if (group.angleDeg() != 0) {
            parts.add("obrót " + number(group.angleDeg()) + "°");
        }
        // Compared exactly with 1, so any scale other than exactly 1, however close, is reported.
        if (group.scale() != 1) {
            parts.add("skala ×" + number(group.scale()));
        }
        // The shift may be absent, or a bare word when no sheet is known to measure it against.
        shift(fit, sheet).ifPresent(parts::add);
        if (fit.hasPerRectangleAdjustments()) {
            parts.add("korekty pojedynczych prostokątów");
        }
        return String.join(", ", parts);
    }

    private static Optional<String> shift(final MaskSheetFit fit, final Optional<? extends CoverPlanRects> sheet) {
        final GroupTransform group = fit.group();
        // Without rotation or scale, dx and dy are the shift itself; otherwise it can only be
        // measured from where the sheet's paper corner lands, which needs the sheet.
        final Optional<PagePoint> by =
                group.angleDeg() == 0 && group.scale() == 1
                        ? Optional.of(new PagePoint(group.dx(), group.dy()))
                        // Rotated or scaled: the shift is read from where the paper corner lands.
                        : sheet.map(fit::paperCorner);
        // No sheet to measure a rotated or scaled fit against: say only that there is a shift,
        // with no numbers, and only when dx or dy is non-zero.
        if (by.isEmpty()) {
            return group.dx() == 0 && group.dy() == 0 ? Optional.empty() : Optional.of("przesunięcie");
        }
        final PagePoint shift = by.get();
        // A measured shift of zero on both axes is left out altogether.
        return shift.x() == 0 && shift.y() == 0
                ? Optional.empty()
                : Optional.of("przesunięcie " + percent(shift.x()) + " / " + percent(shift.y()));
    }

    /** A whole number as a whole number, anything else to two places without trailing zeros. */
    private static String number(final double value) {
        // Whole values print without a decimal part, e.g. 90.0 gives "90"; the cast to long
        // assumes the value fits in a long.
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        // Otherwise rounded half-up to two places with trailing zeros dropped and a Polish decimal
        // comma: 1.125 gives "1,13", 0.5 gives "0,5".
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString().replace('.', ',');
    }

    /** A fraction of the page, read as a percentage: {@code -0.05} is {@code "-5%"}. */
    private static String percent(final double fraction) {
        final double value = fraction * 100;
        // The sign is taken here and the magnitude formatted separately, so 0.05 gives "+5%",
        // -0.05 gives "-5%" and zero gives "0%" with no sign.
        return (value > 0 ? "+" : value < 0 ? "-" : "") + number(Math.abs(value)) + "%";
    }
}
