package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PlacedRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Whether the rectangles a sheet's laying cut or dropped on a page matter there, answered from
 * rectangle bounds and covered shares alone.
 */
final class MaskSheetCoverage {

    /** Share of a box covered by rectangles at which it counts as covered. */
    private static final double COVERED_SHARE_LIMIT = 0.9;

    /** Least share of the page's width or height a cut must have freed to count. */
    private static final double MIN_SHIFT_SHARE = 0.01;

    private MaskSheetCoverage() {
    }

    /**
     * Whether a cut or dropped rectangle of the sheet would cover a drawn box on this page better
     * than the laid sheet does; with no boxes drawn, whether any such rectangle frees room on the page.
     */
    static boolean coversAnyBox(PageCanvas canvas, MaskSheet sheet, boolean rotated,
                                MaskSheetFit fit, List<BoxAnnotation> drawnOnThisPage) {

        // the laying as given, and each distinct laying of the identity and the turned fit,
        // keyed by rectangle id
        MaskSheetFit.PageLay drawnLay = fit.layOn(sheet, canvas, rotated);
        var annotatorLays = new ArrayList<Map<String, PlacedRect>>();
        MaskSheetFit turned = fit.asDrawnTurnedOn(sheet, canvas.page());
        // distinct keeps the identity from being laid twice when the turned fit equals it.
        for (MaskSheetFit shape : Stream.of(MaskSheetFit.cuttingIdentity(), turned).distinct().toList()) {
            var lay = new LinkedHashMap<String, PlacedRect>();
            shape.layOn(sheet, canvas, rotated).placed()
                    .forEach(rect -> lay.putIfAbsent(rect.source().id(), rect));
            annotatorLays.add(lay);
        }

        // a candidate for every rectangle the laying cut or dropped
        var others = new ArrayList<CoverageCandidate>();
        // A cut rectangle keeps its cut bounds so they can be swapped out of the laid set below.
        drawnLay.cuts().forEach(rect -> others.add(new CoverageCandidate(rect.wanted(),
                rect.bounds(), placedBySource(annotatorLays, rect.source().id()))));
        drawnLay.dropped().forEach(rect -> others.add(new CoverageCandidate(rect.wanted(),
                null, placedBySource(annotatorLays, rect.source().id()))));

        if (drawnOnThisPage.isEmpty()) {
            // With no boxes drawn, any candidate freeing room on the page is enough.
            return others.stream().anyMatch(other -> other.overlapsCanvas(canvas));
        }

        List<BoxBounds> drawn = drawnLay.placed().stream().map(PlacedRect::bounds).toList();
        return drawnOnThisPage.stream().map(BoxAnnotation::bounds).anyMatch(box -> {
            double drawnShare = box.shareCoveredBy(drawn);
            // A box already covered to 0.9 by the laid sheet never counts, whatever the candidates
            // would add.
            return drawnShare < COVERED_SHARE_LIMIT
                    && others.stream().anyMatch(cutPlacement ->
                    cutPlacement.coversBox(box, drawnShare, drawn, canvas));
        });
    }

    /** The placements of one rectangle across the given layings, in their order. */
    private static List<PlacedRect> placedBySource(List<Map<String, PlacedRect>> annotatorLays,
                                                   String sourceId) {
        return annotatorLays.stream().map(lay -> lay.get(sourceId)).filter(Objects::nonNull).toList();
    }

    /**
     * A cut or dropped rectangle: the bounds it wanted, the bounds it was cut to ({@code null} when
     * dropped), and its placements on the other layings.
     */
    private record CoverageCandidate(BoxBounds wanted, BoxBounds cutBounds, List<PlacedRect> sources) {

        /** Whether this rectangle, laid at its wanted size, would cover more of the box than the laid sheet. */
        boolean coversBox(BoxBounds box, double drawnShare, List<BoxBounds> drawn, PageCanvas canvas) {
            // A candidate with no placements also returns false here, since allMatch holds on an
            // empty list.
            if (sources.stream().allMatch(source ->  // no placement of the rectangle covers the box
                    box.shareCoveredBy(List.of(source.bounds())) < COVERED_SHARE_LIMIT)) {
                return false;
            }
            // a dropped rectangle that covers the box counts
            if (cutBounds == null) {
                return true;
            }
            // When another laying cut the rectangle at least as much on every side, the cut is
            // taken as expected and does not count.
            if (overlapsSharply(box)) {
                return false;
            }
            // swap the cut bounds for the wanted bounds shifted onto the canvas
            var rest = new ArrayList<>(drawn);
            // remove drops only the first equal bounds, so another rectangle on the same bounds
            // stays.
            rest.remove(cutBounds);
            rest.add(wanted.shiftedOnto(canvas));
            // Strictly more coverage is needed; an equal share does not count.
            return box.shareCoveredBy(rest) > drawnShare;
        }

        /** Whether a placement covering the box was cut at least as much as this rectangle on every side. */
        private boolean overlapsSharply(BoxBounds box) {
            return sources.stream()
                    .filter(source -> box.shareCoveredBy(List.of(source.bounds())) >= COVERED_SHARE_LIMIT)
                    .anyMatch(source -> {
                        int[] wantedMargins = marginsBetween(wanted, cutBounds);
                        // For an uncut placement both arguments are the same bounds, so all its
                        // margins are zero.
                        int[] placedMargins = marginsBetween(source.cut()
                                ? source.wanted() : source.bounds(), source.bounds());
                        for (int i = 0; i < wantedMargins.length; i++) {
                            if (wantedMargins[i] > placedMargins[i]) {
                                return false;
                            }
                        }
                        return true;
                    });
        }

        /** How much the outer rectangle sticks out past the inner one, to its four sides. */
        private static int[] marginsBetween(BoxBounds outer, BoxBounds inner) {
            // Order is left, top, right, bottom. Outer x 10 width 100 around inner x 20 width 80
            // gives left 10 and right 10.
            return new int[]{inner.x() - outer.x(),
                    inner.y() - outer.y(),
                    (outer.x() + outer.width()) - (inner.x() + inner.width()),
                    (outer.y() + outer.height()) - (inner.y() + inner.height())};
        }

        /** Whether any placement of this rectangle leaves room on the page. */
        boolean overlapsCanvas(PageCanvas canvas) {
            return sources.stream().anyMatch(source -> leavesRoom(source, canvas));
        }

        /**
         * Whether the placement is larger than the cut bounds and, for a cut, frees at least
         * {@link #MIN_SHIFT_SHARE} of the page's width or height more than the placement's own cut.
         */
        private boolean leavesRoom(PlacedRect source, PageCanvas canvas) {
            // A dropped rectangle has area 0, so any placement with positive area passes.
            if (area(cutBounds) >= area(source.bounds())) {
                return false;
            }
            // a dropped rectangle with a larger placement leaves room
            if (cutBounds == null) {
                return true;
            }
            BoxBounds landed = source.cut() ? source.wanted() : source.bounds();
            // Width wanted 200, cut to 150, and a placement cut by 20 frees 30; on a 1000px wide
            // canvas the limit is 10.
            int widthFreed = wanted.width() - cutBounds.width() - (landed.width() - source.bounds().width());
            int heightFreed = wanted.height() - cutBounds.height() - (landed.height() - source.bounds().height());
            return widthFreed >= canvas.widthPx() * MIN_SHIFT_SHARE
                    || heightFreed >= canvas.heightPx() * MIN_SHIFT_SHARE;
        }

        private static long area(BoxBounds bounds) {
            return bounds == null ? 0 : (long) bounds.width() * bounds.height();
        }
    }
}
