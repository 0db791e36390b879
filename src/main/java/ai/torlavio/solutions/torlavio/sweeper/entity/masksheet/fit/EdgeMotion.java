package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PagePoint;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PageShapeFit;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Helpers for rectangles at the page edge: turning a fit as drawn, bringing rectangles back onto the
 * page, and comparing cutting with pressing.
 */
final class EdgeMotion {
    private EdgeMotion() {
    }

    /**
     * A cutting fit turned by the group's angle, to the nearest quarter turn.
     */
    static MaskSheetFit asDrawnTurned(MaskSheetFit fit, CoverPlanRects plan) {
        // The group angle alone; a per-page paper turn is not included.
        return asDrawnTurnedBy(fit.group().angleDeg(), plan);
    }

    /**
     * A cutting fit turned by the group's angle plus the paper turn of the given page, to the nearest
     * quarter turn.
     */
    static MaskSheetFit asDrawnTurnedOn(MaskSheetFit fit, CoverPlanRects plan, int drawnOn) {
        GroupTransform turn = fit.on(drawnOn).paper();
        // A page without a paper turn adds nothing to the group angle.
        return asDrawnTurnedBy(fit.group().angleDeg() + (turn == null ? 0.0 : turn.angleDeg()), plan);
    }

    private static MaskSheetFit asDrawnTurnedBy(double angleDeg, CoverPlanRects plan) {
        // Starts from a cutting identity, so the result never carries the fit's own moves.
        MaskSheetFit turned = MaskSheetFit.cuttingIdentity();
        // Turning only makes sense when every page was measured on one shape.
        if (!plan.measuredOnOneShape()) return turned;

        // Snapped to 0 to 3 quarter turns, so 100 degrees gives one turn and minus 90 gives three.
        int quarterTurns = GroupTransform.nearestQuarterTurns(angleDeg);
        for (int q = 0; q < quarterTurns; q++) {
            turned = turned.turnedAsPaper(plan);
        }
        return turned;
    }

    /**
     * Nudges the rectangle so it lies back on the page, or leaves the fit as it is when it already does.
     */
    static MaskSheetFit broughtBackOnto(MaskSheetFit fit, PageCanvas handOver, String rectId, CoverPlanRects plan) {
        // The shift is applied as a nudge to the whole fit rather than to one page.
        return backOnto(fit, handOver, rectId, plan).map(backtrack -> fit.nudged(rectId, backtrack.x(), backtrack.y())).orElse(fit);
    }

    /**
     * Brings the rectangle back onto the page as an adjustment on that page alone.
     */
    static MaskSheetFit broughtBackOnPage(MaskSheetFit fit, PageCanvas carriedOn, String rectId, CoverPlanRects plan) {
        // The same shift, kept to the carried page as an adjustment with no turn and unit scale.
        return backOnto(fit, carriedOn, rectId, plan)
            .map(backtrack -> fit.adjustedOn(carriedOn.page(), rectId, new GroupTransform(backtrack.x(), backtrack.y(), 0, 1)))
            .orElse(fit);
    }

    private static Optional<PagePoint> backOnto(MaskSheetFit fit, PageCanvas onto, String rectId, CoverPlanRects plan) {
        Optional<MaskRect> geometry = plan.geometryOn(rectId, onto.page());
        // A rectangle with no geometry on that page needs no move.
        if (geometry.isEmpty()) return Optional.empty();

        // Measured against the shape of the page the rectangle was drawn on.
        PageShapeFit onShape = PageShapeFit.onto(plan.sourcePageOf(geometry.get()), onto);
        PagePoint backtrack = onShape.shiftBackOnto(fit.areaOn(geometry.get(), plan, onto));
        // Exact zero means it already lies on the page, and the fit is left untouched.
        return backtrack.x() == 0 && backtrack.y() == 0 ? Optional.empty() : Optional.of(backtrack);
    }

    /**
     * The rectangles that cover fewer pixels on some page when cut at the edge than when pressed onto
     * it, in plan order.
     */
    static List<String> coversLessThanPressing(MaskSheetFit fit, CoverPlanRects plan, List<PageCanvas> everyPage, boolean perPage) {
        Set<String> withLess = new LinkedHashSet<>();
        // Both edge rules are laid from the same fit, so only the rule differs between them.
        MaskSheetFit cutting = fit.withEdges(EdgeRule.CUT);
        MaskSheetFit pressing = fit.withEdges(EdgeRule.PRESS);
        for (PageCanvas canvas : everyPage) {
            Map<String, Long> coverWhenCut = coveredOn(cutting.layOn(plan, canvas, perPage));
            coveredOn(pressing.layOn(plan, canvas, perPage)).forEach((rect, covered) -> {
                // A rectangle that lands nowhere when cut counts as zero, so any pressed cover
                // beats it.
                if (coverWhenCut.getOrDefault(rect, 0L) < covered) withLess.add(rect);
            });
        }
        // Follows plan order, not the order pages were visited.
        return plan.rectIds().stream().filter(withLess::contains).toList();
    }

    private static Map<String, Long> coveredOn(MaskSheetFit.PageLay layOn) {
        Map<String, Long> coverByRect = new LinkedHashMap<>();
        // Pixels are summed per id as long, so several pieces of one rectangle add up without int
        // overflow.
        layOn.placed().forEach(placed -> coverByRect.merge(placed.source().id(), (long) placed.bounds().width() * placed.bounds().height(), Long::sum));
        return coverByRect;
    }
}
