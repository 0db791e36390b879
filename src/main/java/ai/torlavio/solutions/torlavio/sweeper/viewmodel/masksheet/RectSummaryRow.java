/*
 * Builds the rows of the mask-sheet rectangle table: one top-level row per numbered rectangle in
 * the cover plan, plus child rows per page when the rectangle shows on more than one page. The
 * pages a rectangle shows on are found by scanning every page index. A private RectPageState
 * combines those pages with the fit and the set of off-page placements to derive per-page states,
 * an overall state and the status text. Child rows have no id and no children.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnEveryPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public record RectSummaryRow(Integer id, String piType, String name, String scopeText,
                             String pagesText, MaskSheetRectState state, int pageIndex,
                             boolean shownOnPage, List<RectSummaryRow> children) {

    private static final int MAX_PAGES_SHOWN = 4;
    /**
     * Sentinel page index for rows not tied to exactly one page; hasPage tests against it.
     */
    private static final int NO_PAGE = -1;

    public RectSummaryRow {
        // A null child list becomes empty, and a given one is copied unmodifiable, so rows stay
        // immutable.
        children = children == null ? List.of() : List.copyOf(children);
    }

    /** Wiersze-dzieci nie mają swojego numeru na liście. */
    public boolean hasId() { return id != null; }

    public boolean hasPage() { return pageIndex != NO_PAGE; }

    public static List<RectSummaryRow> buildRows(CoverPlanRects coverPlanRects, MaskSheetFit fit,
                                                 boolean pagesWide, int shownPageIndex, int pageCount,
                                                 Set<RectOnPage> offPage) {
        ArrayList<RectSummaryRow> rows = new ArrayList<>();
        // Rows follow the iteration order of the numbering map, and every id in it must resolve
        // through rectById, or orElseThrow throws.
        coverPlanRects.numbering().forEach((rectId, number) -> {
            MaskRect rect = coverPlanRects.rectById(rectId).orElseThrow();
            RectPageState pages = new RectPageState(
                    fit, rectId, pagesShowingRect(coverPlanRects, rectId, pagesWide, pageCount), offPage);

            List<Integer> pagesShown = pages.pages();
            List<RectSummaryRow> childRows = pagesShown.size() > 1
                    ? pages.childRows(shownPageIndex)
                    : List.of();
            MaskSheetRectState whole = pages.overallState();
            // Only a rectangle shown on exactly one page gets that page index; all others get
            // NO_PAGE.
            int onlyPage = pagesShown.size() == 1 ? pagesShown.get(0) : NO_PAGE;

            rows.add(new RectSummaryRow(number, rect.piType(), coverPlanRects.nameOf(rectId).orElse(null),
                    describePages(rect.scope() instanceof OnEveryPage, pages.visiblePages(), pageCount),
                    pages.describe(whole), whole, onlyPage, pagesShown.contains(shownPageIndex), childRows));
        });
        return List.copyOf(rows);
    }

    private static String describePages(boolean everyPage, List<Integer> settingOn, int pageCount) {
        if (settingOn.isEmpty()) {
            return "nigdzie";
        }
        // "All" is reported only for an every-page rectangle visible on every page; for example,
        // with 10 pages and 10 visible, it reads "wszystkie (10)".
        if (everyPage && settingOn.size() == pageCount) {
            return "wszystkie (" + pageCount + ")";
        }
        if (settingOn.size() == 1) {
            return "strona " + (settingOn.get(0) + 1);
        }
        String shown = settingOn.stream()
                .limit(MAX_PAGES_SHOWN)
                .map(page -> String.valueOf(page + 1))
                .collect(Collectors.joining(", "));
        // Beyond four pages, only the first four are listed, followed by the total; pages [0, 2,
        // 3, 5, 7] give "strony 1, 3, 4, 6… (5)".
        return settingOn.size() > MAX_PAGES_SHOWN
                ? "strony " + shown + "… (" + settingOn.size() + ")"
                : "strony " + shown;
    }

    private static List<Integer> pagesShowingRect(CoverPlanRects coverPlanRects, String rectId, boolean pagesWide,
                                                  int pageCount) {
        List<Integer> pages = new ArrayList<>();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            if (coverPlanRects.showsRectOn(rectId, pageIndex, pagesWide)) {
                pages.add(pageIndex);
            }
        }
        return pages;
    }

    private record RectPageState(MaskSheetFit fit, String rectId, List<Integer> pages,
                                 Set<RectOnPage> onPages) {

        List<RectSummaryRow> childRows(int shownPage) {
            List<RectSummaryRow> children = new ArrayList<>();
            for (int pageIndex : pages) {
                MaskSheetRectState pageState = stateOnPage(pageIndex);
                children.add(new RectSummaryRow(null, "", null, "strona " + (pageIndex + 1),
                        pageState.displayName(), pageState, pageIndex, pageIndex == shownPage, List.of()));
            }
            return children;
        }

        private MaskSheetRectState stateOnPage(int pageIndex) {
            // Precedence per page: hidden by the fit, then placed off the page, then adjusted by
            // the fit, else unchanged.
            if (fit.isHiddenOn(pageIndex, rectId)) {
                return MaskSheetRectState.OFF;
            }
            if (onPages.contains(new RectOnPage(rectId, pageIndex))) {
                return MaskSheetRectState.OFF_PAGE;
            }
            return fit.isAdjustedOn(pageIndex, rectId) ? MaskSheetRectState.CORRECTED : MaskSheetRectState.UNCHANGED;
        }

        MaskSheetRectState overallState() {
            // No showing page means the rectangle lands outside the file; a single page takes that
            // page's own state.
            if (pages.isEmpty()) {
                return MaskSheetRectState.OUTSIDE;
            }
            if (pages.size() == 1) {
                return stateOnPage(pages.get(0));
            }
            // Off-page wins only when there is at least one visible page and every visible page is
            // an off-page placement; otherwise, any page the fit marks as an exception makes the
            // whole rectangle corrected.
            if (allOffPage()) {
                return MaskSheetRectState.OFF_PAGE;
            }
            return exceptionCount() == 0 ? MaskSheetRectState.UNCHANGED : MaskSheetRectState.CORRECTED;
        }

        private boolean allOffPage() {
            List<Integer> reachable = visiblePages();
            return !reachable.isEmpty() && reachable.stream()
                    .allMatch(page -> onPages.contains(new RectOnPage(rectId, page)));
        }

        String describe(MaskSheetRectState state) {
            String detached = fit.isDetached(rectId) ? " · odłączony" : "";
            // Single-page rows and off-page rows show the state's own name; the detached marker is
            // appended in every branch.
            if (pages.size() <= 1 || state == MaskSheetRectState.OFF_PAGE) {
                return state.displayName() + detached;
            }
            long exceptions = exceptionCount();
            if (exceptions == 0) {
                return "bez zmian" + detached;
            }
            // Singular for one exception, otherwise the count; three exceptions read "wyjątki na 3
            // stronach".
            String note = exceptions == 1 ? "wyjątek na 1 stronie" : "wyjątki na " + exceptions + " stronach";
            return note + detached;
        }

        private long exceptionCount() {
            return pages.stream().filter(page -> fit.isExceptedOn(page, rectId)).count();
        }

        List<Integer> visiblePages() {
            return pages.stream().filter(page -> !fit.isHiddenOn(page, rectId)).toList();
        }

    }

}
