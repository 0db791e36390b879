package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectCut;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * The reach an aim has on the work pages, and the bring-back that knows which of the
 * two models — per-page aims or the shared aim — it is working under.
 */
@Slf4j
final class AimOnPages {

    private final CoverPlanRects plan;
    private final boolean repeatsPagePattern;
    private final List<PageCanvas> pages;
    private final boolean perPage;

    AimOnPages(CoverPlanRects plan, boolean repeatsPagePattern,
               List<PageCanvas> pages, boolean perPage) {
        this.plan = plan;
        this.repeatsPagePattern = repeatsPagePattern;
        // Copies the pages so later changes to the caller's list do not reach this object; entries
        // may be null for pages with no canvas.
        this.pages = Collections.unmodifiableList(new ArrayList<>(pages));
        this.perPage = perPage;
    }

    /** An arrow step — the picked rectangles alone when there are some, otherwise the
     *  whole aim. */
    MaskSheetFit arrowed(MaskSheetFit fit, Set<String> picked, double stepX, double stepY) {
        // An empty pick moves the whole aim against the plan; otherwise only the picked rectangles
        // are nudged.
        return picked.isEmpty()
            ? fit.moved(stepX, stepY, plan) : fit.nudged(picked, stepX, stepY);
    }

    /** One rectangle's drop, gone — on every page off which it lies.
     *
     *  <p>Under per-page aims the cut's own pages are the scope; under the shared aim
     *  the work goes to {@link #broughtBackOnTheSharedAim}. */
    MaskSheetFit broughtBack(MaskSheetFit fit, RectCut cut, int focusedPage) {
        if (!perPage) {
            return broughtBackOnTheSharedAim(fit, cut, focusedPage);
        }
        String rectId = cut.rectId();
        MaskSheetFit result = fit;
        for (int page : cut.pages()) {
            PageCanvas canvas = canvasOf(page);
            if (canvas == null) {
                // Pages are logged one-based; the index itself is zero-based.
                log.warn("Page {} has no canvas, so rectangle {} is left off it.",
                    page + 1, rectId);
                continue;
            }
            // Pages where the rectangle already lands are left untouched.
            if (isOff(result, rectId, canvas)) {
                result = result.broughtBackOnPage(canvas, rectId, plan);
            }
        }
        return result;
    }

    private MaskSheetFit broughtBackOnTheSharedAim(MaskSheetFit fit, RectCut cut, int focusedPage) {
        // Pages where the rectangle is off even as drawn are excluded; the shared aim cannot help
        // those.
        List<Integer> offPages = leftOffByTheAim(fit, cut);
        if (offPages.isEmpty()) {
            log.info("Rectangle {} lies off pages {} only by their shape; the project's shared aim leaves it there.",
                cut.rectId(), cut.pages());
            return fit;
        }
        // First shifts the rectangle on one chosen page, then checks the remaining off pages
        // against that result.
        MaskSheetFit result = asItsOwnShift(fit, cut.rectId(), offPages, focusedPage);
        for (int page : offPages) {
            PageCanvas canvas = canvasOf(page);
            // A page may already be fixed by the earlier shift, so it is checked again before
            // bringing back.
            if (canvas != null && isOff(result, cut.rectId(), canvas)) {
                result = result.broughtBackOnto(canvas, cut.rectId(), plan);
            }
        }
        return result;
    }

    /** Brings the rectangle back on one page — the focused page when it is among the
     *  off pages, otherwise the first of them. */
    private MaskSheetFit asItsOwnShift(MaskSheetFit fit, String rectId,
                                       List<Integer> offPages, int focusedPage) {
        // offPages is never empty here, since the caller returns early when it is.
        int onPage = offPages.contains(focusedPage) ? focusedPage : offPages.get(0);
        PageCanvas canvas = canvasOf(onPage);
        if (canvas == null) {
            log.warn("Page {} has no canvas, so rectangle {} cannot be brought back from it.",
                onPage + 1, rectId);
            return fit;
        }
        return fit.broughtBackOnto(canvas, rectId, plan);
    }

    /**
     * Every rectangle of {@code cuts} that has something to bring back, brought back one
     * after another, each on the fit the previous ones left.
     */
    BroughtBack broughtBackAll(MaskSheetFit fit, List<RectCut> cuts, int focusedPage) {
        MaskSheetFit result = fit;
        Set<String> rectIds = new LinkedHashSet<>();
        List<Integer> pagesHit = new ArrayList<>();
        for (RectCut cut : cuts) {
            // The test uses the original fit, not the running result, so an earlier bring-back
            // does not change which cuts qualify.
            if (bringsBack(fit, cut)) {
                result = broughtBack(result, cut, focusedPage);
                rectIds.add(cut.rectId());
                // pagesHit may hold duplicates; it is only used for contains and min.
                pagesHit.addAll(cut.pages());
            }
        }
        // The focus stays unless pages were hit and the focused one is not among them;
        // then it moves to the lowest page hit.
        int shownAfter = pagesHit.isEmpty() || pagesHit.contains(focusedPage)
            ? focusedPage : Collections.min(pagesHit);
        return new BroughtBack(result, rectIds, shownAfter);
    }

    /** What {@link #broughtBackAll} settled: the aim to carry on with, the rectangles it
     *  brought back, and the page to show. */
    record BroughtBack(MaskSheetFit fit, Set<String> rectIds, int page) { }

    /** Whether the bring-back has work to do: the cut must be dropped, and under the
     *  shared aim it must lie off some page only because of the aim. */
    boolean bringsBack(MaskSheetFit fit, RectCut cut) {
        return cut.dropped()
            && (perPage || !leftOffByTheAim(fit, cut).isEmpty());
    }

    /** The cut's pages on which the rectangle, as drawn, is not off — so only the aim
     *  leaves it off them. */
    private List<Integer> leftOffByTheAim(MaskSheetFit fit, RectCut cut) {
        // Compares against the fit as drawn and turned, so pages off only by their own shape drop
        // out.
        MaskSheetFit drawn = fit.asDrawnTurned(plan);
        return cut.pages().stream().filter(page -> {
            PageCanvas canvas = canvasOf(page);
            return canvas != null && !isOff(drawn, cut.rectId(), canvas);
        }).toList();
    }

    private boolean isOff(MaskSheetFit fit, String rectId, PageCanvas canvas) {
        return fit.dropsOn(rectId, plan, canvas, repeatsPagePattern);
    }

    /** The pages that have a canvas. */
    private List<PageCanvas> measured() {
        return pages.stream().filter(Objects::nonNull).toList();
    }

    private PageCanvas canvasOf(int page) {
        // Out-of-range page numbers give null, the same as a page with no canvas.
        return page >= 0 && page < pages.size() ? pages.get(page) : null;
    }
}
