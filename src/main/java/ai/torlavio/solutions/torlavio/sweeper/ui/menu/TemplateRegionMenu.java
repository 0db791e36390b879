package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateField;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RecordTemplateAimAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RemoveLaidBoxAction;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Menu for a template region rectangle: ticks or switches off the clicked box on its
 * page, or on every page where the boxes sharing its template fields recur.
 */
@Slf4j
public class TemplateRegionMenu implements CoverPlanRectMenu {

    /**
     * Returns empty, so no menu, when the clicked box no longer appears among the document's
     * template regions; otherwise one or two "here/everywhere" choices per action.
     */
    @Override
    public Optional<List<RectChoice>> choicesFor(AnnotationBox rectangle, DocumentTree document) {
        BoxAnnotation annotation = rectangle.annotation();
        Reach reach = new Reach(document.listTemplateRegions(), annotation);
        if (reach.own().isEmpty()) {
            log.warn("The template region right-clicked on page {} is no longer on the document; no menu.",
                    annotation.getPage() + 1);
            return Optional.empty();
        }

        List<LaidBox.TemplateRegion> here = reach.onPage(annotation.getPage());
        List<LaidBox.TemplateRegion> everywhere = reach.onEveryPage();
        // The "everywhere" variant is offered only when the shared boxes span more than one page;
        // on a single page it would repeat the "here" choice.
        boolean crossPage = everywhere.stream().map(region -> region.box().getPage()).distinct().count() > 1;
        // Approved boxes toggle to REJECTED, any other state toggles to APPROVED, so the label
        // flips between untick and tick.
        boolean covered = rectangle.getState() == BoxState.APPROVED;
        BoxState target = covered ? BoxState.REJECTED : BoxState.APPROVED;

        List<RectChoice> menu = new ArrayList<>(
                new HereOrEverywhere(
                        ticking(here, target, document),
                        crossPage ? ticking(everywhere, target, document) : null)
                        .labelled(covered ? "Odznacz to pole" : "Zaznacz to pole"));
        menu.addAll(new HereOrEverywhere(
                        switchingOff(here, document),
                        crossPage ? switchingOff(everywhere, document) : null)
                        .labelled("Wyłącz to pole"));
        return Optional.of(menu);
    }

    /**
     * The template regions a right-click on one box reaches: the box's own regions and
     * the boxes of regions sharing one of their template fields.
     */
    private static final class Reach {

        private final List<LaidBox.TemplateRegion> regions;
        /** The entries of the box that was right-clicked; empty when it is no longer on the document. */
        private final List<LaidBox.TemplateRegion> own;
        private final Set<TemplateField> fields;

        /**
         * Template regions with a null field are dropped from the shared fields, so a box without
         * a field reaches only its own entries.
         */
        Reach(List<LaidBox.TemplateRegion> regions, BoxAnnotation clicked) {
            this.regions = regions;
            this.own = regions.stream().filter(region -> region.box().equals(clicked)).toList();
            this.fields = own.stream()
                    .map(LaidBox.TemplateRegion::field)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }

        List<LaidBox.TemplateRegion> own() {
            return own;
        }

        /** The records sharing the clicked box's fields on the given page. */
        List<LaidBox.TemplateRegion> onPage(int page) {
            return sharingBoxes(region -> region.box().getPage() == page);
        }

        /** The records sharing the box anywhere on the document. */
        List<LaidBox.TemplateRegion> onEveryPage() {
            return sharingBoxes(region -> true);
        }

        /**
         * Collects boxes first and then every region on those boxes, so a box picked through one
         * field also brings its entries for other fields. The clicked box's own entries are always
         * included, whatever the page filter says.
         */
        private List<LaidBox.TemplateRegion> sharingBoxes(Predicate<LaidBox.TemplateRegion> onPages) {
            Set<BoxAnnotation> matchingBoxes = regions.stream()
                    .filter(region -> own.contains(region)
                            || (fields.contains(region.field()) && onPages.test(region)))
                    .map(LaidBox.TemplateRegion::box)
                    .collect(Collectors.toSet());
            return regions.stream()
                    .filter(region -> matchingBoxes.contains(region.box()))
                    .toList();
        }
    }

    /** Sets every box touched by the records to the target state, one undoable step. */
    private static ActionCommand ticking(List<LaidBox.TemplateRegion> regions, BoxState target, DocumentTree document) {
        List<ActionCommand> commands = new ArrayList<>();
        // Each box is changed once even when it has several regions. Boxes the document no longer
        // finds, or that already have the target state, are skipped, so the batch may be empty.
        regions.stream()
                .map(LaidBox.TemplateRegion::box)
                .distinct()
                .map(document::findBox)
                .filter(Objects::nonNull)
                .filter(box -> box.getState() != target)
                .forEach(box -> commands.add(Action.stateChange(box, box.getState(), target)));
        return new BatchAction(commands);
    }

    /**
     * Switches the regions off: records the template aim without them, when there is one,
     * then removes each region, last to first.
     */
    private static ActionCommand switchingOff(List<LaidBox.TemplateRegion> regions, DocumentTree document) {
        DocumentEntity entity = document.getDocument();
        List<ActionCommand> actions = new ArrayList<>();
        // The aim is recorded before the removals, so undoing the batch restores the regions
        // before the earlier aim comes back.
        entity.templateAimWithSwitchedOff(regions)
                .ifPresent(aim -> actions.add(new RecordTemplateAimAction(aim, entity.getTemplateAim())));
        // Removing last to first is expected to keep the earlier regions' positions valid while
        // the later ones go.
        actions.addAll(RemoveLaidBoxAction.lastToFirst(regions));
        return new BatchAction(actions);
    }
}
