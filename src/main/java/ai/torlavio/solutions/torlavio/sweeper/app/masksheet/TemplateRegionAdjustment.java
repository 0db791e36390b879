package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateAim;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateRegionLayout;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.AddLaidBoxAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RecordTemplateAimAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RemoveLaidBoxAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Bakes an approved template aim into the document: the laid template regions the aim can place
 * are removed and laid again where the aim puts them, and the aim is recorded.
 */
@Slf4j
final class TemplateRegionAdjustment {

    private TemplateRegionAdjustment() {}

    /**
     * Turns the approved template aim into one batch action, together with the regions that could
     * not be laid again and the layout's numbering.
     */
    static BakedPlan bake(TemplateAim approved, DocumentEntity document) {
        // Canvases decide the geometry, so a page with no canvas can have regions the layout does
        // not place.
        TemplateRegionLayout layout = approved.layout(document::canvasOf);
        List<TemplateAim.Standing> current = document.adjustableTemplateAim()
                .map(thisDocument -> thisDocument.standing(document.templateRegions(), layout))
                .orElse(List.of());
        // Standing regions the layout can place are replaced; their tick states are kept.
        Map<TemplateAim.Region, BoxState> standingStates = new HashMap<>();
        List<LaidBox.TemplateRegion> standingReplaced = new ArrayList<>();
        // A standing region the layout cannot place is neither removed nor has its state carried
        // over.
        for (TemplateAim.Standing standing : current) {
            Optional<TemplateAim.Region> region = standing.region()
                    .filter(found -> layout.geometryOn(found.id(), found.page()).isPresent());
            if (region.isEmpty()) {
                log.warn("A template region on page {} is not one the aim can place; it is left where it is.",
                        standing.laid().box().getPage() + 1);
                continue;
            }
            standingStates.put(region.get(), standing.laid().box().getState());
            standingReplaced.add(standing.laid());
        }
        // The states are read before any action runs, while the standing boxes still exist.
        Set<RectOnPage> withdrawn = untickedBefore(approved, standingStates);
        // Removal goes last to first, and the removals come before any additions in the batch.
        List actions = new ArrayList<>(RemoveLaidBoxAction.lastToFirst(standingReplaced));
        List<String> regionsWithoutBox = new ArrayList<>();
        Set<RectOnPage> drawn = new HashSet<>();
        for (TemplateAim.Region region : approved.regions()) {
            // Regions switched off, or with no geometry on their page, are neither laid nor listed
            // as without a box.
            if (!approved.isOff(region)
                    && !layout.geometryOn(region.id(), region.page()).isEmpty()) {
                Optional<BoxBounds> bounds = approved.placedOn(region, layout);
                if (bounds.isEmpty()) {
                    // Nowhere left to draw it: the region lies wholly off the page.
                    log.info("Template region '{}' lies wholly off page {} under the approved aim; it is not laid again.",
                            region.id(), region.page() + 1);
                    regionsWithoutBox.add(region.id());
                    continue;
                }
                // A region laid again keeps its untick as a REJECTED box; any other is laid
                // APPROVED.
                BoxState state = withdrawn.contains(region.onPage())
                        ? BoxState.REJECTED : BoxState.APPROVED;
                actions.add(new AddLaidBoxAction(LaidBox.TemplateRegion.laidAt(
                        region.page(), bounds.get(), state, region.fieldName(), region.field())));
                drawn.add(region.onPage());
            }
        }
        // Regions laid again carry their tick on their box; only the rest stay recorded as
        // unticked without one.
        withdrawn.removeAll(drawn);
        actions.add(new RecordTemplateAimAction(
                approved.withUntickedWithoutBox(withdrawn), document.getTemplateAim()));
        return new BakedPlan(new BatchAction(actions), regionsWithoutBox, layout.numbering());
    }

    /**
     * The aim's unticked regions without a box, updated with the states of the standing laid
     * regions: a rejected one counts as unticked, any other as ticked.
     */
    private static Set<RectOnPage> untickedBefore(
            TemplateAim approved, Map<TemplateAim.Region, BoxState> standingStates) {
        // A copy is taken so that the approved aim's own set is left unchanged.
        Set<RectOnPage> inForce = new HashSet<>(approved.untickedWithoutBox());
        standingStates.forEach((region, state) -> {
            // The standing box's state overrides what the aim recorded: rejected adds the region,
            // any other state removes it.
            if (state == BoxState.REJECTED) {
                inForce.add(region.onPage());
            } else {
                inForce.remove(region.onPage());
            }
        });
        return inForce;
    }
}
