package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PageArea;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PagePoint;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PageShapeFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.SourcePage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/// Rigid motions applied to a [MaskSheetFit]: turns, scales and shifts of the whole sheet or of
/// one page, and corrections repeated from one page onto others.
final class RigidMotion {

    /**
     * Unit square corners in the order (0,0), (1,0), (1,1), (0,1); the group map carries them onto
     * the sheet to find where the paper lies and where its corner is.
     */
    private static final List<PagePoint> PAPER = List.of(
            new PagePoint(0, 0), new PagePoint(1, 0), new PagePoint(1, 1), new PagePoint(0, 1));

    /// A page motion split into a number of paper quarter turns and a uniform scale about a
    /// middle point, taken in either order, plus a residual `shift`. [#of] keeps the order that
    /// needs the smaller shift.
    private record PageSteps(Similarity shift, int quarters, double scale, boolean scaleFirst,
                             Similarity group) {

        static PageSteps of(Similarity done, Similarity group, int quarters, PagePoint middle,
                            double aspect) {
            // Both candidates start with an identity shift, so steps() can be computed before the
            // residual shift is known.
            var plain = new PageSteps(Similarity.identity(), quarters, done.scale(), false, group);
            var scaled = new PageSteps(
                    Similarity.identity(), quarters, done.scale(), true, group);
            // The shift is whatever is left of `done` once the turn-and-scale steps are undone, so
            // shift followed by steps reproduces `done` in either order.
            var plainFit = plain.withShift(
                    done.then(plain.steps(middle, aspect).inverse(aspect), aspect));
            var scaledFit = scaled.withShift(
                    done.then(scaled.steps(middle, aspect).inverse(aspect), aspect));
            // Ties keep the turn-then-scale order. The size is the L1 length of the shift, for
            // example dx = 3 and dy = -4 gives 7.
            return plainFit.shiftSize() <= scaledFit.shiftSize() ? plainFit : scaledFit;
        }

        Similarity doneAbout(PagePoint middle, double aspect) {
            // The shift comes first and the steps second, so the steps are laid about the new
            // middle while the shift stays the same.
            return shift.then(steps(middle, aspect), aspect);
        }

        private Similarity steps(PagePoint middle, double aspect) {
            var scaling = Similarity.scaleAbout(middle, scale);
            // When the scale comes first, the turns are laid about the corner of the paper after
            // scaling, so the group is composed with the scaling before the turns are counted.
            return scaleFirst
                    ? scaling.then(paperTurns(group.then(scaling, aspect), quarters, aspect), aspect)
                    : paperTurns(group, quarters, aspect).then(scaling, aspect);
        }

        private PageSteps withShift(Similarity newShift) {
            return new PageSteps(newShift, quarters, scale, scaleFirst, group);
        }

        private double shiftSize() {
            return Math.abs(shift.dx()) + Math.abs(shift.dy());
        }
    }

    private RigidMotion() {
    }

    /// Turns the whole sheet by one paper quarter turn.
    static MaskSheetFit turnedAsPaper(MaskSheetFit fit, CoverPlanRects plan) {
        // The aspect and group map are read from the fit before the motion, because paperTurns
        // turns about the corner of the paper as it lies now.
        var aspect = aspectOf(plan);
        var groupMap = groupMap(fit, plan);
        return wholeSheet(fit, paperTurns(groupMap, 1, aspect), plan);
    }

    /// Scales the whole sheet by `factor` about `anchor`.
    static MaskSheetFit scaledAbout(
            MaskSheetFit fit, double factor, PagePoint anchor, CoverPlanRects plan) {
        return wholeSheet(fit, Similarity.scaleAbout(anchor, factor), plan);
    }

    /// Turns the given rects on `filePage` by one paper quarter turn, keeping the page's paper
    /// pose in step.
    static MaskSheetFit turnedOn(
            MaskSheetFit fit, int filePage, Collection<String> ids, CoverPlanRects plan) {
        var aspect = aspectOn(plan, filePage, ids);
        var drawnOn = paperMap(fit, filePage, ids, plan);
        // The turn is taken about the corner of the paper as this page already shows it: the group
        // map followed by the page's current pose.
        var paper = paperTurns(groupMap(fit, plan, aspect).then(drawnOn, aspect), 1, aspect);
        // Each rect gets the single turn, while the page pose becomes the old pose followed by the
        // turn, so later turns build on one another.
        return wholePage(fit, filePage, ids, plan, paper, drawnOn.then(paper, aspect));
    }

    /// Scales each given rect on `canvas` by `factor` about its page centre; the page's paper pose
    /// takes the first rect's scaling. Returns `fit` unchanged when none of the rects sits on the
    /// page.
    static MaskSheetFit scaledOn(MaskSheetFit fit, PageCanvas canvas,
                                 Collection<String> ids, double factor, CoverPlanRects plan) {
        // The pose is read before any rect changes; otherwise the freshly scaled corrections would
        // feed the majority vote in paperMap.
        var drawnOn = paperMap(fit, canvas.page(), ids, plan);
        var result = fit;
        Similarity scaling = null;
        for (var id : ids) {
            var geometry = plan.geometryOn(id, canvas.page());
            if (geometry.isPresent()) {
                var about = pageCentre(plan, geometry.get(), canvas);
                var zoom = Similarity.scaleAbout(about, factor);
                result = onPage(result, canvas.page(), id, plan, zoom);
                // Only the first rect on the page fixes the pose's scaling centre; rects further
                // on keep their own centres but leave the pose alone.
                scaling = scaling == null ? zoom : scaling;
            }
        }
        // If no rect sits on the page, nothing was scaled, and returning `fit` avoids recording a
        // pose on a page that was never touched.
        return scaling == null ? fit : result.withPaperOn(canvas.page(),
                drawnOn.then(scaling, aspectOf(plan)).asCornerTransform(), Set.copyOf(ids));
    }

    /// Shifts the given rects on `filePage` by `dx`/`dy`, along with the page's paper pose.
    static MaskSheetFit movedOn(
            MaskSheetFit fit, int filePage, Collection<String> ids, double dx, double dy,
            CoverPlanRects plan) {
        var drag = Similarity.shift(dx, dy);
        // As in scaledOn, the pose is read before the drag changes any correction.
        var drawnOn = paperMap(fit, filePage, ids, plan);
        return wholePage(fit, filePage, ids, plan, drag, drawnOn.then(drag, aspectOf(plan)));
    }

    /// Applies `press` to each given rect on the page and records `paper` as the page's paper pose.
    private static MaskSheetFit wholePage(
            MaskSheetFit fit, int filePage, Collection<String> ids, CoverPlanRects plan,
            Similarity press, Similarity paper) {
        var result = fit;
        for (var id : ids) {
            result = onPage(result, filePage, id, plan, press);
        }
        // The ids are copied so the recorded set does not change when the caller changes its
        // collection.
        return result.withPaperOn(filePage, paper.asCornerTransform(), Set.copyOf(ids));
    }

    /// Records a paper pose for every page that has corrections but no recorded paper, read from
    /// the corrections of the rects landing on that page.
    static MaskSheetFit withPapersRead(MaskSheetFit fit, CoverPlanRects plan, boolean drawn) {
        var result = fit;
        for (var entry : fit.pages().entrySet()) {
            // Pages that already have a pose, or that have no corrections, are skipped, so an
            // existing pose is never overwritten.
            if (entry.getValue().paper() == null && !entry.getValue().adjusted().isEmpty()) {
                // Every rect landing on the page takes part in the vote, not only the adjusted
                // ones, so unadjusted rects count for identity.
                var landing = plan.landingOn(entry.getKey(), drawn, plan.rectIds());
                var drawnOn = paperMap(fit, entry.getKey(), landing, plan);
                // The pose is read from `fit` and not from `result`, so a pose recorded earlier in
                // this loop does not affect the next page.
                result = result.withPaperOn(entry.getKey(), drawnOn.asCornerTransform(),
                        entry.getValue().adjusted().keySet());
            }
        }
        return result;
    }

    /// Repeats the corrections of each target rect on `from` onto the listed canvases, and records
    /// on every page reached the paper pose that carried them there.
    static MaskSheetFit repeatedOn(MaskSheetFit fit, Map<String, ? extends Collection<PageCanvas>> targets,
                                   PageCanvas from, boolean repeatsPagePattern, CoverPlanRects plan) {
        // The source pose is read once, before any repeat, so that writing onto a destination page
        // cannot change it partway through.
        var drawnFrom = paperMap(fit, from.page(),
                plan.landingOn(from.page(), repeatsPagePattern, plan.rectIds()), plan);
        var result = fit;
        var papers = new LinkedHashMap<Integer, Similarity>();
        var ids = new LinkedHashMap<Integer, Set<String>>();
        for (var entry : targets.entrySet()) {
            for (var to : entry.getValue()) {
                // Each repeat works on the accumulated result, so a later target sees the
                // corrections already written by an earlier one.
                var opening = repeatedOn(result, drawnFrom, entry.getKey(), from, to, plan);
                result = opening.fit();
                if (opening.pageThere() != null) {
                    // When several rects reach the same page, the first one's pose wins. All of
                    // their ids are still collected for that page.
                    papers.putIfAbsent(to.page(), opening.pageThere());
                    ids.computeIfAbsent(to.page(), ignored -> new LinkedHashSet<>()).add(entry.getKey());
                }
            }
        }
        // Poses are recorded only after every correction is written; recording them inside the
        // loop would make paperMap return the kept pose for later reads.
        for (var paper : papers.entrySet()) {
            result = result.withPaperOn(paper.getKey(),
                    paper.getValue().asCornerTransform(), ids.get(paper.getKey()));
        }
        return result;
    }

    /// Copies each target rect's correction on `fromPage` onto the pages listed beside it; rects
    /// without a correction on the source page copy nothing. The source page's recorded paper pose,
    /// if any, is recorded on every page touched.
    static MaskSheetFit correctionsCopiedOn(
            MaskSheetFit fit, int fromPage, Map<String, ? extends Collection<Integer>> targets) {
        var result = fit;
        var touched = new LinkedHashMap<Integer, Set<String>>();
        for (var target : targets.entrySet()) {
            // The correction is read from the original `fit`, so copying onto a page that is also
            // `fromPage` does not feed back into a later target.
            var correction = fit.adjustmentOn(fromPage, target.getKey());
            if (correction == null) {
                continue;
            }
            for (var filePage : target.getValue()) {
                result = result.correctedOn(filePage, target.getKey(), correction);
                touched.computeIfAbsent(filePage, page -> new LinkedHashSet<>()).add(target.getKey());
            }
        }
        // When the source page has no recorded pose, touched pages get corrections but no pose.
        var paper = keptPaper(fit, fromPage);
        for (var onPage : touched.entrySet()) {
            result = paper.isEmpty() ? result : result.withPaperOn(
                    onPage.getKey(), paper.get().asCornerTransform(), onPage.getValue());
        }
        return result;
    }

    /// The page's recorded paper pose, if any.
    private static Optional<Similarity> keptPaper(MaskSheetFit fit, int filePage) {
        // A null paper means no pose has been recorded.
        return Optional.ofNullable(fit.on(filePage).paper()).map(Similarity::atCorner);
    }

    private record Repeat(MaskSheetFit fit, Similarity pageThere) {
    }

    /// Repeats one rect's correction from `from` onto `to`. When the rect sits on both pages and the
    /// source paper pose is a non-identity motion at a quarter-turn angle, the correction is
    /// re-expressed relative to that pose and landed about the destination page's centre;
    /// otherwise it is copied as is. `pageThere` is the paper pose for `to`, or null when the rect
    /// has no correction on `from`.
    private static Repeat repeatedOn(
            MaskSheetFit fit, Similarity drawnFrom, String id, PageCanvas from, PageCanvas to,
            CoverPlanRects plan) {
        var fromAdjustment = fit.adjustmentOn(from.page(), id);
        // A null pageThere tells the caller not to record a pose for this page.
        if (fromAdjustment == null) {
            return new Repeat(fit, null);
        }
        var fromGeometry = plan.geometryOn(id, from.page());
        var toGeometry = plan.geometryOn(id, to.page());
        var turns = GroupTransform.quarterTurns(drawnFrom.angleDeg());
        // The rect is copied verbatim when it is missing from either page, when the pose is not at
        // a quarter-turn angle (turns < 0), or when the pose is nearly identity.
        if (fromGeometry.isEmpty()
                || toGeometry.isEmpty() || turns < 0 || drawnFrom.nearly(Similarity.identity())) {
            return new Repeat(fit.correctedOn(to.page(), id, fromAdjustment), drawnFrom);
        }
        var aspect = plan.sourcePageOf(fromGeometry.get()).turningAspect();
        var fromBase = fit.areaUnderGroup(fromGeometry.get(), plan, aspect);
        var centre = fromBase.centre();
        // The correction is expressed relative to the source pose and taken about the point where
        // the pose carries the rect's centre.
        var fromRelative = drawnFrom.inverse(aspect)
                .then(Similarity.of(fromAdjustment, centre, aspect), aspect)
                .about(drawnFrom.apply(centre, aspect), aspect);
        // The source pose is split into turns, scale and shift about the source page centre, then
        // rebuilt about the destination page centre, so page size differences move the shift.
        var landing = PageSteps.of(drawnFrom, groupMap(fit, plan, aspect), turns,
                        pageCentre(plan, fromGeometry.get(), from), aspect)
                .doneAbout(pageCentre(plan, toGeometry.get(), to), aspect);
        var destinationBase = fit.areaUnderGroup(toGeometry.get(), plan, aspect);
        // The relative correction is laid at the landed centre of the destination rect, then
        // expressed about that rect's own base centre, as corrections are stored.
        var toAdjustment = landing.then(
                        Similarity.of(fromRelative, landing.apply(destinationBase.centre(), aspect), aspect), aspect)
                .about(destinationBase.centre(), aspect).tidied();
        return new Repeat(fit.correctedOn(to.page(), id, toAdjustment), landing);
    }

    /// The scale of the paper pose read for `filePage`.
    static double pageScaleOn(MaskSheetFit fit, int filePage, boolean drawn, CoverPlanRects plan) {
        var landing = plan.landingOn(filePage, drawn, plan.rectIds());
        return paperMap(fit, filePage, landing, plan).scale();
    }

    private static Similarity groupMap(MaskSheetFit fit, CoverPlanRects plan) {
        return groupMap(fit, plan, aspectOf(plan));
    }

    private static Similarity groupMap(MaskSheetFit fit, CoverPlanRects plan, double aspect) {
        // The group transform is taken about the plan centre at the given aspect.
        return Similarity.of(fit.group(), plan.centre(), aspect);
    }

    /// The page's paper pose: the recorded one, or else the candidate (identity or one of the
    /// rects' corrections) that the most rect centres agree with, when that is a majority or a tie
    /// that passes the corner check; identity otherwise.
    private static Similarity paperMap(
            MaskSheetFit fit, int filePage, Collection<String> ids, CoverPlanRects plan) {
        var kept = keptPaper(fit, filePage);
        if (kept.isPresent()) {
            return kept.get();
        }
        var copies = correctionsOn(fit, filePage, ids, plan);
        var aspect = aspectOn(plan, filePage, ids);
        var groupMap = groupMap(fit, plan, aspect);
        // The highest number of rect centres any candidate explains. With no rects it is 0, and
        // identity wins by the tie rule below.
        var bestTaken = candidates(copies).mapToLong(paper -> centresTaken(copies, paper)).max().orElse(0);
        return candidates(copies)
                .filter(paper -> centresTaken(copies, paper) == bestTaken)
                .filter(paper -> 2 * bestTaken > copies.size()
                        || 2 * bestTaken == copies.size()
                        && keepsTheCornerOfQuarterTurns(groupMap, paper, aspect))
                .findFirst()
                .orElse(Similarity.identity());
    }

    private static List<CorrectedRect> correctionsOn(
            MaskSheetFit fit, int filePage, Collection<String> ids, CoverPlanRects plan) {
        return ids.stream()
                .flatMap(id -> plan.geometryOn(id, filePage).stream()
                        .map(rect -> CorrectedRect.on(fit, filePage, rect, plan)))
                .toList();
    }

    private record CorrectedRect(
            Similarity map, PagePoint centre, double aspect) {
        static CorrectedRect on(MaskSheetFit fit, int filePage, MaskRect rect, CoverPlanRects plan) {
            var aspect = plan.sourcePageOf(rect).turningAspect();
            var adjustment = fit.correctionOn(filePage, rect.id());
            var centre = fit.areaUnderGroup(rect, plan, aspect).centre();
            return new CorrectedRect(Similarity.of(adjustment, centre, aspect), centre, aspect);
        }

        boolean centreTakenBy(Similarity paper) {
            var asDrawn = paper.apply(centre, aspect);
            var asCorrected = map.apply(centre, aspect);
            // Two poses agree on a rect when they carry its centre to nearly the same point; angle
            // and scale are not compared.
            return GroupTransform.nearly(asDrawn.x(), asCorrected.x())
                    && GroupTransform.nearly(asDrawn.y(), asCorrected.y());
        }
    }

    private static Stream<Similarity> candidates(List<CorrectedRect> copies) {
        return Stream.concat(Stream.of(Similarity.identity()), copies.stream().map(CorrectedRect::map));
    }

    private static long centresTaken(List<CorrectedRect> copies, Similarity paper) {
        return copies.stream().filter(copy -> copy.centreTakenBy(paper)).count();
    }

    /// Whether `paper` lays the paper's corner where the same number of paper quarter turns
    /// (see [#paperTurns]) would; false when `paper` is not at a quarter-turn angle.
    private static boolean keepsTheCornerOfQuarterTurns(Similarity groupMap, Similarity paper, double aspect) {
        var turns = GroupTransform.quarterTurns(paper.angleDeg());
        if (turns < 0) {
            return false;
        }
        var atRest = paperCorner(groupMap.then(paper, aspect), aspect);
        var turned = paperCorner(groupMap.then(paperTurns(groupMap, turns, aspect), aspect), aspect);
        return GroupTransform.nearly(atRest.x(), turned.x()) && GroupTransform.nearly(atRest.y(), turned.y());
    }

    static PagePoint paperCornerOn(MaskSheetFit fit, CoverPlanRects plan, PageCanvas canvas) {
        var atRest = paperCorner(fit, plan);
        var scanned = plan.centreOfPage(canvas);
        // Each corner coordinate is divided by twice the page centre, which is the page size.
        // Near-zero results are snapped to exactly zero.
        return new PagePoint(noRounding(atRest.x() / (2 * scanned.x())),
                noRounding(atRest.y() / (2 * scanned.y())));
    }

    static PagePoint paperCorner(MaskSheetFit fit, CoverPlanRects plan) {
        var canonical = paperCorner(groupMap(fit, plan), aspectOf(plan));
        return new PagePoint(noRounding(canonical.x()), noRounding(canonical.y()));
    }

    /// Snaps values that are nearly zero to exactly zero.
    private static double noRounding(double value) {
        // This snapping keeps tiny floating errors from showing up as a nonzero corner offset.
        return GroupTransform.nearly(value, 0) ? 0 : value;
    }

    private static PagePoint paperCorner(Similarity groupMap, double aspect) {
        var area = paperLaidBy(groupMap, aspect);
        // The corner is the x and y of the area spanned by the transformed paper corners.
        return new PagePoint(area.x(), area.y());
    }

    private static PageArea paperLaidBy(Similarity groupMap, double aspect) {
        return PageArea.spanning(PAPER.stream().map(corner -> groupMap.apply(corner, aspect)).toList());
    }

    /// Applies `press` to the group, every rect placement and every page's corrections and paper
    /// pose.
    private static MaskSheetFit wholeSheet(MaskSheetFit fit, Similarity press, CoverPlanRects plan) {
        var aspect = aspectOf(plan);
        var origin = plan.centre();
        // The group is pressed about the plan centre, which is where groupMap anchors it.
        var group = pressedAbout(fit.group(), origin, press, aspect);
        var placements = new LinkedHashMap<String, RectPlacement>();
        // Both maps keep their insertion order, so the order of ids and pages in the fit is
        // preserved.
        fit.placements().forEach((id, placement) -> placements.put(id, carried(placement, id, press, plan)));
        var pages = new LinkedHashMap<Integer, PageOverride>();
        fit.pages().forEach((filePage, override) -> pages.put(
                filePage,
                carried(override, press, aspectOn(plan, filePage, override.adjusted().keySet()))));
        return new MaskSheetFit(
                group, placements, pages, fit.hiddenEverywhere(), fit.edges());
    }

    /// Carries a placement under `press`, at the turning aspect of the rect's source page (1 when
    /// the rect is unknown). Other placements stay as they are.
    private static RectPlacement carried(
            RectPlacement placement, String id, Similarity press, CoverPlanRects plan) {
        var geometry = plan.rectById(id);
        var aspect = geometry.map(rect -> plan.sourcePageOf(rect).turningAspect()).orElse(1.0);
        return switch (placement) {
            case NudgedFromGroup nudged -> {
                // Only the nudge offset is carried; with no angle or scale, a nudge just rotates
                // and scales with the press.
                var carried = press.carry(nudged.dx(), nudged.dy(), aspect);
                yield new NudgedFromGroup(carried.x(), carried.y());
            }
            case DetachedFromGroup detached -> geometry
                    .map(rect -> detachedMoved(detached, rect.centre(), press, aspect))
                    .orElse(detached);
            // A null or unknown placement is passed through unchanged.
            case null, default -> placement;
        };
    }

    /// Carries a detachment's own transform under `press` about `centre`.
    private static DetachedFromGroup detachedMoved(
            DetachedFromGroup detached, PagePoint centre, Similarity press, double aspect) {
        var moved = pressedAbout(detached.asTransform(), centre, press, aspect);
        return new DetachedFromGroup(moved.dx(), moved.dy(), moved.angleDeg(), moved.scale());
    }

    private static PageOverride carried(PageOverride override, Similarity press, double aspect) {
        var adjusted = new LinkedHashMap<String, GroupTransform>();
        override.adjusted().forEach((id, adjustment) -> {
            // Only the correction's offset is carried, with its angle and scale left as they were,
            // and `tidied()` is applied afterwards.
            var gesture = press.carry(adjustment.dx(), adjustment.dy(), aspect);
            adjusted.put(id, new GroupTransform(
                            gesture.x(), gesture.y(), adjustment.angleDeg(), adjustment.scale())
                    .tidied());
        });
        return new PageOverride(
                override.hidden(), adjusted, carriedPaper(override, press, aspect));
    }

    private static GroupTransform carriedPaper(
            PageOverride override, Similarity press, double aspect) {
        return override.paper() == null
                ? null
                : press.inverse(aspect).then(Similarity.atCorner(override.paper()), aspect).then(press, aspect)
                        .asCornerTransform();
    }

    /// Re-expresses `source` under the group transform `group`; detached placements and their page
    /// corrections are kept as they were. Returns `source` when the groups nearly match.
    static MaskSheetFit carriedOnto(
            MaskSheetFit source, GroupTransform group, CoverPlanRects plan) {
        if (source.group().nearly(group)) {
            return source;
        }
        var aspect = aspectOf(plan);
        // One press maps the old group frame onto the new one, and it moves everything along with
        // the group.
        var uncorrected = wholeSheet(
                source,
                groupMap(source, plan)
                        .inverse(aspect)
                        .then(Similarity.of(group, plan.centre(), aspect), aspect),
                plan);
        var placements = new LinkedHashMap<>(uncorrected.placements());
        var pages = new LinkedHashMap<>(uncorrected.pages());
        // Detached rects get back their source placement and their source corrections on every
        // page, undoing the press wholeSheet applied to them.
        source.placements().forEach((id, placement) -> {
            if (placement instanceof DetachedFromGroup) {
                placements.put(id, placement);
                source.pages().forEach((filePage, override) -> {
                    var adjustment = override.adjusted().get(id);
                    if (adjustment != null) {
                        // The page is taken from `pages`, which already holds every source page,
                        // so get() here finds an override.
                        pages.put(filePage, pages.get(filePage).replacing(id, adjustment));
                    }
                });
            }
        });
        return new MaskSheetFit(
                uncorrected.group(), placements, pages, uncorrected.hiddenEverywhere(), uncorrected.edges());
    }

    /// Shifts the group by `dx`/`dy` and carries every page's paper pose along.
    static MaskSheetFit moved(MaskSheetFit fit, double dx, double dy, CoverPlanRects plan) {
        var drag = Similarity.shift(dx, dy);
        var pages = new LinkedHashMap<Integer, PageOverride>();
        fit.pages().forEach((filePage, override) -> pages.put(
                filePage,
                override.withPaper(carriedPaper(
                        override, drag, aspectOn(plan, filePage, override.adjusted().keySet())))));
        return new MaskSheetFit(
                fit.group().movedBy(dx, dy),
                fit.placements(),
                pages,
                fit.hiddenEverywhere(),
                fit.edges());
    }

    /// Applies `press` to one rect's correction on `filePage`, about the centre of the area under
    /// the group; returns `fit` unchanged when the rect is not on that page.
    private static MaskSheetFit onPage(
            MaskSheetFit fit, int filePage, String rectId, CoverPlanRects plan, Similarity press) {
        var geometry = plan.geometryOn(rectId, filePage);
        if (geometry.isEmpty()) {
            return fit;
        }
        var aspect = plan.sourcePageOf(geometry.get()).turningAspect();
        var centre = fit.areaUnderGroup(geometry.get(), plan, aspect).centre();
        // The correction is pressed about the rect's own centre under the group, the same centre
        // CorrectedRect reads it about.
        var adjusted = pressedAbout(fit.correctionOn(filePage, rectId), centre, press, aspect);
        return fit.correctedOn(filePage, rectId, adjusted);
    }

    /// `base` taken about `centre`, followed by `press`, and expressed again about `centre`.
    private static GroupTransform pressedAbout(
            GroupTransform base, PagePoint centre, Similarity press, double aspect) {
        return Similarity.of(base, centre, aspect)
                .then(press, aspect)
                .about(centre, aspect)
                .tidied();
    }

    /// `quarters` paper quarter turns, each about the corner of the paper as laid so far.
    private static Similarity paperTurns(Similarity groupMap, int quarters, double aspect) {
        var accumulated = Similarity.identity();
        // Each turn is taken about the corner of the paper as laid by the turns before it, so
        // turns do not commute with a moved corner. Zero or negative quarters give identity.
        for (var i = 0; i < quarters; i++) {
            var laid = paperLaidBy(groupMap.then(accumulated, aspect), aspect);
            accumulated = accumulated.then(Similarity.paperTurn(
                            new PagePoint(laid.x(), laid.y()), laid.h() * aspect, aspect),
                    aspect);
        }
        return accumulated;
    }

    private static PagePoint pageCentre(CoverPlanRects plan, MaskRect rect, PageCanvas to) {
        return PageShapeFit.onto(plan.sourcePageOf(rect), to).pageCentre();
    }

    /// The turning aspect of the sheet's paper page, 1 when there is none.
    private static double aspectOf(CoverPlanRects plan) {
        return plan.paperPage().map(SourcePage::turningAspect).orElse(1.0);
    }

    /// The turning aspect of the source page of the first given rect on `filePage`, the sheet's
    /// aspect when none of them sits on it.
    private static double aspectOn(CoverPlanRects plan, int filePage, Collection<String> ids) {
        return ids.stream().flatMap(id -> plan.geometryOn(id, filePage).stream())
                .findFirst()
                .map(rect -> plan.sourcePageOf(rect).turningAspect())
                .orElse(aspectOf(plan));
    }
}
