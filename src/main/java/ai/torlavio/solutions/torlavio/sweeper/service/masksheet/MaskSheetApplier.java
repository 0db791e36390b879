package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.SharedBoxes;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetMismatch;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PageShapeFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectCut;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPages;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.OutsidePagePolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Lays a {@link MaskSheet} over a recognised file and turns every rectangle that lands on
 * a page into a box.
 * <p>
 * A rectangle the reviewer unticked on a page before comes in already rejected.
 */
@Slf4j
public class MaskSheetApplier {

    /**
     * Lays the rectangles of a sheet over a recognised file, then applies the mode to the
     * pages the sheet lays on and the outside-page policy to the rest.
     *
     * @param outsidePages what happens on the pages the sheet does not lay on
     * @param fit          the laying this file was fitted under, {@code null} for
     *                     {@link MaskSheetFit#cuttingIdentity()}
     */
    public MaskSheetStats applySheet(DocumentEntity document, MaskSheet sheet,
                                     MaskSheetMode mode, OutsidePagePolicy outsidePages, boolean repeatsPagePattern,
                                     MaskSheetFit fit) {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(outsidePages, "outsidePages");
        // The plan is built before anything on the document changes, so a null document or sheet
        // fails here while the boxes of an earlier run are still in place.
        var plan = planSheet(document, sheet, repeatsPagePattern, fit);
        // Lift the rectangles an earlier sheet left before placing the new ones
        int liftedFromAnEarlierRun = document.removeMaskSheetBoxes();
        if (liftedFromAnEarlierRun > 0) {
            log.info("Lifted {} rectangle(s) left by an earlier sheet before applying '{}'.",
                    liftedFromAnEarlierRun, sheet.name());
        }
        for (var placed : plan.placements()) {
            document.addMaskSheetBox(placed.annotation(), sheet.name(), placed.type(), placed.sourceId());
        }
        int rejectedPageRegions = 0;
        // Rejection runs only on the pages the sheet lays on; pages outside it are left to the
        // outside-page policy below.
        if (mode.rejectsAnything()) {
            for (var pageGroup : plan.sheetPages()) {
                rejectedPageRegions += mode.rejectOn(pageGroup);
            }
        }
        // The plan's flag covers rectangles under COVER_AND_REVIEW_WHEN_EMPTY; the checks below
        // can only set the flag, never clear it.
        var forcedReview = plan.needsReview();
        // A cut at a page's edge or a move off the page that uncovers detected text sends the file to review
        if (cutsUncover(document, sheet, repeatsPagePattern, plan)) {
            log.info("Sheet '{}' was aimed so that cutting a rectangle at a page's edge, or putting it "
                    + "off the page, uncovers what it covered as drawn, or as drawn and turned with the "
                    + "sheet; the file goes to review.", sheet.name());
            forcedReview = true;
        }
        // With no outside pages, the outside-page policy neither rejects anything nor forces a
        // review.
        if (!plan.outsidePages().isEmpty()) {
            if (outsidePages.rejectsAnything()) {
                for (var pageGroup : plan.outsidePages()) {
                    rejectedPageRegions += outsidePages.rejectOn(pageGroup);
                }
            }
            // The outside-page policy can force a review even when it rejects nothing.
            forcedReview |= outsidePages.forcesReview();
        }
        log.info("Sheet '{}' placed {} rectangle(s) on {} page(s) ({} outside), skipped {} empty, "
                        + "rejected {} detection(s){}{}{}.",
                sheet.name(), plan.placements().size(), plan.sheetPages().size(),
                plan.outsidePages().size(), plan.skippedRects(), rejectedPageRegions,
                forcedReview ? ", and forced a review" : "",
                plan.mismatches().isEmpty() ? "" : ", under " + MaskSheetMismatch.names(plan.mismatches()),
                plan.rectsOffPages() == 0 ? "" : ", " + plan.rectsOffPages() + " rectangle(s) off this file's pages");
        // The stats are built from the plan rather than from the document, so they count only this
        // sheet's placements and not the boxes lifted above.
        return new MaskSheetStats(sheet.name(),
                plan.placements().size(), plan.skippedRects(), plan.unmatchedPlaced(), plan.rectsOffPages(),
                plan.sheetPages().size(), plan.outsidePages().size(), rejectedPageRegions,
                forcedReview, plan.mismatches(), plan.cuts(), plan.fit(), plan.untickedRects());
    }

    /**
     * Plans the laying of a sheet over a recognised file without writing any boxes.
     *
     * @param fit the laying allowed for this document, {@code null} for
     *            {@link MaskSheetFit#cuttingIdentity()}
     */
    public SheetPlan planSheet(DocumentEntity document, MaskSheet sheet, boolean repeatsPagePattern,
                               MaskSheetFit fit) {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(sheet, "sheet");
        // A null fit means the cutting identity, matching the contract of applySheet.
        var plan = fit == null ? MaskSheetFit.cuttingIdentity() : fit;
        // The unticked rectangles are read before any early return, so the trace of a sheet with
        // another id is ignored from the start.
        var hidden = traceRects(document, sheet);
        // A document without rendered pages gets an empty plan that still carries the fit, so the
        // caller can report what was used.
        if (document.getCanvases().isEmpty()) {
            log.info("Sheet '{}' has nothing to say about this document: it has no rendered pages.", sheet.name());
            return new SheetPlan(List.of(), List.of(), List.of(), 0, 0, 0, false, Set.of(), List.of(),
                    plan, Set.of());
        }
        var placements = new ArrayList<BoxPlacement>();
        // Every box of this sheet is shared through one record
        var sheetBoxes = new SharedBoxes();
        var sheetPages = new ArrayList<PageGroup>();
        var outsidePages = new ArrayList<PageGroup>();
        var mismatches = EnumSet.noneOf(MaskSheetMismatch.class);
        var skippedEmpty = 0;
        var unplacedDetections = 0;
        var forcedReview = false;
        var cutCollector = new CutCollector(sheet);
        var pages = List.copyOf(document.getPages());
        // Pages are taken as zero-based, so with 3 pages a rectangle aimed at page 3 or higher
        // counts as off this file's pages.
        var rectsOffPages = countRectsFromPage(sheet, pages.size());
        for (var pageGroup : pages) {
            var canvasOpt = document.canvasOf(pageGroup.getPage());
            // A page without a canvas cannot be laid on, so it falls under the outside-page policy
            // just like a page the sheet does not apply to.
            if (canvasOpt.isEmpty() || !sheet.appliesToPage(canvasOpt.get(), repeatsPagePattern)) {
                outsidePages.add(pageGroup);
                continue;
            }
            sheetPages.add(pageGroup);
            sheet.mismatchOn(canvasOpt.get(), repeatsPagePattern).ifPresent(mismatches::add);
            var hits = ocrAnnotations(pageGroup);
            var textFound = !hits.isEmpty();
            // The fit decides, per rectangle, whether it is placed whole, placed cut at the page's
            // edge, or dropped from this page.
            var laying = plan.layOn(sheet, canvasOpt.get(), repeatsPagePattern);
            laying.dropped().forEach(dropped ->
                    cutCollector.recordDropped(dropped.source().id(), pageGroup.getPage()));
            for (var laid : laying.placed()) {
                // A rectangle unticked on this page before comes in rejected
                var reviewerSaidNo = hidden.contains(new RectOnPage(laid.source().id(), pageGroup.getPage()));
                var bounds = new BoxAnnotation("", pageGroup.getPage(), laid.bounds(),
                        BoxOrigin.MASK_SHEET, reviewerSaidNo ? BoxState.REJECTED : BoxState.APPROVED);
                // "Covers no text" means the box intersects no OCR or OCR-suggestion box on this
                // page.
                var coversNoText = hits.stream().noneMatch(bounds::intersects);
                // A rectangle that covers nothing is skipped only when the page has text
                // elsewhere; on a page with no text at all it is still placed.
                if (coversNoText && laid.source().whenEmpty() == EmptyBehaviour.COVER_WHEN_TEXT_FOUND
                        && textFound) {
                    skippedEmpty++;
                    continue;
                }
                // A rectangle placed over no text is counted whatever its empty behaviour; only
                // COVER_AND_REVIEW_WHEN_EMPTY also forces a review.
                if (coversNoText) {
                    unplacedDetections++;
                    forcedReview |= laid.source().whenEmpty()
                            == EmptyBehaviour.COVER_AND_REVIEW_WHEN_EMPTY;
                }
                placements.add(new BoxPlacement(sheetBoxes.share(bounds),
                        laid.source().declaredType().orElse(PiType.WORD), laid.source().id()));
                // A cut is recorded only for rectangles actually placed, so a rectangle skipped as
                // empty leaves no cut entry.
                if (laid.cut()) {
                    cutCollector.recordCut(laid.source().id(), pageGroup.getPage());
                }
            }
        }
        return new SheetPlan(List.copyOf(placements), List.copyOf(sheetPages), List.copyOf(outsidePages),
                skippedEmpty, unplacedDetections, rectsOffPages, forcedReview, Set.copyOf(mismatches),
                cutCollector.buildCuts(), plan, unhiddenRects(hidden, placements, plan));
    }

    /**
     * The unticked rectangles that no rejected box of this laying shows.
     *
     * @param hidden the rectangles kept unticked
     * @param placed the boxes this laying stamps, in any state
     */
    private static Set<RectOnPage> unhiddenRects(Set<RectOnPage> hidden,
                                                 List<BoxPlacement> placed, MaskSheetFit plan) {
        // A rejected box makes its rectangle visible on that page, whether it was rejected through
        // the trace or in some other way.
        var visible = new HashSet<RectOnPage>();
        for (var placement : placed) {
            if (placement.annotation().getState() == BoxState.REJECTED) {
                visible.add(new RectOnPage(placement.sourceId(), placement.annotation().getPage()));
            }
        }
        Set<RectOnPage> unhidden = new HashSet<>(hidden);
        unhidden.removeAll(visible);
        // Whatever still lacks a box is narrowed once more by the fit, so only the rectangles this
        // laying could show are kept.
        unhidden = RectOnPage.notHiddenBy(plan, unhidden);
        if (!unhidden.isEmpty()) {
            log.info("Kept {} unticked rectangle(s) no box of this laying shows, to lay them unticked "
                            + "when one does: {}", unhidden.size(),
                    unhidden.stream().map(onPage -> onPage.rectId() + " on page " + (onPage.page() + 1)).sorted().toList());
        }
        return unhidden;
    }

    /**
     * Whether the fit cuts at page edges in a way that uncovers detected text on any of the
     * pages the sheet lays on.
     */
    private static boolean cutsUncover(DocumentEntity document, MaskSheet sheet,
                                       boolean repeatsPagePattern, SheetPlan plan) {
        // A fit that never cuts at page edges cannot uncover anything, so no page is checked.
        if (!plan.fit().cutsAtEdges())
            return false;
        for (var pageGroup : plan.sheetPages()) {
            var canvas = document.canvasOf(pageGroup.getPage()).orElse(null);
            // The pages are checked against the OCR boxes, and the check stops at the first page
            // that is uncovered.
            if (canvas != null && MaskSheetCoverage.coversAnyBox(canvas, sheet, repeatsPagePattern,
                    plan.fit(), ocrAnnotations(pageGroup))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects, per rectangle, the pages where it was cut, dropped or moved back, ordered by the
     * sheet's numbering of its rectangles.
     */
    private static final class CutCollector {

        private final CoverPlanRects plan;
        /**
         * The insertion-ordered maps keep a stable order for ids that share a number; the final
         * order always comes from sortByNumbering.
         */
        private final Map<String, List<Integer>> cutsByRect = new LinkedHashMap<>();
        private final Map<String, List<Integer>> droppedByRect = new LinkedHashMap<>();
        private final Map<String, List<Integer>> movedBackByRect = new LinkedHashMap<>();

        CutCollector(CoverPlanRects plan) {
            this.plan = plan;
        }

        void recordCut(String rectId, int originalPageNumber) {
            addTo(cutsByRect, rectId, originalPageNumber);
        }

        void recordDropped(String rectId, int originalPageNumber) {
            addTo(droppedByRect, rectId, originalPageNumber);
        }

        void recordMovedBack(String rectId, int originalPageNumber) {
            addTo(movedBackByRect, rectId, originalPageNumber);
        }

        List<RectCut> buildCuts() {
            var cuts = new ArrayList<RectCut>();
            // Cut entries come before dropped entries, and the sort is stable, so for a rectangle
            // that is both cut and dropped the cut entry stays first.
            cutsByRect.forEach((id, pages) -> cuts.add(new RectCut(id, pages, false)));
            droppedByRect.forEach((id, pages) -> cuts.add(new RectCut(id, pages, true)));
            return sortByNumbering(cuts, RectCut::rectId);
        }

        /**
         * One entry per moved rectangle, with the pages that carried its box.
         */
        List<RectOnPages> buildMovedBack() {
            return sortByNumbering(movedBackByRect.entrySet().stream()
                    .map(e -> new RectOnPages(e.getKey(), e.getValue()))
                    .toList(), RectOnPages::rectId);
        }

        private static void addTo(Map<String, List<Integer>> index, String rectId, int pageNumber) {
            index.computeIfAbsent(rectId, k -> new ArrayList<>()).add(pageNumber);
        }

        private <T> List<T> sortByNumbering(List<T> records, Function<T, String> idOf) {
            var numbering = plan.numbering();
            return records.stream()
                    .sorted(Comparator.comparingInt(r -> numbering.getOrDefault(idOf.apply(r), Integer.MAX_VALUE)))
                    .toList();
        }
    }

    /**
     * How many rectangles the sheet aims at a page this file does not have.
     */
    private static int countRectsFromPage(MaskSheet plan, int firstUnmetPage) {
        return (int) plan.rects().stream()
                .map(MaskRect::scope)
                .filter(OnPage.class::isInstance)
                .map(OnPage.class::cast)
                .filter(s -> s.page() >= firstUnmetPage)
                .count();
    }

    /**
     * What stood between a sheet and the pages it lays on, and how many of its rectangles
     * aim at pages that are not there.
     *
     * @param mismatches what stood between the sheet and the pages it was aimed at
     * @param rectsOnAbsentPages how many rectangles the sheet aimed at a page this file does not have
     */
    public record MismatchSummary(Set<MaskSheetMismatch> mismatches, int rectsOnAbsentPages) {}

    /**
     * The mismatches of a sheet on the given pages and its rectangles aimed past their end.
     */
    public static MismatchSummary mismatchSummary(MaskSheet sheet, List<PageCanvas> pages,
                                                  boolean repeatsPagePattern) {
        var mismatches = EnumSet.noneOf(MaskSheetMismatch.class);
        // Only the pages the sheet lays on are asked
        for (var canvas : pages) {
            // A mismatch is asked only of the pages the sheet applies to; the pages outside it
            // never add one.
            if (sheet.appliesToPage(canvas, repeatsPagePattern)) {
                sheet.mismatchOn(canvas, repeatsPagePattern).ifPresent(mismatches::add);
            }
        }
        // pages.size() is the first page this list lacks, so this assumes the canvases are
        // numbered from zero without gaps.
        return new MismatchSummary(Set.copyOf(mismatches), countRectsFromPage(sheet, pages.size()));
    }

    /**
     * The rectangles a fit cuts or drops on each of these pages.
     */
    public static List<RectCut> planCuts(CoverPlanRects sheet, List<PageCanvas> pages,
                                         boolean repeatsPagePattern, MaskSheetFit fit) {
        var cutCollector = new CutCollector(sheet);
        for (var canvas : pages) {
            var laying = fit.layOn(sheet, canvas, repeatsPagePattern);
            // Unlike planSheet, this counts every cut the fit makes, including cuts of rectangles
            // that would later be skipped as empty.
            laying.cuts().forEach(cut -> cutCollector.recordCut(cut.source().id(), canvas.page()));
            laying.dropped().forEach(dropped ->
                    cutCollector.recordDropped(dropped.source().id(), canvas.page()));
        }
        return cutCollector.buildCuts();
    }

    /**
     * The OCR and OCR-suggestion boxes of a page.
     */
    private static List<BoxAnnotation> ocrAnnotations(PageGroup pageGroup) {
        return pageGroup.getHits().stream()
                .map(HitGroup::getContent)
                .filter(BoxHitContent.class::isInstance)
                .map(BoxHitContent.class::cast)
                .flatMap(boxes -> boxes.annotations().stream())
                .filter(annotation -> annotation.getOrigin() == BoxOrigin.OCR
                        || annotation.getOrigin() == BoxOrigin.OCR_SUGGESTION)
                .toList();
    }

    public record BoxPlacement(BoxAnnotation annotation, PiType type, String sourceId) {

    }

    /**
     * One rectangle of a sheet as it stands on its page: the page and the bounds to lay a box at.
     */
    public record PagePlacement(MaskRect rect, int page, BoxBounds bounds) {}

    /**
     * Where a sheet's rectangles stand on the pages of a document.
     *
     * @param placed    the rectangles that land on a page, each with the page and the bounds
     * @param unplaced  how many of them answer to no page of this document
     * @param movedBack the rectangles moved back onto the page to keep them whole
     * @param cuts      the rectangles that were cut
     */
    public record RectLayout(List<PagePlacement> placed, int unplaced, List<RectOnPages> movedBack, List<RectCut> cuts) {

        public RectLayout(List<PagePlacement> placed, int unplaced,
                          List<RectOnPages> movedBack, List<RectCut> cuts) {
            // The lists are copied and a null list becomes empty, so a layout never carries null
            // and cannot be changed afterwards.
            this.placed = placed == null ? List.of() : List.copyOf(placed);
            this.unplaced = unplaced;
            this.movedBack = movedBack == null ? List.of() : List.copyOf(movedBack);
            this.cuts = cuts == null ? List.of() : List.copyOf(cuts);
        }

    }

    /**
     * Where a sheet's rectangles stand on the pages of a document, as data: no boxes are stamped.
     */
    public RectLayout layOutRects(DocumentEntity document, MaskSheet sheet) {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(sheet, "sheet");
        var placed = new ArrayList<PagePlacement>();
        var cutCollector = new CutCollector(sheet);
        var unplaced = 0;
        for (var rect : sheet.rects()) {
            var canvas = canvasForRect(document, sheet, rect).orElse(null);
            if (canvas == null) {
                unplaced++;
                continue;
            }
            // The rectangle is mapped from its source page shape onto this canvas and kept whole,
            // so it is either moved back onto the page or, when moving is not enough, cut.
            var laid = PageShapeFit.onto(sheet.sourcePageOf(rect), canvas).keptWhole(rect);
            if (laid.cut()) {
                cutCollector.recordCut(rect.id(), canvas.page());
            } else if (laid.movedBack()) {
                cutCollector.recordMovedBack(rect.id(), canvas.page());
            }
            placed.add(new PagePlacement(rect, canvas.page(), laid.onPage().expandOnto(canvas)));
        }
        return new RectLayout(List.copyOf(placed), unplaced, cutCollector.buildMovedBack(),
                cutCollector.buildCuts());
    }

    /**
     * The page a rectangle stands on: the page its {@link OnPage} scope names, or else the first
     * page of the document the sheet applies to.
     */
    private static Optional<PageCanvas> canvasForRect(DocumentEntity document, MaskSheet sheet, MaskRect rect) {
        // An OnPage rectangle stands only on its named page; if that page is missing or the sheet
        // does not apply to it, the rectangle is unplaced and does not fall back to another page.
        if (rect.scope() instanceof OnPage onPage) {
            return document.canvasOf(onPage.page())
                    .filter(canvas -> sheet.appliesToPage(canvas, false));
        }
        // A rectangle with any other scope stands on the first page in document order that has a
        // canvas and that the sheet applies to.
        return document.getPages().stream()
                .map(PageGroup::getPage)
                .map(document::canvasOf)
                .flatMap(Optional::stream)
                .filter(canvas -> sheet.appliesToPage(canvas, false))
                .findFirst();
    }

    /**
     * The plan of laying a sheet over a document.
     *
     * @param placements      the boxes to stamp
     * @param sheetPages      the pages the sheet lays on
     * @param outsidePages    the pages it does not
     * @param skippedRects    rectangles skipped because they covered no text while the page had some
     * @param unmatchedPlaced rectangles placed although they cover no text
     * @param rectsOffPages   the sheet's rectangles on pages this file does not have
     * @param needsReview     a rectangle fell under the {@link EmptyBehaviour#COVER_AND_REVIEW_WHEN_EMPTY}
     *                        policy somewhere on this document
     */
    public record SheetPlan(List<BoxPlacement> placements,
                            List<PageGroup> sheetPages, List<PageGroup> outsidePages,
                            int skippedRects, int unmatchedPlaced, int rectsOffPages, boolean needsReview,
                            Set<MaskSheetMismatch> mismatches, List<RectCut> cuts, MaskSheetFit fit,
                            Set<RectOnPage> untickedRects) {

        /**
         * The outcome of this plan under the given sheet name.
         *
         * @param rejectedPageRegions how many detections were rejected
         */
        public MaskSheetStats toOutcome(String sheetName, int rejectedPageRegions) {
            return new MaskSheetStats(sheetName, placements.size(), skippedRects, unmatchedPlaced,
                    rectsOffPages, sheetPages.size(), outsidePages.size(), rejectedPageRegions,
                    needsReview, mismatches, cuts, fit, untickedRects);
        }
    }

    /**
     * The rectangles of this sheet the reviewer left unticked on this document, empty when the
     * document's trace belongs to another sheet or there is none.
     */
    public static Set<RectOnPage> traceRects(DocumentEntity document, MaskSheet sheet) {
        var summary = document.getMaskSheetTrace();
        // The trace is used only when it belongs to this sheet; a trace left by another sheet
        // yields no unticked rectangles.
        if (summary == null || !sheet.id().equals(summary.sheetId())) {
            return Set.of();
        }
        var placement = new MaskSheetPlacement(document, sheet, summary);
        var hidden = new HashSet<RectOnPage>(placement.keptUnticked());
        // Every rejected sheet box adds the rectangles it came from on its page
        for (var piece : document.sheetRectangles()) {
            if (piece.box().getState() == BoxState.REJECTED) {
                placement.rectIdsOf(piece).forEach(id ->
                        hidden.add(new RectOnPage(id, piece.box().getPage())));
            }
        }
        return hidden;
    }
}
