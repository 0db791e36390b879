package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnEveryPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectScope;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.PolishCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Texts describing a drawn, not yet saved mask sheet.
 */
final class MaskSheetDraftSummary {

    private MaskSheetDraftSummary() {}

    /**
     * The breakdown of rectangle scopes: the every-page count first, then
     * each page's own count in page order, e.g.
     * "2 na każdej stronie, 1 tylko na stronie 2."
     */
    static String breakdown(List<RectScope> scopes) {
        long everyPage = scopes.stream()
                .filter(OnEveryPage.class::isInstance)
                .count();
        Map<Integer, Integer> pageCounts = new TreeMap<>();
        scopes.stream()
                .filter(OnPage.class::isInstance)
                .map(OnPage.class::cast)
                .forEach(scope -> pageCounts.merge(scope.page(), 1, Integer::sum));
        List<String> parts = new ArrayList<>();
        if (everyPage > 0) {
            parts.add(everyPage + " na każdej stronie");
        }
        // Pages are stored zero-based and shown one-based; TreeMap keeps them ascending, e.g.
        // pages {1,1,0} give "1 tylko na stronie 1, 2 tylko na stronie 2".
        pageCounts.forEach((page, count) -> parts.add(count + " tylko na stronie " + (page + 1)));
        // With no scopes at all the result is just ".".
        return String.join(", ", parts) + ".";
    }

    /** The total number of rectangles followed by their breakdown. */
    static String underTheTable(List<RectScope> scopes) {
        return "Nakładka ma " + PolishCount.rectangles(scopes.size()) + ": " + breakdown(scopes);
    }

    /** The count of rectangles to be remembered. */
    static String toRemember(int rectangles) {
        return PolishCount.rectangles(rectangles) + " do zapamiętania";
    }
}
