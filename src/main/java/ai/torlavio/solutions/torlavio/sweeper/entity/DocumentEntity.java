package ai.torlavio.solutions.torlavio.sweeper.entity;

import ai.torlavio.solutions.commons.mapper.data.Structure;
import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.commons.mapper.data.category.ManualAnonymization;
import ai.torlavio.solutions.commons.mapper.data.origin.ManualOrigin;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateAim;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateField;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateRegionLayout;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torlavio.filescanner.filescan.OcrWord;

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
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

/**
 * One analysed document: its pages (each a {@link PageGroup} whose hits are
 * {@link HitGroup HitGroups}), the structures found across it, the page canvases and
 * the pages' rotations.
 */
@Getter
@Setter
@Persisted
public class DocumentEntity {

    /**
     * Pages are matched by number through a linear scan, so one page may have several groups,
     * including a FailedPage; getPageCount counts distinct numbers.
     */
    private final List<PageGroup> pages = new ArrayList<>();
    private final List<Structure> structures = new ArrayList<>();
    private final List<PageCanvas> canvases = new ArrayList<>();
    /**
     * Keyed by page number; replaceWithScan copies it, addScan leaves it as it is.
     */
    private final Map<Integer, Integer> pageRotations = new HashMap<>();

    @JsonIgnore private TemplateTrace templateTrace;
    /**
     * The scanner output this conversion mirrors; {@code encodingUncertain} flags a text read
     * on a guessed encoding.
     */
    @JsonIgnore private ModelSource modelSource;
    /** Whether there are changes awaiting confirmation. */
    @JsonIgnore private boolean changesToConfirm;
    /** The masked replacement of the file. */
    @JsonIgnore private MaskReplacement maskReplacement;
    /** The notices raised while saving — carried into the save report. */
    @JsonIgnore private List<SaveNotice> saveNotices = List.of();
    /** What the mask did not reach. */
    @JsonIgnore private Set<UnmaskedPart> unmaskedParts = Set.of();
    /** What happened to the file's metadata on save. Never written down. */
    @JsonIgnore private Optional<MetadataOutcome> metadataOutcome = Optional.empty();

    /**
     * The prefix is part of the group name shown for a mask sheet, so changing it renames every
     * such group.
     */
    private static final String MASK_SHEET_GROUP_PREFIX = "Nak\u0142adka: ";

    /** The name of the group a mask sheet's boxes are shown under. */
    public static String maskSheetGroupName(String sheetName) {
        return MASK_SHEET_GROUP_PREFIX + sheetName;
    }

    public void setSaveNotices(List<SaveNotice> notices) {
        // Copied so later changes to the caller's list do not reach the report; a null list throws
        // here.
        this.saveNotices = List.copyOf(notices);
    }

    public void setUnmaskedParts(Set<UnmaskedPart> parts) {
        // Copied like the notices; a null set throws here as well.
        this.unmaskedParts = Set.copyOf(parts);
    }

    public void setMetadataOutcome(Optional<MetadataOutcome> outcome) {
        // Null is refused so that absence is always Optional.empty() and never null.
        this.metadataOutcome = Objects.requireNonNull(outcome, "outcome");
    }

    /** The save's report: the replacement, its notices and the unmasked parts — see {@link SaveReport}. */
    public SaveReport saveReport() {
        return SaveReport.of(maskReplacement, saveNotices, unmaskedParts);
    }

    /** The operator's selection over the template regions; when unset, everything laid is selected. */
    @JsonIgnore private TemplateAim templateAim;

    private MaskSheetSummary maskSheetTrace;

    /** Whether the text was read on a guessed encoding. */
    public boolean readOnAGuessedEncoding() {
        return modelSource != null && modelSource.encodingUncertain();
    }

    /** Drops all content and state so the document starts clean. */
    public void initialize() {
        pages.clear();
        structures.clear();
        canvases.clear();
        pageRotations.clear();
        maskSheetTrace = null;
        templateTrace = null;
        templateAim = null;
        modelSource = null;
        changesToConfirm = false;
        maskReplacement = null;
        saveNotices = List.of();
        unmaskedParts = Set.of();
        metadataOutcome = Optional.empty();
    }

    /** Makes this document's content exactly another scan's. */
    public void replaceWithScan(DocumentEntity scan) {
        // Clearing first means the canvases, the replacement and the save notices are dropped,
        // because the scan's are not copied in.
        initialize();
        // The page groups are shared with the scan, not copied, so changes to their hits show in
        // both documents.
        pages.addAll(scan.pages);
        structures.addAll(scan.structures);
        pageRotations.putAll(scan.pageRotations);
        maskSheetTrace = scan.maskSheetTrace;
        templateTrace = scan.templateTrace;
        templateAim = scan.templateAim;
        modelSource = scan.modelSource;
        changesToConfirm = scan.changesToConfirm;
    }

    /** Adds another scan's pages and structures, taking over its model source and template trace. */
    public void addScan(DocumentEntity scan) {
        // Pages are appended without merging, so a page number already present gets a second
        // group.
        pages.addAll(scan.pages);
        structures.addAll(scan.structures);
        modelSource = scan.modelSource;
        templateTrace = scan.templateTrace;
    }

    /**
     * The selection over the template regions: {@code templateAim} when the operator made
     * one, otherwise everything laid. Empty when no template region is laid.
     */
    public Optional<TemplateAim> adjustableTemplateAim() {
        if (templateAim != null) return Optional.of(templateAim);
        var laid = templateRegions();
        // With no operator selection and nothing laid, there is nothing to adjust, so the result
        // is empty rather than an empty selection.
        return laid.isEmpty() ? Optional.empty() : Optional.of(TemplateAim.asLaid(laid));
    }

    /** The selection laid out over the page canvases; empty when it has no rectangles. */
    public Optional<TemplateRegionLayout> templateRegionLayout(TemplateAim aim) {
        var layout = aim.layout(this::canvasOf, this::templateNameOf);
        return layout.rects().isEmpty() ? Optional.empty() : Optional.of(layout);
    }

    private String templateNameOf(String templateCode) {
        // Without a template trace the code itself stands in as the name.
        return templateTrace == null ? templateCode : templateTrace.templateName(templateCode);
    }

    /** The selection with the given regions switched off; empty when there is no selection. */
    public Optional<TemplateAim> templateAimWithSwitchedOff(List<LaidBox.TemplateRegion> regions) {
        // The layout is built without template names, since only the rectangles are needed to
        // switch regions off.
        return adjustableTemplateAim().map(aim -> aim.switchedOff(regions, aim.layout(this::canvasOf)));
    }

    /** Distinct page numbers among the {@link PageGroup PageGroups}. */
    public int getPageCount() {
        return (int) pages.stream().map(PageGroup::getPage).distinct().count();
    }

    /** Hits per type, leaving out what the cover plan laid itself. */
    public Map<PiType, Long> hitCountsByType() {
        // Untyped hits are skipped after the cover-plan filter, so a hit without a type never
        // makes a null key.
        return pages.stream()
                .flatMap(page -> page.getHits().stream())
                .filter(hit -> !isLaidByCoverPlan(hit))
                .map(HitGroup::getType)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(type -> type, Collectors.counting()));
    }

    /** Masked counts by type name, plus the masked mask-sheet areas when there are any. */
    public Map<String, Integer> maskedCountsForRecord() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // The map is a LinkedHashMap so the type entries come first and the mask-sheet entry stays
        // last.
        maskedCountsByType().forEach((type, masked) -> counts.put(type.name(), masked.intValue()));
        long maskSheetAreas = maskedHits().filter(DocumentEntity::isMaskSheet).count();
        // The key is added only when the count is above zero, so a missing key means none were
        // masked.
        if (maskSheetAreas > 0) counts.put("MASK_SHEET_AREAS", (int) maskSheetAreas);
        return counts;
    }

    /** The masked tally by type — {@link #hitCountsByType()} restricted to what was approved. */
    public Map<PiType, Long> maskedCountsByType() {
        // maskedHits already drops untyped hits, so groupingBy never sees a null key here.
        return maskedHits()
                .filter(hit -> !isLaidByCoverPlan(hit))
                .collect(Collectors.groupingBy(HitGroup::getType, Collectors.counting()));
    }

    /**
     * The template areas the masking covered — `null` when there is no template trace,
     * which is different from none of its areas being masked.
     */
    public Integer templateAreasForRecord() {
        // Null means no template was applied, while 0 means one was applied and none of its areas
        // stayed masked.
        if (templateTrace == null) return null;
        return (int) maskedHits().filter(DocumentEntity::isTemplateRegion).count();
    }

    /** The laid template regions that are no longer masked, ordered by page. */
    public List<TemplateTrace.LaidRegion> removedTemplateRegions() {
        if (templateTrace == null) return List.of();
        // The list is mutable so that each masked region can be consumed once below.
        List<TemplateTrace.LaidRegion> masked = new ArrayList<>(
                maskedHits()
                        .filter(hit -> isTemplateRegion(hit) && hit.getTemplateField() != null)
                        .map(hit -> new TemplateTrace.LaidRegion(hit.getPage(), hit.getTemplateField()))
                        .toList());
        List<TemplateTrace.LaidRegion> removed = new ArrayList<>();
        for (var laid : templateTrace.laid()) {
            // Removing one match at a time pairs up duplicates: two laid regions with one masked
            // counterpart leave one region as removed.
            if (!masked.remove(laid)) removed.add(laid);
        }
        // The sort is stable, so regions on the same page keep their order in the trace.
        removed.sort(Comparator.comparingInt(TemplateTrace.LaidRegion::page));
        return removed;
    }

    /** Hits whose annotations were all rejected. */
    public long rejectedCount() {
        return pages.stream().flatMap(page -> page.getHits().stream())
                .filter(DocumentEntity::isRejected).count();
    }

    /** Every text annotation of the document's hits. */
    public Stream<TextPositionAnnotation> textAnnotations() {
        return pages.stream()
                .flatMap(page -> page.getHits().stream())
                .map(HitGroup::getContent)
                .filter(TextHitContent.class::isInstance)
                .map(TextHitContent.class::cast)
                .flatMap(content -> content.annotations().stream());
    }

    /** Whether any page has hits. */
    public boolean holdsHits() {
        return pages.stream().anyMatch(page -> !page.getHits().isEmpty());
    }

    private static boolean isRejected(HitGroup hit) {
        // A hit with no annotations is not counted as rejected, since allMatch alone would be true
        // for an empty set.
        if (hit.getContent() instanceof BoxHitContent boxes) {
            return !boxes.annotations().isEmpty()
                    && boxes.annotations().stream().allMatch(a -> a.getState() == BoxState.REJECTED);
        }
        if (hit.getContent() instanceof TextHitContent texts) {
            return !texts.annotations().isEmpty()
                    && texts.annotations().stream().allMatch(a -> a.getState() == BoxState.REJECTED);
        }
        return false;
    }

    /** The typed hits with at least one approved annotation. */
    private Stream<HitGroup> maskedHits() {
        return pages.stream().flatMap(page -> page.getHits().stream())
                .filter(hit -> hit.getType() != null)
                .filter(this::isMasked);
    }

    /** Hits the cover plan laid itself; kept out of the masking tallies. */
    private static boolean isLaidByCoverPlan(HitGroup hit) {
        // A null category is never counted as laid by the cover plan.
        return hit.getCategory() != null && hit.getCategory().getCategory().isLaidByCoverPlan();
    }

    private static boolean isMaskSheet(HitGroup hit) {
        return hit.categoryIs(Category.MASK_SHEET);
    }

    private static boolean isTemplateRegion(HitGroup hit) {
        return hit.categoryIs(Category.DOCUMENT_TEMPLATE);
    }

    private boolean isMasked(HitGroup hit) {
        // One approved annotation is enough to count the whole hit as masked.
        if (hit.getContent() instanceof BoxHitContent boxes) {
            return boxes.annotations().stream().anyMatch(a -> a.getState() == BoxState.APPROVED);
        }
        if (hit.getContent() instanceof TextHitContent texts) {
            return texts.annotations().stream().anyMatch(a -> a.getState() == BoxState.APPROVED);
        }
        return false;
    }

    /** A box the operator selected by hand, added as a group of its own. */
    public void addBox(BoxAnnotation box) {
        addAsOwnGroup(box, HitGroup.builder().name(box.getWord()).type(PiType.WORD)
                .category(new ManualAnonymization(ManualOrigin.SELECTED)));
    }

    private void addAsOwnGroup(BoxAnnotation box, HitGroup.HitGroupBuilder hitGroup) {
        PageGroup page = getOrCreatePageGroup(box.getPage());
        // The set is a mutable HashSet because the removal methods edit annotation sets in place.
        page.getHits().add(hitGroup
                .page(box.getPage())
                .content(new BoxHitContent(new HashSet<>(Set.of(box))))
                .build());
    }

    /** Stores a page canvas, replacing any canvas already stored for the same page. */
    public void addCanvas(PageCanvas canvas) {
        Objects.requireNonNull(canvas, "canvas");
        // Pages are compared by ==, which suggests a numeric page; the replacement keeps at most
        // one canvas per page.
        canvases.removeIf(existing -> existing.page() == canvas.page());
        canvases.add(canvas);
    }

    public Optional<PageCanvas> canvasOf(int page) {
        return canvases.stream().filter(canvas -> canvas.page() == page).findFirst();
    }

    /** A mask-sheet rectangle as a group of its own. */
    public void addMaskSheetBox(BoxAnnotation box, String sheetName, PiType declaredType, String rectId) {
        lay(LaidBox.SheetRectangle.ofSheet(box, sheetName, declaredType, rectId));
    }

    /** Lays a box as a group of its own. */
    public void lay(LaidBox laid) {
        addAsOwnGroup(laid.box(), laid.group());
    }

    /** Every box laid by a mask sheet. */
    public List<LaidBox.SheetRectangle> sheetRectangles() {
        return laidBoxes(BoxOrigin.MASK_SHEET,
                (box, hit) -> new LaidBox.SheetRectangle(box, hit.getName(), hit.getType(), hit.getMaskRectId()));
    }

    /** Every box laid for a template's regions, with the template field it covers. */
    public List<LaidBox.TemplateRegion> templateRegions() {
        return laidBoxes(BoxOrigin.TEMPLATE,
                (box, hit) -> new LaidBox.TemplateRegion(box, hit.getName(), hit.getTemplateField()));
    }

    /** Collects the boxes of the given origin, each mapped together with its group. */
    private <T extends LaidBox> List<T> laidBoxes(BoxOrigin origin,
                                                  BiFunction<BoxAnnotation, HitGroup, T> laid) {
        List<T> laidBoxes = new ArrayList<>();
        for (var page : pages) {
            for (var hit : page.getHits()) {
                if (hit.getContent() instanceof BoxHitContent boxes) {
                    boxes.annotations().stream()
                            .filter(box -> box.getOrigin() == origin)
                            .forEach(box -> laidBoxes.add(laid.apply(box, hit)));
                }
            }
        }
        // The returned list is immutable.
        return List.copyOf(laidBoxes);
    }

    /** Lays an approved template region. */
    public void addTemplateRegion(int page, BoxBounds bounds, TemplateField field, String fieldName) {
        lay(LaidBox.TemplateRegion.laidAt(page, bounds, BoxState.APPROVED, fieldName, field));
    }

    /** The operator's own boxes, ordered by page, then top to bottom, then left to right. */
    public List<BoxAnnotation> drawnBoxes() {
        // The same box appears once for each group that holds it.
        return annotations()
                .filter(BoxAnnotation::isManual)
                .sorted(Comparator
                        .comparingInt(OcrWord::getPage)
                        .thenComparingInt(OcrWord::getY)
                        .thenComparingInt(OcrWord::getX))
                .toList();
    }

    /** Whether a box is one of the document's. */
    public boolean holds(BoxAnnotation box) {
        return annotations().anyMatch(box::equals);
    }

    private Stream<BoxAnnotation> annotations() {
        return pages.stream()
                .flatMap(page -> page.getHits().stream())
                .map(HitGroup::getContent)
                .filter(BoxHitContent.class::isInstance)
                .map(BoxHitContent.class::cast)
                .flatMap(content -> content.annotations().stream());
    }

    /**
     * Removes every mask-sheet box and the box groups left empty; other boxes stay
     * untouched. Returns how many boxes went.
     */
    public int removeMaskSheetBoxes() {
        int removed = 0;
        for (var page : pages) {
            for (var hit : page.getHits()) {
                if (hit.getContent() instanceof BoxHitContent boxes) {
                    var ownBoxes = boxes.annotations();
                    // Groups without a mask-sheet box are skipped, leaving their sets untouched.
                    if (ownBoxes.stream().noneMatch(box -> box.getOrigin() == BoxOrigin.MASK_SHEET)) {
                        continue;
                    }
                    int before = ownBoxes.size();
                    ownBoxes.removeIf(box -> box.getOrigin() == BoxOrigin.MASK_SHEET);
                    // The count is the set's size difference, so it reports the boxes actually
                    // removed.
                    removed += before - ownBoxes.size();
                }
            }
            // drop the box groups that have no boxes left
            page.getHits().removeIf(hit -> hit.getContent() instanceof BoxHitContent boxes
                    && boxes.annotations().isEmpty());
        }
        return removed;
    }

    /** Appends an own hit to its page's group. */
    public void addOwnHit(HitGroup ownHit) {
        getOrCreatePageGroup(ownHit.getPage()).getHits().add(ownHit);
    }

    /**
     * An own hit inserted before the page's {@code nth} other own hit, appended when fewer
     * exist.
     */
    public void addOwnHit(HitGroup ownHit, int nth) {
        var hits = getOrCreatePageGroup(ownHit.getPage()).getHits();
        int otherOwn = 0;
        for (int i = 0; i < hits.size(); i++) {
            // otherOwn is only incremented on own hits, so nth counts own hits alone; the new hit
            // lands just before the nth one, which is zero-based.
            if (hits.get(i).isOwn() && otherOwn++ == nth) {
                hits.add(i, ownHit);
                return;
            }
        }
        // When the page has nth or fewer own hits, the hit goes to the end of the page.
        hits.add(ownHit);
    }

    /** Replaces an own hit in place with another. */
    public void replaceOwnHit(HitGroup ownHit, HitGroup replacement) {
        for (var page : getPages()) {
            // indexOf uses the hit's equals; only the first page and position that match are
            // replaced.
            int at = page.getHits().indexOf(ownHit);
            if (at >= 0) {
                page.getHits().set(at, replacement);
                return;
            }
        }
    }

    /** Removes an own hit from every page. */
    public void removeOwnHit(HitGroup ownHit) {
        // remove drops at most one equal hit from each page.
        getPages().forEach(page -> page.getHits().remove(ownHit));
    }

    /**
     * Removes a box from every box group on every page, then drops the groups left empty.
     */
    public void removeBox(BoxAnnotation box) {
        for (var page : getPages()) {
            for (var hit : page.getHits()) {
                if (hit.getContent() instanceof BoxHitContent boxes) {
                    boxes.annotations().remove(box);
                }
            }
            page.getHits().removeIf(hg -> hg.getContent() instanceof BoxHitContent boxes && boxes.annotations().isEmpty());
        }
    }

    /**
     * Returns the first group with this number, which may be a FailedPage; a new group is appended
     * at the end.
     */
    private PageGroup getOrCreatePageGroup(int page) {
        for (PageGroup group : pages) {
            if (group.getPage() == page) {
                return group;
            }
        }
        PageGroup group = new PageGroup(page);
        pages.add(group);
        return group;
    }
}
