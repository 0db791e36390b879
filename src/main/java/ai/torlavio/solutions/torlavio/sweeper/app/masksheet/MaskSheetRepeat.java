package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What one page's corrections reach on the rest of the document, decided from the {@linkplain
 * CoverPlanRects covering plan}, the fit and each page's canvas.
 */
public record MaskSheetRepeat(
        CoverPlanRects plan,
        MaskSheetFit fit,
        boolean repeatsPagePattern,
        int pageCount) {

    private static final Logger log = LoggerFactory.getLogger(MaskSheetRepeat.class);

    /**
     * The pages an adjustment on {@code page} for the box {@code rectId} reaches: the pages the plan
     * shows the box on, excluding the page it is on.
     */
    public Set<Integer> targetPages(int page, String rectId) {
        // Insertion order keeps the targets in ascending page order, so callers and logs list
        // pages first to last.
        Set<Integer> targets = new LinkedHashSet<>();
        for (int index = 0; index < pageCount; index++) {
            // The source page is never its own target, even where the plan shows the box on it.
            if (index == page) {
                continue;
            }
            // With no page where the plan shows the box, the set is empty and nothing is copied.
            if (plan.showsRectOn(rectId, index, repeatsPagePattern)) {
                targets.add(index);
            }
        }
        return targets;
    }

    /**
     * The pages whose saved correction this adjustment would replace: the ones it reaches that
     * carry one of their own.
     */
    public Set<Integer> overwrittenPages(int page, String rectId) {
        // A target counts only if it already carries its own adjustment of the same box, which the
        // copy would replace.
        return targetPages(page, rectId).stream()
                .filter(target -> fit.isAdjustedOn(target, rectId))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Whether {@code page} has an adjustment that would actually be copied somewhere.
     */
    public boolean wouldCopy(int page, String rectId) {
        // Both halves are needed: an adjustment with nowhere to go copies nothing, and neither
        // does a reachable box with no adjustment.
        return fit.adjustmentOn(page, rectId) != null && !targetPages(page, rectId).isEmpty();
    }

    /** Whether {@code page}'s adjustments among {@code rectIds} would be copied anywhere at all. */
    public boolean wouldCopyAnything(int page, Collection<String> rectIds) {
        return rectIds.stream().anyMatch(rectId -> wouldCopy(page, rectId));
    }

    /**
     * The fit after {@code page}'s adjustments on {@code rectIds} have been repeated onto their
     * target pages. Boxes not adjusted on {@code page} are skipped. Where {@code page} or a target
     * page has no canvas yet, the corrections are copied onto it as they stand.
     */
    public Repeated from(int page, Collection<String> rectIds, IntFunction<PageCanvas> canvasOf) {
        // The source canvas is fetched once; when it is null, every target takes the corrections
        // unscaled.
        PageCanvas source = canvasOf.apply(page);
        Set<Integer> copiedPages = new LinkedHashSet<>();
        Set<Integer> overwrittenPages = new LinkedHashSet<>();
        Map<String, List<Integer>> uncheckedPages = new LinkedHashMap<>();
        Map<String, List<PageCanvas>> targetCanvases = new LinkedHashMap<>();
        MaskSheetFit result = fit;
        for (String rectId : rectIds) {
            // Boxes with no adjustment on the source page add nothing to any of the sets below.
            if (!fit.isAdjustedOn(page, rectId)) {
                continue;
            }
            // Overwritten pages are gathered before the fit changes, while the targets' own
            // corrections can still be seen.
            overwrittenPages.addAll(overwrittenPages(page, rectId));
            for (int target : targetPages(page, rectId)) {
                PageCanvas targetCanvas = canvasOf.apply(target);
                // A missing canvas on either side means there is no scale to carry the stroke by.
                if (source == null || targetCanvas == null) {
                    // There is no scale to carry the stroke by, so the copy takes it
                    // the way it stood.
                    uncheckedPages.computeIfAbsent(rectId, key -> new ArrayList<>()).add(target);
                } else {
                    targetCanvases
                            .computeIfAbsent(rectId, key -> new ArrayList<>())
                            .add(targetCanvas);
                }
                // A page counts as copied whichever way it took the correction, scaled or as it
                // stood.
                copiedPages.add(target);
            }
        }
        // The unscaled copies are applied first, then the scaled ones go onto that result, so each
        // builds on the one before.
        if (!uncheckedPages.isEmpty()) {
            // The page is logged one-based, as the user sees it.
            log.warn(
                    "Page {} or the pages {} reach have no canvas yet, so corrections reach them as they stand.",
                    page + 1,
                    uncheckedPages);
            result = result.correctionsCopiedOn(page, uncheckedPages);
        }
        // The source check repeats the rule above: without a source canvas, targetCanvases stays
        // empty anyway.
        if (source != null && !targetCanvases.isEmpty()) {
            result = result.repeatedOn(targetCanvases, source, repeatsPagePattern, plan);
        }
        return new Repeated(result, copiedPages, overwrittenPages);
    }

    /** The new fit, and which pages took something and which lost their own. */
    public record Repeated(MaskSheetFit fit, Set<Integer> copiedPages, Set<Integer> overwrittenPages) {}
}
