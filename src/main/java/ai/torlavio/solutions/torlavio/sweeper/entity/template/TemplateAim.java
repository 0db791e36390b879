package ai.torlavio.solutions.torlavio.sweeper.entity.template;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.AimedPlan;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PlacedRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.EdgeRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The template regions of a file and the fit that applies to them.
 *
 * @param regions the template regions, each with its rectangle on its page
 * @param fit the fit over the regions, including which of them are switched off; its edges always cut
 * @param untickedWithoutBox the regions unticked although no box was laid for them
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TemplateAim(List<Region> regions, MaskSheetFit fit,
        @JsonInclude(JsonInclude.Include.NON_EMPTY) Set<RectOnPage> untickedWithoutBox) {

    /**
     * Shared by the static helpers, which report every region they drop or cannot measure instead
     * of failing.
     */
    private static final Logger log = LoggerFactory.getLogger(TemplateAim.class);

    /**
     * Every path into the record passes here, so a deserialised aim gets the same cleaning as a
     * built one.
     */
    public TemplateAim {
        regions = regions == null ? List.of() : wholeAndDistinct(regions);
        // The edges are forced to cut even on a given fit, so a fit saved with another edge rule
        // never survives into an aim.
        fit = fit == null ? MaskSheetFit.cuttingIdentity() : fit.withEdges(EdgeRule.CUT);
        // This runs after the fit is settled, so regions the final fit hides are not kept as
        // unticked without a box.
        untickedWithoutBox = RectOnPage.notHiddenBy(fit, untickedWithoutBox);
    }

    /** An aim without regions unticked without a box. */
    public TemplateAim(List<Region> regions, MaskSheetFit fit) {
        this(regions, fit, Set.of());
    }

    /**
     * Drops regions without an id or a rectangle, and every further region with an id already seen on the same page,
     * logging each one dropped.
     */
    private static List<Region> wholeAndDistinct(List<Region> regions) {
        // Duplicates are judged by page and id together, so the same id on two pages is kept
        // twice.
        Set<RegionOnPage> seen = new HashSet<>();
        List<Region> kept = new ArrayList<>();
        for (Region region : regions) {
            if (region == null || region.id() == null || region.bounds() == null) {
                log.warn("Dropping a template region the saved aim holds without an id or a rectangle: {}", region);
                continue;
            }
            // The first occurrence wins; later ones with the same id on that page are dropped
            // whatever their rectangle.
            if (!seen.add(new RegionOnPage(region.page(), region.id()))) {
                log.warn("Dropping template region '{}' on page {}: the saved aim holds it twice.",
                        region.id(), region.page() + 1);
                continue;
            }
            kept.add(region);
        }
        // The kept list is made unmodifiable, so the record's regions cannot change after
        // construction.
        return List.copyOf(kept);
    }

    /**
     * Builds the aim from the laid template regions, with none switched off.
     *
     * @param laid the laid template regions
     */
    public static TemplateAim asLaid(List<LaidBox.TemplateRegion> laid) {
        return asLaid(laid, List.of());
    }

    /**
     * Builds the aim from the laid template regions and the switched-off ones. The boxes are ordered by page, then top,
     * then left; each gets the id of its field key and its position among the boxes of that field on the page. The
     * switched-off ones are hidden in the fit.
     *
     * @param laid the laid template regions
     * @param switchedOff the regions switched off
     */
    public static TemplateAim asLaid(List<LaidBox.TemplateRegion> laid, List<DisabledTemplateRegion> switchedOff) {
        List<Laid> boxes = new ArrayList<>();
        // Switched-on and switched-off boxes go into one list, so both share the numbering of
        // their field.
        laid.forEach(region -> boxes.add(new Laid(
                region.box().getPage(), region.box().bounds(), region.field(), region.fieldName(), false)));
        switchedOff.forEach(region -> boxes.add(
                new Laid(region.page(), region.bounds(), region.field(), region.fieldName(), true)));
        // Numbering follows this order: for two boxes of one field on a page, the upper gets #1,
        // the lower #2; on a tie in top, the left one comes first.
        boxes.sort(Comparator.comparingInt(Laid::page)
                .thenComparingInt(box -> box.bounds().y())
                .thenComparingInt(box -> box.bounds().x()));
        Map<FieldOnPage, Integer> numbered = new HashMap<>();
        List<Region> result = new ArrayList<>();
        MaskSheetFit fit = MaskSheetFit.cuttingIdentity();
        for (Laid box : boxes) {
            String field = keyOf(box);
            // The count restarts per field and page, so ids run from #1 on every page; for example
            // the first box of template "AB", field "x" is "2:AB/x#1".
            int n = numbered.merge(new FieldOnPage(box.page(), field), 1, Integer::sum);
            Region region = new Region(field + "#" + n, box.page(), box.bounds(), box.field(), box.fieldName());
            result.add(region);
            if (box.off()) {
                // Switched-off boxes still get a region, so they keep their number and only the
                // fit marks them as hidden.
                fit = fit.hiddenOn(region.page(), region.id());
            }
        }
        return new TemplateAim(result, fit);
    }

    /**
     * The key of a box's field. The template code is prefixed with its length so that a code containing the separators
     * cannot make two different fields share a key; a box without a field gets a key of its page.
     */
    private static String keyOf(Laid box) {
        // All boxes without a field on one page share the key "?page" and are numbered together.
        if (box.field() == null) {
            return "?" + box.page();
        }
        String code = Objects.toString(box.field().templateCode(), "");
        // With the length prefix, template "a/b" with field "c" gives "3:a/b/c" while template "a"
        // with field "b/c" gives "1:a/b/c", so the two keys differ.
        return code.length() + ":" + code + "/" + box.field().fieldCode();
    }

    /** This method returns the aim with the given fit. */
    public TemplateAim withFit(MaskSheetFit updated) {
        return new TemplateAim(regions, updated, untickedWithoutBox);
    }

    /** This method returns the aim with the given regions unticked without a box. */
    public TemplateAim withUntickedWithoutBox(Set<RectOnPage> updated) {
        return new TemplateAim(regions, fit, updated);
    }

    /** This method reports whether the fit hides the region. */
    public boolean isOff(Region region) {
        return fit.isHiddenOn(region.page(), region.id());
    }

    /** This method reports whether any region lies on a page of a file with this many pages. */
    public boolean coversAPageOf(int pageCount) {
        // Negative pages and pages past the end do not count, so an aim saved for a longer file
        // may cover nothing.
        return regions.stream().anyMatch(region -> region.page() >= 0 && region.page() < pageCount);
    }

    /**
     * This method derives the rectangles and names of the regions, with template codes as template names.
     *
     * @param canvasOf the canvas of a page, empty where there is none
     */
    public TemplateRegionLayout layout(IntFunction<Optional<PageCanvas>> canvasOf) {
        return layout(canvasOf, code -> code);
    }

    /**
     * This method derives the rectangles and names of the regions. A region without a canvas, or lying wholly off its
     * page, is skipped. Names carry the template name only when the regions belong to more than one template.
     *
     * @param canvasOf the canvas of a page, empty where there is none
     * @param templateNameOf a template's display name for a template code
     */
    public TemplateRegionLayout layout(IntFunction<Optional<PageCanvas>> canvasOf, Function<String, String> templateNameOf) {
        // Regions without a field do not count; two distinct template codes, null included, are
        // enough to prefix names.
        boolean severalTemplates = regions.stream().map(Region::field).filter(Objects::nonNull)
                .map(TemplateField::templateCode).distinct().count() > 1;
        List<MaskRect> rects = new ArrayList<>();
        Map<String, String> names = new LinkedHashMap<>();
        Set<Object> fieldKeys = new HashSet<>();
        for (Region region : regions) {
            Optional<MaskRect> rect = canvasOf.apply(region.page())
                    .flatMap(canvas -> rectOf(region, canvas));
            if (rect.isEmpty()) {
                log.warn("Template region '{}' on page {} has no canvas to be measured against, or lies wholly off its page; it cannot be aimed.",
                        region.id(), region.page() + 1);
                continue;
            }
            rects.add(rect.get());
            // The first region with an id names it; a later one with that id only adds its
            // rectangle.
            names.putIfAbsent(region.id(), nameOf(region, severalTemplates, templateNameOf));
            // A field and a bare field name are counted as different keys, so a missing field name
            // counts as the empty name.
            fieldKeys.add(region.field() != null ? region.field() : Objects.toString(region.fieldName(), ""));
        }
        return new TemplateRegionLayout(rects, names, fieldKeys.size());
    }

    /**
     * This method reports the region's rectangle clipped to the page, relative to the page's size, or empty where
     * nothing of it lies on the page.
     */
    private static Optional<MaskRect> rectOf(Region region, PageCanvas canvas) {
        BoxBounds bounds = region.bounds();
        // Parts off the page are clipped; a box with x = -10 and width 30 on a page 100 wide gives
        // left 0 and right 20.
        int left = Math.max(0, bounds.x());
        int top = Math.max(0, bounds.y());
        int right = Math.min(canvas.widthPx(), bounds.x() + bounds.width());
        int bottom = Math.min(canvas.heightPx(), bounds.y() + bounds.height());
        // A box lying wholly off the page, or with zero or negative size, leaves no area and gives
        // no rectangle.
        if (right <= left || bottom <= top) {
            return Optional.empty();
        }
        // The sizes are fractions of the page; left 20 on a page 200 wide gives 0.1.
        return Optional.of(new MaskRect(region.id(), new OnPage(region.page()), EmptyBehaviour.COVER_ALWAYS,
                "", (double) left / canvas.widthPx(), (double) top / canvas.heightPx(),
                (double) (right - left) / canvas.widthPx(), (double) (bottom - top) / canvas.heightPx(),
                canvas.widthPx(), canvas.heightPx()));
    }

    /** This method returns a region's name: the field's name, prefixed by the template's name when there are several
     *  templates. */
    private static String nameOf(Region region, boolean severalTemplates, Function<String, String> templateNameOf) {
        TemplateField field = region.field();
        // The region's own field name wins over the field's code.
        String fieldCode = region.fieldName() != null ? region.fieldName()
                : field != null && field.fieldCode() != null ? field.fieldCode() : "";
        if (severalTemplates && field != null && field.templateCode() != null) {
            String template = templateNameOf.apply(field.templateCode());
            // When the display-name lookup gives null, the template code is used in its place.
            return (template != null ? template : field.templateCode()) + ": " + fieldCode;
        }
        return fieldCode;
    }

    /**
     * This method reports where the plan places the region on its page, among both the placed and the switched-off
     * rectangles, or empty where it is placed nowhere.
     */
    public Optional<BoxBounds> placedOn(Region region, TemplateRegionLayout layout) {
        // Switched-off rectangles are searched as well, so a hidden region still reports where it
        // would stand.
        AimedPlan plan = new AimedPlan(layout, fit, false);
        return layout.canvasOf(region.page())
                .flatMap(canvas -> Stream.concat(plan.placedOn(canvas).stream(),
                                plan.switchedOffLayOn(canvas).placed().stream())
                        .filter(placed -> placed.source().id().equals(region.id()))
                        .map(PlacedRect::bounds)
                        .findFirst());
    }

    /**
     * This method pairs each laid box with the region it stands for, if any; each region is paired at most once.
     */
    public List<Standing> standing(List<LaidBox.TemplateRegion> laid, TemplateRegionLayout layout) {
        Set<Region> taken = new HashSet<>();
        List<Standing> result = new ArrayList<>();
        for (LaidBox.TemplateRegion box : laid) {
            Optional<Region> region = regionOf(box, layout, taken);
            // A taken region is never offered to a later box, so the order of the laid boxes
            // decides which box gets a contested region.
            region.ifPresent(taken::add);
            result.add(new Standing(box, region));
        }
        return result;
    }

    /**
     * This method reports the unticked regions: those unticked without a box, plus the regions of rejected laid boxes.
     */
    public Set<RectOnPage> unticked(List<LaidBox.TemplateRegion> laid, TemplateRegionLayout layout) {
        return Stream.concat(untickedWithoutBox.stream(),
                        standing(laid, layout).stream()
                                .filter(box -> box.laid().box().getState() == BoxState.REJECTED)
                                .flatMap(box -> box.region().stream())
                                .map(Region::onPage))
                .collect(Collectors.toSet());
    }

    /**
     * Finds the untaken, switched-on region of the laid box's field; among several, the one placed exactly on the box,
     * else the one nearest to it.
     */
    private Optional<Region> regionOf(LaidBox.TemplateRegion laid, TemplateRegionLayout layout, Set<Region> taken) {
        // Hidden regions are never matched, so a box of a switched-off region stands for nothing.
        List<Region> candidates = regions.stream()
                .filter(region -> region.isOfTheSameField(laid) && !taken.contains(region) && !isOff(region))
                .toList();
        // With a single candidate no position check is made; even a far-off region is paired.
        if (candidates.size() <= 1) {
            return candidates.stream().findFirst();
        }
        BoxBounds laidBounds = laid.box().bounds();
        // Where the plan does not place a region, its saved rectangle is compared instead; an
        // exact match wins before any distance is measured.
        return candidates.stream().filter(region -> placedOn(region, layout).orElse(region.bounds()).equals(laidBounds))
                .findFirst()
                .or(() -> candidates.stream().min(Comparator.comparingDouble(region -> distance(
                        placedOn(region, layout).orElse(region.bounds()), laidBounds))));
    }

    /** The distance between the centres of two rectangles. */
    private static double distance(BoxBounds one, BoxBounds other) {
        // For example, centres at (5, 5) and (8, 9) are 5 apart.
        return Math.hypot((one.x() + one.width() / 2.0) - (other.x() + other.width() / 2.0),
                (one.y() + one.height() / 2.0) - (other.y() + other.height() / 2.0));
    }

    /**
     * This method switches off the region each laid box stands for; a box standing for no region is logged and skipped.
     */
    public TemplateAim switchedOff(List<LaidBox.TemplateRegion> laid, TemplateRegionLayout layout) {
        // Each hidden region is added to the current fit, so regions already switched off stay
        // off.
        MaskSheetFit fit = this.fit;
        for (Standing box : standing(laid, layout)) {
            if (box.region().isEmpty()) {
                log.warn("A template region on page {} matches nothing the aim holds, so its switching off is not kept.",
                        box.laid().box().getPage() + 1);
                continue;
            }
            fit = fit.hiddenOn(box.region().get().page(), box.region().get().id());
        }
        return withFit(fit);
    }

    /**
     * An empty set is left out of the JSON as well as a null one.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Set<RectOnPage> untickedWithoutBox() {
        return untickedWithoutBox;
    }

    /**
     * A template region.
     *
     * @param id the region's id
     * @param page the 0-based page the region lies on
     * @param bounds the region's rectangle on its page
     * @param field the field carrying the region
     * @param fieldName what the region is called, should the field be unknown
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Region(String id, int page, BoxBounds bounds, TemplateField field, String fieldName) {

        /** This method returns the region's id on its page. */
        public RectOnPage onPage() {
            return new RectOnPage(id, page);
        }

        /**
         * This method reports whether the laid box is on the same page and of the same field; without a field, the
         * field names must match.
         */
        boolean isOfTheSameField(LaidBox.TemplateRegion laid) {
            // Equal non-null fields match whatever their names; only when both fields are null do
            // the names have to agree.
            return page == laid.box().getPage() && Objects.equals(field, laid.field())
                    && (field != null || Objects.equals(fieldName, laid.fieldName()));
        }
    }

    /** A region id on a page. */
    private record RegionOnPage(int page, String id) {
    }

    /** A laid box: where it stands, which field it carries, and whether it is switched off. */
    private record Laid(int page, BoxBounds bounds, TemplateField field, String fieldName, boolean off) {
    }

    /** The key of a field on one page, under which its boxes are numbered. */
    private record FieldOnPage(int page, String key) {
    }

    /**
     * A laid box and the region it stands for, if any.
     */
    public record Standing(LaidBox.TemplateRegion laid, Optional<Region> region) {
    }
}
