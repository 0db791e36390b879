/*
 * Builds the text notes shown for a mask-sheet cover plan: rectangles outside the file,
 * mismatches, rectangles clipped or dropped at the page edge, and rectangles moved to the edge.
 * Rectangles are named by their number from the plan's numbering map and sorted by that number.
 * Long lists are shortened to three items plus a count of the rest. Parts are joined with a
 * middle-dot separator, and empty parts leave no text.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetMismatch;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectCut;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MaskSheetSummaries {

    private static final String SEPARATOR = "  ·  ";
    /**
     * Lists longer than MAX_LISTED + 1 are shortened; see truncate.
     */
    private static final int MAX_LISTED = 3;

    private MaskSheetSummaries() {
    }

    public static String summarize(CoverPlanRects coverPlanRects, Set<MaskSheetMismatch> mismatch,
            List<RectCut> rectCuts, int rectsWhichAreOutsideFile) {
        // Parts appear in a fixed order: outside-file count, sorted mismatch names, clipped
        // rectangles, then rectangles wholly off the page; with nothing to report, the result is
        // an empty string.
        List<String> messageParts = new ArrayList<>();
        if (rectsWhichAreOutsideFile > 0) {
            messageParts.add("Prostokąty poza zakresem pliku: " + rectsWhichAreOutsideFile);
        }
        if (!mismatch.isEmpty()) {
            String mismatchText = mismatch.stream()
                    .map(MaskSheetMismatch::displayName)
                    .sorted()
                    .collect(Collectors.joining(", "));
            messageParts.add("Niedopasowanie: " + mismatchText);
        }
        messageParts.addAll(cutNotes(coverPlanRects.numbering(), rectCuts));
        return String.join(SEPARATOR, messageParts);
    }

    public static String editsNote(Map<String, Integer> numbering,
                                   List<RectOnPages> movedTo, List<RectCut> cutsAsExceptions) {
        List<String> messageParts = new ArrayList<>(cutNotes(numbering, cutsAsExceptions));
        if (!movedTo.isEmpty()) {
            messageParts.add("Dosunięte do krawędzi, bo strona nie miała dla nich miejsca: "
                    + rectPageList(movedTo, numbering));
        }
        // The closing advice to check positions is appended only when at least one part exists.
        return messageParts.isEmpty() ? ""
                : String.join(SEPARATOR, messageParts) + " — sprawdź ich położenie.";
    }

    public static String outsideNote(Map<String, Integer> numbering, Collection<String> rectOutside) {
        return rectOutside.isEmpty() ? ""
                : "Poza stroną, nie położono: " + joinRects(numbering, rectOutside) + ".";
    }

    public static String clippedNote(Map<String, Integer> numbering, Collection<String> clipped) {
        // Unlike outsideNote, this always returns the full sentence, even for an empty collection,
        // so callers decide whether to show it.
        return "Prostokąty wychodzące poza stronę będą w tym dopasowaniu przycinane, a nie dosuwane do krawędzi. "
                + "Na tym pliku zakryją mniej: " + joinRects(numbering, clipped) + ".";
    }

    public static String savedEarlierNote() {
        return "Zapisane we wcześniejszej wersji: prostokąty przy krawędzi są dosuwane. Zatwierdzenie przełączy na przycinanie.";
    }

    private static String joinRects(Map<String, Integer> numbering, Collection<String> rectOutside) {
        // Duplicate ids are listed once.
        return String.join(", ", truncate(rectOutside.stream()
                .distinct()
                .sorted(byNumberOrder(numbering, Function.identity()))
                .map(rectId -> rectLabel(rectId, numbering))
                .toList()));
    }

    public static String summaryWithTemplates(CoverPlanRects coverPlanRects,
            List<RectCut> cutsAsExceptions, boolean templatesOn) {
        // Passing no mismatches and a zero outside count leaves only the cut notes, and the
        // templates prefix is added only to a non-empty summary.
        String summary = summarize(coverPlanRects, Set.of(), cutsAsExceptions, 0);
        return summary.isEmpty() || !templatesOn ? summary : "Szablony — " + summary;
    }

    public static String joinNonEmpty(List<String> parts) {
        return parts.stream().filter(part -> !part.isEmpty()).collect(Collectors.joining(SEPARATOR));
    }

    public static String joinWords(String... parts) {
        return Stream.of(parts).filter(part -> !part.isEmpty()).collect(Collectors.joining(" "));
    }

    private static List<String> cutNotes(Map<String, Integer> numbering, List<RectCut> cutsAsExceptions) {
        List<String> messageParts = new ArrayList<>();
        // Cuts are split by their dropped flag: false means clipped by the edge, true means wholly
        // outside the page.
        String clipped = rectPageList(cutRects(cutsAsExceptions, false), numbering);
        if (!clipped.isEmpty()) {
            messageParts.add("Przycięte przez krawędź strony: " + clipped);
        }
        String dropped = rectPageList(cutRects(cutsAsExceptions, true), numbering);
        if (!dropped.isEmpty()) {
            messageParts.add("Całe poza stroną: " + dropped);
        }
        return messageParts;
    }

    private static List<RectOnPages> cutRects(List<RectCut> cutsAsExceptions, boolean forRemoved) {
        return cutsAsExceptions.stream()
                .filter(cut -> cut.dropped() == forRemoved)
                .map(RectOnPages::of)
                .toList();
    }

    private static String rectPageList(List<RectOnPages> rectOnPages, Map<String, Integer> numbering) {
        return String.join(", ", truncate(rectOnPages.stream()
                .sorted(byNumberOrder(numbering, RectOnPages::rectId))
                .map(r -> rectLabel(r.rectId(), numbering) + " (" + pagesText(r.pages()) + ")")
                .toList()));
    }

    private static String rectLabel(String rectId, Map<String, Integer> numbering) {
        Integer number = numbering.get(rectId);
        // An id missing from the numbering is shown by its raw id instead of a number.
        return "nr " + (number == null ? rectId : String.valueOf(number));
    }

    private static <T> Comparator<T> byNumberOrder(Map<String, Integer> numbering,
            Function<T, String> rectIdOf) {
        // Prostokąty bez numeru trafiają na koniec.
        return Comparator.comparingInt(r -> numbering.getOrDefault(rectIdOf.apply(r), Integer.MAX_VALUE));
    }

    private static String pagesText(List<Integer> pages) {
        // Pages arrive zero-based and are shown one-based with duplicates removed; for example,
        // [4, 0, 4] becomes "str. 1, 5".
        return "str. " + String.join(", ",
                truncate(pages.stream().distinct().sorted()
                        .map(page -> String.valueOf(page + 1)).toList()));
    }

    private static List<String> truncate(List<String> items) {
        // Up to four items are kept whole, so a tail note never stands for a single item; with six
        // items, the first three are kept and a fourth entry reports the remaining 3.
        if (items.size() <= MAX_LISTED + 1) {
            return items;
        }
        List<String> kept = new ArrayList<>(items.subList(0, MAX_LISTED));
        kept.add("i dalsze: " + (items.size() - MAX_LISTED));
        return kept;
    }
}
