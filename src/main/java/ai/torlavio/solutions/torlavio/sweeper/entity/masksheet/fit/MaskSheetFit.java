package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PageArea;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PagePoint;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PageShapeFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PlacedRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.SourcePage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The movable layer of a {@link MaskSheet}: how its rectangle covers are moved onto each page, as a whole
 * ({@link GroupTransform}), per rectangle ({@link RectPlacement}) and per page ({@link PageOverride}).
 *
 * @param group            the sheet-wide transform
 * @param placements       per-rectangle placements; a rectangle absent from the map rides the group
 * @param pages            per-page exceptions; a page absent from the map takes the sheet-wide placement
 * @param hiddenEverywhere rectangles hidden on every page at once
 * @param edges            what to do with a cover that cannot fit on its page ({@link #cutsAtEdges()})
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MaskSheetFit(GroupTransform group,
                           Map<String, RectPlacement> placements,
                           Map<Integer, PageOverride> pages,
                           Set<String> hiddenEverywhere,
                           @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = EdgeRule.PressIsUnsaid.class) EdgeRule edges) {

    /**
     * Replaces missing parts by the identity, empty collections and the press rule, and copies the
     * collections into unmodifiable ones.
     */
    public MaskSheetFit {
        // A missing group becomes the identity, so every later method may call the group without a
        // null check.
        group = (group == null) ? GroupTransform.identity() : group;
        // The copy keeps insertion order and the wrapper stops callers from changing the map
        // afterwards; successors built by the private with method always pass fresh maps through
        // here.
        placements = (placements == null) ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(placements));
        pages = (pages == null) ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(pages));
        // Sheet-wide hides are copied the same way, so equality with another fit's set compares
        // members only, not order.
        hiddenEverywhere = (hiddenEverywhere == null) ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(hiddenEverywhere));
        // An absent edge rule means pressing, which matches the JSON filter that leaves the press
        // rule out when writing.
        edges = (edges == null) ? EdgeRule.PRESS : edges;
    }

    /**
     * The inert fit: identity group, no placements, no adjustments, and the {@link EdgeRule#PRESS} rule.
     *
     * @return the identity fit, pressing at edges
     */
    public static MaskSheetFit pressingIdentity() {
        return new MaskSheetFit(GroupTransform.identity(), Map.of(), Map.of(), Set.of(), EdgeRule.PRESS);
    }

    /**
     * The inert fit, but cutting covers to their page instead of pressing them.
     *
     * @return the identity fit, cutting at edges
     */
    public static MaskSheetFit cuttingIdentity() {
        return pressingIdentity().withEdges(EdgeRule.CUT);
    }

    /**
     * This fit with its edge rule swapped; the group, the placements and the exceptions are kept.
     *
     * @param rule the rule to hold from now on
     * @return this fit's geometry under {@code rule}
     */
    public MaskSheetFit withEdges(EdgeRule rule) {
        // Returning this same object when the rule is unchanged lets callers detect a no-op by
        // identity.
        return (rule == edges) ? this : new MaskSheetFit(group, placements, pages, hiddenEverywhere, rule);
    }

    /**
     * @return whether this fit cuts its covers to the page; the method form of {@link #edges()}
     */
    public boolean cutsAtEdges() {
        return edges == EdgeRule.CUT;
    }

    /**
     * The successor with replaced group, placements, pages and hides, keeping the edge rule.
     *
     * @param newGroup      the replacement group transform
     * @param newPlacements the replacement placements map
     * @param newPages      the replacement per-page exceptions
     * @param newHidden     the replacement sheet-wide hides
     * @return the successor fit
     */
    private MaskSheetFit with(GroupTransform newGroup,
                              Map<String, RectPlacement> newPlacements,
                              Map<Integer, PageOverride> newPages,
                              Set<String> newHidden) {
        return new MaskSheetFit(newGroup, newPlacements, newPages, newHidden, edges);
    }

    /**
     * Whether two fits impose the same covers. Transforms are compared up to floating-point noise; the
     * edge rule and the sheet-wide hides must match exactly.
     *
     * @param other the other fit
     * @return whether the group, the placements, the page adjustments and the edge rule agree
     */
    public boolean sameAimAs(MaskSheetFit other) {
        // The edge rule and the hides are compared exactly, while transforms and nudges allow
        // floating-point noise, so two fits reached by different move sequences can still count as
        // the same.
        return other != null && edges == other.edges && hiddenEverywhere.equals(other.hiddenEverywhere)
                && group.nearly(other.group) && samePlacements(other) && samePages(other);
    }

    /**
     * @param other the other fit
     * @return whether they place the same set of individually moved rectangles, each the same way
     */
    private boolean samePlacements(MaskSheetFit other) {
        // Key sets must match first; otherwise a rectangle placed in only one fit would fetch null
        // from the other map.
        return placements.keySet().equals(other.placements.keySet())
                && placements.keySet().stream().allMatch(id -> samePlacement(placements.get(id), other.placements.get(id)));
    }

    /**
     * @param mine   one fit's placement
     * @param theirs the same rectangle's placement in the other fit
     * @return whether the two placements are the same move up to float noise
     */
    private static boolean samePlacement(RectPlacement mine, RectPlacement theirs) {
        // A detached placement and a nudge are never equal, even when they put the cover in the
        // same spot.
        if (mine instanceof DetachedFromGroup d && theirs instanceof DetachedFromGroup t) {
            return d.asTransform().nearly(t.asTransform());
        }
        if (mine instanceof NudgedFromGroup d && theirs instanceof NudgedFromGroup t) {
            return GroupTransform.nearly(d.dx(), t.dx()) && GroupTransform.nearly(d.dy(), t.dy());
        }
        // Placements of different kinds, or of a kind not matched above, compare unequal.
        return false;
    }

    /**
     * @param other the other fit
     * @return whether they correct the same pages the same way
     */
    private boolean samePages(MaskSheetFit other) {
        return pages.keySet().equals(other.pages.keySet())
                && pages.keySet().stream().allMatch(page -> samePage(pages.get(page), other.pages.get(page)));
    }

    /**
     * @param mine   one fit's corrections to a page
     * @param theirs the same page's corrections in the other fit
     * @return whether the two pages carry the same hides and the same moves up to float noise
     */
    private static boolean samePage(PageOverride mine, PageOverride theirs) {
        // Hides compare exactly, adjustments up to noise; the page's paper correction is not part
        // of this comparison.
        return mine.hidden().equals(theirs.hidden()) && mine.adjusted().keySet().equals(theirs.adjusted().keySet())
                && mine.adjusted().keySet().stream().allMatch(id ->
                mine.adjusted().get(id).nearly(theirs.adjusted().get(id)));
    }

    /**
     * @return whether the whole fit — group and every per-rectangle adjustment — is the identity
     */
    public boolean isIdentity() {
        // Rectangle hides count as adjustments here, so a fit hiding a single cover is not the
        // identity even with an inert group.
        return group.isIdentity() && !hasPerRectangleAdjustments();
    }

    /**
     * @return whether any rectangle is placed individually, corrected on a page or hidden everywhere
     */
    public boolean hasPerRectangleAdjustments() {
        return !placements.isEmpty() || !pages.isEmpty() || !hiddenEverywhere.isEmpty();
    }

    /**
     * Moves the fit by the given delta, measured by {@code plan}.
     *
     * @return the moved fit
     */
    public MaskSheetFit moved(double dx, double dy, CoverPlanRects plan) {
        return RigidMotion.moved(this, dx, dy, plan);
    }

    /**
     * Moves the group by the given delta. Refused when a page carries its own paper correction, which
     * needs the plan to move with it.
     *
     * @return the fit with the group moved
     */
    public MaskSheetFit moved(double dx, double dy) {
        // A page paper correction is tied to the plan's geometry; moving only the group would
        // leave it out of step, so this planless form refuses rather than guessing.
        if (pages.values().stream().anyMatch(page -> page.paper() != null && !page.paper().isIdentity())) {
            throw new IllegalStateException("A page of this aim was corrected as a whole; move it with its plan.");
        }
        return with(group.movedBy(dx, dy), placements, pages, hiddenEverywhere);
    }

    /**
     * @return the fit turned with the paper of {@code plan}
     */
    public MaskSheetFit turnedAsPaper(CoverPlanRects plan) {
        return RigidMotion.turnedAsPaper(this, plan);
    }

    /**
     * The paper's corner on one page.
     *
     * @param plan   the plan the paper is measured by
     * @param canvas the page whose paper to read
     * @return the paper corner on that page
     */
    public PagePoint paperCornerOn(CoverPlanRects plan, PageCanvas canvas) {
        return RigidMotion.paperCornerOn(this, plan, canvas);
    }

    /**
     * @return the paper corner as measured by {@code plan}
     */
    public PagePoint paperCorner(CoverPlanRects plan) {
        return RigidMotion.paperCorner(this, plan);
    }

    /**
     * @return whether the group's turn, rounded to quarter turns, swaps the sheet's axes
     */
    public boolean turnsTheSheetSideways() {
        // Angles are rounded to whole quarter turns first; an odd count, for example 90° or 270°,
        // swaps width and height.
        return GroupTransform.nearestQuarterTurns(group.angleDeg()) % 2 == 1;
    }

    /**
     * @return the fit with its covers conformed to the sheet as drawn turned
     */
    public MaskSheetFit asDrawnTurned(CoverPlanRects plan) {
        return EdgeMotion.asDrawnTurned(this, plan);
    }

    /**
     * One page's form of {@link #asDrawnTurned}.
     *
     * @return the fit with that page's covers conformed to its own turn
     */
    public MaskSheetFit asDrawnTurnedOn(CoverPlanRects plan, int filePage) {
        return EdgeMotion.asDrawnTurnedOn(this, plan, filePage);
    }

    /**
     * @return the fit scaled by {@code factor} about {@code anchor}
     */
    public MaskSheetFit scaledAbout(double factor, PagePoint anchor, CoverPlanRects plan) {
        return RigidMotion.scaledAbout(this, factor, anchor, plan);
    }

    /**
     * @return the fit with one page's selected covers turned
     */
    public MaskSheetFit turnedOn(int filePage, Collection<String> rectIds, CoverPlanRects plan) {
        return RigidMotion.turnedOn(this, filePage, rectIds, plan);
    }

    /**
     * @return the fit with one page's selected covers scaled by {@code factor}
     */
    public MaskSheetFit scaledOn(PageCanvas canvas, Collection<String> rectIds, double factor, CoverPlanRects plan) {
        return RigidMotion.scaledOn(this, canvas, rectIds, factor, plan);
    }

    /**
     * @return the fit with one page's selected covers moved by the same delta
     */
    public MaskSheetFit movedOn(int filePage, Collection<String> rectIds, double dx, double dy, CoverPlanRects plan) {
        return RigidMotion.movedOn(this, filePage, rectIds, dx, dy, plan);
    }

    /**
     * @return the fit with the papers of {@code plan}'s pages read into it
     */
    public MaskSheetFit withPapersRead(CoverPlanRects plan, boolean repeatsPagePattern) {
        return RigidMotion.withPapersRead(this, plan, repeatsPagePattern);
    }

    /**
     * @return the fit with corrections copied from {@code fromPage} onto the target pages
     */
    public MaskSheetFit correctionsCopiedOn(int fromPage, Map<String, ? extends Collection<Integer>> targets) {
        return RigidMotion.correctionsCopiedOn(this, fromPage, targets);
    }

    /**
     * The fit with {@code filePage} stamped with {@code paper} when more than half of the page's adjusted
     * covers are in {@code written}.
     *
     * @return the stamped fit, or this same object otherwise
     */
    MaskSheetFit withPaperOn(int filePage, GroupTransform paper, Set<String> written) {
        PageOverride page = on(filePage);
        // Strict majority, counted in long: with 4 adjusted covers, 3 written stamps the page and
        // 2 do not. Doubling the count avoids integer division.
        return 2L * page.adjusted().keySet().stream().filter(written::contains).count() > page.adjusted().size()
                ? withPage(filePage, page.withPaper(paper)) : this;
    }

    /**
     * @return the fit with the covers of {@code from} repeated onto the target pages
     */
    public MaskSheetFit repeatedOn(Map<String, ? extends Collection<PageCanvas>> targets, PageCanvas from,
                                   boolean repeatsPagePattern, CoverPlanRects plan) {
        return RigidMotion.repeatedOn(this, targets, from, repeatsPagePattern, plan);
    }

    /**
     * @return the scale of the corrections on {@code filePage}
     */
    public double pageScaleOn(int filePage, boolean repeatsPagePattern, CoverPlanRects plan) {
        return RigidMotion.pageScaleOn(this, filePage, repeatsPagePattern, plan);
    }

    /**
     * The page's adjustments, {@link PageOverride#none()} when untouched.
     *
     * @param filePage the PDF page
     * @return that page's corrections, or an empty override
     */
    public PageOverride on(int filePage) {
        // A page absent from the map reads as the empty override, so callers never see null.
        return pages.getOrDefault(filePage, PageOverride.none());
    }

    /**
     * @param filePage the PDF page asked about
     * @param rectId   the rectangle asked about
     * @return whether {@code rectId} is hidden on {@code filePage}, either on every page or on this one
     */
    public boolean isHiddenOn(int filePage, String rectId) {
        return hiddenEverywhere.contains(rectId) || on(filePage).hidden().contains(rectId);
    }

    /**
     * @param rectId the rectangle asked about
     * @return whether it is hidden on every page
     */
    public boolean isHiddenEverywhere(String rectId) {
        return hiddenEverywhere.contains(rectId);
    }

    /**
     * The fit with {@code rectId} hidden on every page at once.
     *
     * @param rectId the rectangle's id on the sheet
     * @return the fit hiding {@code rectId} on all pages
     */
    public MaskSheetFit hiddenOnEveryPage(String rectId) {
        Set<String> every = new LinkedHashSet<>(hiddenEverywhere);
        every.add(rectId);
        return with(group, placements, pages, every);
    }

    /**
     * The fit with {@code rectId} shown again on every page — the inverse of
     * {@link #hiddenOnEveryPage(String)}, also lifting any hide of it on a single page.
     *
     * @param rectId the rectangle's id on the sheet
     * @return the fit with {@code rectId} shown everywhere
     */
    public MaskSheetFit shownOnEveryPage(String rectId) {
        Set<String> every = new LinkedHashSet<>(hiddenEverywhere);
        every.remove(rectId);
        MaskSheetFit fit = with(group, placements, pages, every);
        // Page-level hides of the rectangle are lifted too; pages left empty by this drop out of
        // the map through withPage.
        for (Integer page : pages.keySet()) fit = fit.shownOn(page, rectId);
        return fit;
    }

    /**
     * @param filePage the PDF page asked about
     * @param rectId   the rectangle asked about
     * @return whether {@code filePage} carries its own adjustment for {@code rectId}
     */
    public boolean isAdjustedOn(int filePage, String rectId) {
        return on(filePage).adjusted().containsKey(rectId);
    }

    /**
     * @param filePage the PDF page asked about
     * @param rectId   the rectangle asked about
     * @return whether {@code rectId} is either hidden or adjusted on {@code filePage}
     */
    public boolean isExceptedOn(int filePage, String rectId) {
        return isHiddenOn(filePage, rectId) || isAdjustedOn(filePage, rectId);
    }

    /**
     * @param filePage the PDF page asked about
     * @param rectId   the rectangle asked about
     * @return its page-level adjustment, or {@code null} when this page has none
     */
    public GroupTransform adjustmentOn(int filePage, String rectId) {
        return on(filePage).adjusted().get(rectId);
    }

    /**
     * @param filePage the PDF page asked about
     * @param rectId   the rectangle asked about
     * @return its page-level adjustment, identity when untouched
     */
    public GroupTransform correctionOn(int filePage, String rectId) {
        GroupTransform current = adjustmentOn(filePage, rectId);
        return current == null ? GroupTransform.identity() : current;
    }

    /**
     * This fit with {@code rectId} marked hidden on {@code filePage}.
     *
     * @param filePage the PDF page
     * @param rectId   the rectangle to hide there
     * @return the fit with that cover hidden on that page
     */
    public MaskSheetFit hiddenOn(int filePage, String rectId) {
        return withPage(filePage, on(filePage).hiding(rectId));
    }

    /**
     * This fit with {@code rectId} shown again on {@code filePage}.
     *
     * @param filePage the PDF page
     * @param rectId   the rectangle to show again
     * @return the fit with that cover shown on that page
     */
    public MaskSheetFit shownOn(int filePage, String rectId) {
        return withPage(filePage, on(filePage).showing(rectId));
    }

    /**
     * This fit with {@code rectId}'s adjustment on {@code filePage} changed by {@code change}.
     *
     * @param filePage the PDF page
     * @param rectId   the rectangle being corrected on that page
     * @param change   the move, turn or zoom made on it there
     * @return the fit with the page's adjustment changed
     */
    public MaskSheetFit adjustedOn(int filePage, String rectId, GroupTransform change) {
        return withPage(filePage, on(filePage).adjusting(rectId, change));
    }

    /**
     * This fit with {@code rectId}'s adjustment on {@code filePage} replaced by {@code correction}.
     *
     * @param filePage   the PDF page being corrected
     * @param rectId     the rectangle whose page adjustment is set
     * @param correction the rectangle's complete correction on the page
     * @return the fit with that page adjustment
     */
    public MaskSheetFit correctedOn(int filePage, String rectId, GroupTransform correction) {
        return withPage(filePage, on(filePage).replacing(rectId, correction));
    }

    /**
     * The fit with {@code rectId}'s exception removed from {@code filePage}, so it takes the sheet-wide
     * placement again there.
     *
     * @param filePage the PDF page
     * @param rectId   the rectangle whose per-page exception is withdrawn
     * @return the fit with that page back on the sheet-wide placement for that cover
     */
    public MaskSheetFit withoutExceptionOn(int filePage, String rectId) {
        return withPage(filePage, on(filePage).without(rectId));
    }

    /**
     * This fit without {@code rectId}'s individual placement; per-page corrections stay. No-op when the
     * rectangle had no individual placement.
     *
     * @param rectId the rectangle returned to the group
     * @return the fit without that placement
     */
    public MaskSheetFit withoutIndividualPlacement(String rectId) {
        // Returning this same object keeps the no-op visible to identity checks.
        if (!placements.containsKey(rectId)) return this;
        Map<String, RectPlacement> reduced = new LinkedHashMap<>(placements);
        reduced.remove(rectId);
        return with(group, reduced, pages, hiddenEverywhere);
    }

    /**
     * The fit with the covers of {@code rectIds} on {@code filePage} given back their corrections from
     * {@code source}, carried onto this fit's group.
     *
     * @param rectIds the covers whose corrections to restore
     * @param source  the fit the corrections are read from
     * @param plan    the plan both fits are measured by
     * @return the fit with those corrections restored on that page
     */
    public MaskSheetFit restoredOn(int filePage, Collection<String> rectIds, MaskSheetFit source, CoverPlanRects plan) {
        // The source fit is first carried onto this fit's group, so its corrections are expressed
        // against the current group before being copied.
        PageOverride older = RigidMotion.carriedOnto(source, group, plan).on(filePage);
        PageOverride page = on(filePage);
        for (String rectId : rectIds) page = page.restoring(rectId, older);
        return withPage(filePage, page);
    }

    /**
     * The fit with the covers of {@code rectIds} placed, hidden and corrected as in {@code source},
     * carried onto this fit's group, on every page.
     */
    public MaskSheetFit restored(Collection<String> rectIds, MaskSheetFit source, CoverPlanRects plan) {
        MaskSheetFit carried = RigidMotion.carriedOnto(source, group, plan);
        MaskSheetFit restored = this;
        for (String id : rectIds) restored = restored.restored(id, carried);
        return restored;
    }

    /**
     * @param rectId the cover whose old place to read
     * @param older  the fit already carried onto this one's group
     * @return the fit with the cover placed, hidden and corrected as in {@code older}
     */
    private MaskSheetFit restored(String rectId, MaskSheetFit older) {
        Map<String, RectPlacement> placed = new LinkedHashMap<>(placements);
        RectPlacement donor = older.placements.get(rectId);
        // A rectangle with no placement in the older fit loses its own here and rides the group
        // again.
        if (donor == null) placed.remove(rectId);
        else placed.put(rectId, donor);
        Set<String> hidden = new LinkedHashSet<>(hiddenEverywhere);
        if (older.hiddenEverywhere.contains(rectId)) hidden.add(rectId);
        else hidden.remove(rectId);
        // Both fits' pages are visited, so a page corrected only in the older fit gains the
        // rectangle's correction and one corrected only here loses it.
        Set<Integer> paperPages = new LinkedHashSet<>(pages.keySet());
        paperPages.addAll(older.pages.keySet());
        Map<Integer, PageOverride> corrected = new LinkedHashMap<>(pages);
        for (int page : paperPages) {
            PageOverride override = on(page).restoring(rectId, older.on(page));
            // Pages whose override becomes empty are removed, keeping the map free of empty
            // entries, which equality and isIdentity rely on.
            if (override.isEmpty()) corrected.remove(page);
            else corrected.put(page, override);
        }
        return with(group, placed, corrected, hidden);
    }

    /**
     * @param filePage the PDF page
     * @param override that page's adjustments
     * @return this fit with that page replaced; an empty override drops the page
     */
    private MaskSheetFit withPage(int filePage, PageOverride override) {
        Map<Integer, PageOverride> next = new LinkedHashMap<>(pages);
        // An empty override removes the page, so the map holds only pages that really differ from
        // the sheet-wide placement.
        if (override.isEmpty()) next.remove(filePage);
        else next.put(filePage, override);
        return with(group, placements, next, hiddenEverywhere);
    }

    /**
     * The fit with {@code rectId}'s placement nudged by the given delta; deltas accumulate.
     *
     * @return the fit with that one rectangle nudged
     */
    public MaskSheetFit nudged(String rectId, double dx, double dy) {
        Map<String, RectPlacement> next = new LinkedHashMap<>(placements);
        RectPlacement current = placements.get(rectId);
        if (current instanceof DetachedFromGroup d) {
            // A detached rectangle keeps its angle and scale; only its offset grows.
            next.put(rectId, new DetachedFromGroup(d.dx() + dx, d.dy() + dy, d.angleDeg(), d.scale()));
        } else if (current instanceof NudgedFromGroup n) {
            next.put(rectId, new NudgedFromGroup(n.dx() + dx, n.dy() + dy));
        } else {
            // A rectangle riding the group starts its nudge from zero.
            next.put(rectId, new NudgedFromGroup(dx, dy));
        }
        return with(group, next, pages, hiddenEverywhere);
    }

    /**
     * Nudges every member of {@code rectIds} by the same delta.
     *
     * @param rectIds the rectangles to move
     * @param dx      horizontal delta applied to each
     * @param dy      vertical delta applied to each
     * @return the fit after all of them moved
     */
    public MaskSheetFit nudged(Collection<String> rectIds, double dx, double dy) {
        MaskSheetFit next = this;
        for (String id : rectIds) next = next.nudged(id, dx, dy);
        return next;
    }

    /**
     * @param rectId the rectangle asked about
     * @return whether it has left the group motion as a {@link DetachedFromGroup}
     */
    public boolean isDetached(String rectId) {
        return placements.get(rectId) instanceof DetachedFromGroup;
    }

    /**
     * @return whether any rectangle of {@code plan} still rides the group motion
     */
    public boolean movesAsAGroup(CoverPlanRects plan) {
        // True when at least one rectangle is not detached; an empty plan gives false.
        return plan.rects().stream().anyMatch(rect -> !isDetached(rect.id()));
    }

    /**
     * The fit with {@code rectId} frozen out of the group at its current position (group, then any
     * nudge on top) as a {@link DetachedFromGroup}. No-op when the sheet has no such rectangle.
     *
     * @param rectId the rectangle to detach
     * @param sheet  the sheet it belongs to, whose centre the group pivots about
     * @return the fit where that rectangle has left the group motion
     */
    public MaskSheetFit detached(String rectId, MaskSheet sheet) {
        Optional<MaskRect> source = sheet.rectById(rectId);
        if (source.isEmpty()) return this;
        Map<String, RectPlacement> next = new LinkedHashMap<>(placements);
        // freeze keeps an already detached placement unchanged, so detaching twice does nothing.
        next.put(rectId, freeze(source.get(), sheet));
        return with(group, next, pages, hiddenEverywhere);
    }

    /**
     * The fit with the group motion resolved into placements: every rectangle of the sheet frozen where
     * the group puts it, the group itself identity.
     *
     * @param sheet the sheet whose rectangles are frozen
     * @return the fit with every cover individually placed
     */
    public MaskSheetFit ungrouped(MaskSheet sheet) {
        Map<String, RectPlacement> next = new LinkedHashMap<>();
        for (MaskRect rect : sheet.rects()) next.put(rect.id(), freeze(rect, sheet));
        // The group becomes identity only after every rectangle is frozen under the old group, so
        // no cover moves.
        return with(GroupTransform.identity(), next, pages, hiddenEverywhere);
    }

    /**
     * The rectangles placed on {@code canvas}'s page.
     *
     * @param plan               the plan whose rectangles are fitted
     * @param canvas             the page they are placed on
     * @param repeatsPagePattern whether this page repeats the page pattern
     * @return the placed covers, without hidden or dropped ones
     */
    public List<PlacedRect> resolveOn(CoverPlanRects plan, PageCanvas canvas, boolean repeatsPagePattern) {
        return layOn(plan, canvas, repeatsPagePattern).placed();
    }

    /**
     * What a page places, and what the edge rule drops.
     *
     * @param placed  the covers placed on the page
     * @param dropped the covers the edge rule will not carry, each with what it wanted to cover
     */
    public record PageLay(List<PlacedRect> placed, List<Dropped> dropped) {
        public PageLay {
            placed = placed == null ? List.of() : List.copyOf(placed);
            dropped = dropped == null ? List.of() : List.copyOf(dropped);
        }

        /**
         * @return the placed covers that were cut to the page
         */
        public List<PlacedRect> cuts() {
            return placed.stream().filter(PlacedRect::cut).toList();
        }

        /**
         * @param rectId the rectangle asked about
         * @return that cover's placement on this page, or empty when it is not placed here
         */
        public Optional<PlacedRect> placedOf(String rectId) {
            return placed.stream().filter(laid -> laid.source().id().equals(rectId)).findFirst();
        }
    }

    /**
     * A cover the edge rule refused, with the box it wanted to cover.
     */
    public record Dropped(MaskRect source, BoxBounds wanted) {
    }

    /**
     * The placed and dropped covers of {@code canvas}'s page, hidden covers left out.
     */
    public PageLay layOn(CoverPlanRects plan, PageCanvas canvas, boolean repeatsPagePattern) {
        return resolve(plan, canvas, repeatsPagePattern, false, id -> true);
    }

    /**
     * Whether the edge rule drops {@code rectId} on {@code canvas}'s page; only that cover is laid.
     *
     * @param rectId the cover being asked about
     * @return whether the rule drops that cover on this page
     */
    public boolean dropsOn(String rectId, CoverPlanRects plan, PageCanvas canvas, boolean repeatsPagePattern) {
        return !resolve(plan, canvas, repeatsPagePattern, false, rectId::equals).dropped().isEmpty();
    }

    /**
     * The covers hidden on {@code canvas}'s page, laid as if they were placed.
     *
     * @return the hidden covers' lay
     */
    public PageLay layHiddenOn(CoverPlanRects plan, PageCanvas canvas, boolean repeatsPagePattern) {
        return resolve(plan, canvas, repeatsPagePattern, true, id -> true);
    }

    /**
     * One pass over one page: the asked covers that apply to the page and whose hidden state matches
     * {@code inverted}, laid under the edge rule. An absent page lays nothing.
     *
     * @param inverted whether to keep the hidden covers instead of the shown ones
     */
    private PageLay resolve(CoverPlanRects plan, PageCanvas canvas, boolean repeatsPagePattern,
                            boolean inverted, Predicate<String> editorRect) {
        // A null canvas lays nothing instead of failing.
        if (canvas == null) return new PageLay(List.of(), List.of());
        // The applies-to test uses the page normalized for a repeated pattern, while hides and
        // corrections are looked up by the raw canvas page.
        int filePage = plan.normalizedPage(canvas.page(), repeatsPagePattern);
        PageOverride corrections = on(canvas.page());
        List<PlacedRect> placed = new ArrayList<>();
        List<Dropped> dropped = new ArrayList<>();
        for (MaskRect rect : plan.rects()) {
            if (!editorRect.test(rect.id())) continue;
            if (!rect.appliesTo(filePage)) continue;
            // Keeps shown covers when inverted is false and hidden ones when it is true.
            if (isHiddenOn(canvas.page(), rect.id()) != inverted) continue;
            SourcePage paper = plan.sourcePageOf(rect);
            PageShapeFit motion = PageShapeFit.onto(paper, canvas);
            // The cut rule works on the area and may trim it; the press rule lays the whole placed
            // rectangle.
            PageShapeFit.Laid laid = cutsAtEdges()
                    ? motion.cut(rect, areaOn(rect, plan, corrections, paper.turningAspect()))
                    : motion.lay(rect, placeOn(rect, plan, corrections, paper.turningAspect()));
            // Under the cut rule a cover trimmed to under a pixel on the canvas counts as dropped
            // as well.
            if (laid.dropped() || cutsAtEdges() && laid.leavesLessThanAPixelOn(canvas)) {
                dropped.add(new Dropped(rect, laid.wanted().expandOnto(canvas)));
            } else {
                // The wanted box is kept only for cut covers, so a non-null value marks a trimmed
                // cover.
                placed.add(new PlacedRect(rect, laid.onPage().expandOnto(canvas),
                        laid.cut() ? laid.wanted().expandOnto(canvas) : null));
            }
        }
        return new PageLay(placed, dropped);
    }

    /**
     * The rectangle placed by the group or its own placement, then by the page's correction of it.
     */
    private MaskRect placeOn(
            MaskRect rect,
            CoverPlanRects plan,
            PageOverride corrections,
            double turningAspect) {
        MaskRect placed = place(rect, plan, turningAspect);
        GroupTransform correction = corrections.adjusted().get(rect.id());
        // An identity correction is skipped so the rectangle keeps its exact placed geometry.
        if (correction == null || correction.isIdentity()) return placed;
        // The correction pivots about the rectangle's own centre, not the plan centre the group
        // uses.
        return placed.spanning(transformed(
                correction,
                placed.corners(),
                placed.centre(),
                turningAspect));
    }

    public List<String> coversLessThanPressing(
            CoverPlanRects plan,
            List<PageCanvas> pages,
            boolean repeatsPagePattern) {
        return EdgeMotion.coversLessThanPressing(this, plan, pages, repeatsPagePattern);
    }

    public MaskSheetFit broughtBackOnto(
            PageCanvas canvas,
            String rectId,
            CoverPlanRects plan) {
        return EdgeMotion.broughtBackOnto(
                this,
                canvas,
                rectId,
                plan);
    }

    public MaskSheetFit broughtBackOnPage(
            PageCanvas canvas,
            String rectId,
            CoverPlanRects plan) {
        return EdgeMotion.broughtBackOnPage(
                this,
                canvas,
                rectId,
                plan);
    }

    /**
     * Where one rectangle covers {@code canvas}'s page under this fit: the group or its own placement,
     * then the page's correction of it.
     *
     * @param rect   the rectangle as it stands on its source page
     * @param plan   the plan the rectangle belongs to
     * @param canvas the page asked about
     * @return the uncut area the rectangle covers
     */
    public PageArea areaOn(MaskRect rect, CoverPlanRects plan, PageCanvas canvas) {
        return areaOn(
                rect,
                plan,
                on(canvas.page()),
                plan.sourcePageOf(rect).turningAspect());
    }

    private PageArea areaOn(
            MaskRect rect,
            CoverPlanRects plan,
            PageOverride corrections,
            double turningAspect) {
        PageArea area = areaUnderGroup(rect, plan, turningAspect);
        GroupTransform correction = corrections.adjusted().get(rect.id());
        // Same skip as in placeOn, so the cut and press paths agree when nothing is corrected.
        if (correction == null || correction.isIdentity()) return area;
        return PageArea.spanning(transformed(
                correction,
                area.corners(),
                area.centre(),
                turningAspect));
    }

    /**
     * The area of the rectangle under the group motion, or under its own detached placement, plus any
     * nudge — without any page correction.
     */
    PageArea areaUnderGroup(MaskRect rect, CoverPlanRects plan, double turningAspect) {
        RectPlacement placement = placements.get(rect.id());
        PageArea use = PageArea.of(rect);
        if (placement instanceof DetachedFromGroup detached) {
            // A detached placement ignores the group and pivots about the rectangle's own centre.
            return PageArea.spanning(transformed(detached.asTransform(), use.corners(), use.centre(), turningAspect));
        }
        PageArea grouped = group.isIdentity()
                ? use
                : PageArea.spanning(transformed(group, use.corners(), plan.centre(), turningAspect));
        return (placement instanceof NudgedFromGroup nudge)
                ? grouped.movedBy(nudge.dx(), nudge.dy()) : grouped;
    }

    /**
     * @param rect the rectangle as it stands on its source page
     * @param plan the plan whose centre the group pivots about
     * @return the rectangle at its placed position, unchanged when the group is inert and it has no
     * placement of its own
     */
    private MaskRect place(MaskRect rect, CoverPlanRects plan, double turningAspect) {
        // Skipping work here keeps the original rectangle object when nothing moves it.
        if (group.isIdentity() && !placements.containsKey(rect.id())) return rect;
        return rect.spanning(areaUnderGroup(rect, plan, turningAspect).corners());
    }

    /**
     * Applies {@code transform}; the pressing rule keeps the earlier versions' arithmetic.
     */
    private List<PagePoint> transformed(
            GroupTransform transform,
            List<PagePoint> corners,
            PagePoint centre,
            double aspect) {
        // The two edge rules use different arithmetic for the same transform, so switching the
        // rule may shift pressed covers slightly.
        return cutsAtEdges()
                ? transform.applyTo(corners, centre, aspect)
                : transform.applyToAsEarlierVersions(corners, centre, aspect);
    }

    /**
     * @param rect  the rectangle as it stands on its source page
     * @param sheet the sheet whose centre the group pivots about
     * @return the rectangle frozen: the group's move of its centre plus any nudge, with the group's angle
     * and scale (a detached rectangle keeps its own placement unchanged)
     */
    private DetachedFromGroup freeze(MaskRect rect, MaskSheet sheet) {
        RectPlacement current = placements.get(rect.id());
        if (current instanceof DetachedFromGroup d) return d;
        PagePoint base = rect.centre();
        // Only the centre is moved by the group, about the sheet centre; angle and scale are
        // carried over unchanged below.
        PagePoint moved = group.applyTo(List.of(base), sheet.centre(),
                sheet.sourcePageOf(rect).turningAspect()).get(0);
        double dx = moved.x() - base.x();
        double dy = moved.y() - base.y();
        // Any nudge is folded into the frozen offset, so the cover stays where it was.
        if (current instanceof NudgedFromGroup n) {
            dx += n.dx();
            dy += n.dy();
        }
        return new DetachedFromGroup(dx, dy, group.angleDeg(), group.scale());
    }

    /**
     * @return the edge rule; left out of JSON when it is the press default
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = EdgeRule.PressIsUnsaid.class)
    public EdgeRule edges() {
        return edges;
    }

    /**
     * A JSON value filter: a {@code null} or a cutting fit counts as the value to leave out.
     */
    public static final class CutsAtEdges {
        /**
         * Any null, or any fit that cuts at edges, equals this filter, and Jackson leaves out
         * values equal to the filter; a constant hashCode keeps equals and hashCode consistent.
         */
        @Override public boolean equals(Object other) { return other == null || other instanceof MaskSheetFit s && s.cutsAtEdges(); }
        @Override public int hashCode() { return 0; }
    }
}
