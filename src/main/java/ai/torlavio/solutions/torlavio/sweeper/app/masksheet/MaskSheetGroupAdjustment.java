package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PlacedRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.AnnotatedSheet;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetBuilder;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionType;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationSettings;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Group sheet adjustment: moves the rectangles already drawn on the document under an
 * approved fit, planned as one batch of removals and additions.
 */
@Slf4j
public class MaskSheetGroupAdjustment {

    private final MaskSheetBuilder factory;

    public MaskSheetGroupAdjustment(MaskSheetBuilder factory) {
        this.factory = factory;
    }

    /** The document's drawn rectangles as a sheet to adjust, built with the draft's labels. */
    public AnnotatedSheet drawnRectangles(DocumentEntity document, AnnotationSettings draft) {
        return factory.buildDraft(document, draft.copyLabels());
    }

    /**
     * Bakes the approved aim into a plan: every drawn rectangle is removed and every placed
     * one added back as a manual box with the word and state of the rectangle it replaces.
     * Rectangles hidden on their page contribute only their removal; rectangles that lie
     * wholly off their page under the aim are not laid back down and are listed in the plan.
     */
    public BakedPlan bake(MaskSheetFit fit, AnnotatedSheet drawn, DocumentEntity document, AnnotationSettings draft) {
        var actions = new ArrayList<ActionCommand>();
        var leftOff = new ArrayList<String>();
        // Each page is laid once and the result queried per rectangle.
        var laid = new HashMap<Integer, MaskSheetFit.PageLay>();
        for (var rect : drawn.sheet().rects()) {
            // A rectangle with no drawn box behind it aborts the whole bake, so no partial plan is
            // ever returned.
            var old = drawn.annotationFor(rect.id()).orElseThrow(() -> new IllegalStateException(
                    "Rectangle " + rect.id() + " has no drawn box behind it, so it cannot be laid back down."));
            // The removal is queued before the hidden and off-page checks, so every drawn
            // rectangle is removed whatever happens to it after.
            actions.add(new Action(ActionType.REMOVE, old, old.getState(), old.getState()));

            int page = pageOf(rect);
            // Hidden rectangles skip the canvas lookup, so a page without a canvas fails only when
            // something on it is laid back down.
            if (fit.isHiddenOn(page, rect.id())) {
                continue;
            }
            PageCanvas canvas = document.canvasOf(page).orElseThrow(() -> new IllegalStateException(
                    "Page " + page + " has no canvas, so an adjusted rectangle cannot be laid back down."));
            // The false flag is passed the same way for every page; the cached lay is reused for
            // all rectangles on that page.
            var box = laid.computeIfAbsent(page, ignored -> fit.layOn(drawn.sheet(), canvas, false))
                    .placedOf(rect.id()).map(PlacedRect::bounds);
            if (box.isEmpty()) {
                // The log shows the page one-based, so page index 0 appears as "page 1".
                log.info("Rectangle {} lies wholly off page {} under the approved aim; it is not laid back down.", rect.id(), page + 1);
                leftOff.add(rect.id());
                continue;
            }
            var annotation = new BoxAnnotation(old.getWord(), page, box.get(), BoxOrigin.MANUAL, old.getState());
            // The settings are copied from the old box onto the new one before the ADD action is
            // built.
            draft.copySettings(old, annotation);
            actions.add(new Action(ActionType.ADD, annotation, annotation.getState(), annotation.getState()));
        }
        // All removals and additions go into a single batch action, so they can be handled as one
        // unit.
        return new BakedPlan(new BatchAction(actions), leftOff, drawn.sheet().numbering());
    }

    /** The page a rectangle sits on; rectangles not bound to a page count as the first. */
    private static int pageOf(MaskRect rect) {
        // A rectangle not bound to a page falls to index 0, so it is removed and re-laid on the
        // first page.
        return rect.scope() instanceof OnPage sticker ? sticker.page() : 0;
    }
}
