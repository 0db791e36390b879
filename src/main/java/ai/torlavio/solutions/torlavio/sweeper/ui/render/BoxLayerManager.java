package ai.torlavio.solutions.torlavio.sweeper.ui.render;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.service.box.CoordinateMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;
import ai.torlavio.solutions.torlavio.sweeper.service.box.PageViewport;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AppMode;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BoxLayerManager {

    @Setter
    private BoxClickHandler clickHandler;

    // Called on right-click. Return null to suppress the menu entirely
    @Setter
    private Function<AnnotationBox, ContextMenu> contextMenuProvider;

    // Draft while the mask sheet is open. Used to outline manual boxes whose position repeats.
    @Setter
    private AnnotationSettings maskSheetDraft;

    // Number badge for each box that has an entry here; boxes without one get no badge.
    @Setter
    private Map<BoxAnnotation, Integer> rectangleNumbers = Map.of();

    private static final Color MASK_SHEET_FILL = Color.web("#b7a5f5");
    private static final Color MASK_SHEET_STROKE = Color.web("#736efe");
    // hover tint: semi-transparent, blended with MULTIPLY over the page beneath
    private static final Color HOVER_FILL = Color.web("#716cfe80");
    // marks a rectangle that already has a Tooltip installed (kept in the node's properties), so it is installed only once
    private static final String TOOLTIP_INSTALLED = "box-tooltip-installed";

    private static final double NUMBER_BADGE_SIZE = 18.0;

    private final Pane boxLayer;
    private final CoordinateMapper boxCoordinateService;
    private final Map<BoxAnnotation, Rectangle> renderedBoxes = new HashMap<>();
    // the view model wired to each rectangle, and that view model's state listener, so a box whose
    // view model was replaced is drawn fresh in the same frame and its old view model does not leak a listener
    private final Map<BoxAnnotation, AnnotationBox> renderedFor = new HashMap<>();
    private final Map<BoxAnnotation, ChangeListener<BoxState>> styleListeners = new HashMap<>();
    // running flash timelines per rectangle, so clear() and a fresh flash can stop them without
    // letting an orphan Timeline later write a stale fill onto a detached node
    private final Map<Rectangle, Timeline> activeFlashes = new HashMap<>();

    // mode of the last render(), used by the mouse-exit handler and the state listeners to restyle a rectangle
    private AppMode lastMode = AppMode.EDIT;

    // number badges per box, kept apart from the rectangles
    private final Map<BoxAnnotation, Label> numberLabels = new HashMap<>();

    // the context menu currently shown; hidden when another rectangle opens its own
    private ContextMenu activeContextMenu = null;

    public BoxLayerManager(Pane boxLayer, CoordinateMapper boxCoordinateService) {
        this.boxLayer = boxLayer;
        this.boxCoordinateService = boxCoordinateService;
    }

    /**
     * Must run on the JavaFX thread since it edits scene-graph children; boxVMs may repeat a
     * BoxAnnotation.
     */
    public void render(List<AnnotationBox> boxVMs, AppMode mode, PageViewport transform) {
        // remember the current mode so a mouse-exit can restyle the rectangle it was asked about -- here and in updateStyle
        lastMode = mode;

        // collapse view models that share the same BoxAnnotation; the first one wins
        Map<BoxAnnotation, AnnotationBox> visibleVMsByAnxn = new LinkedHashMap<>();
        for (AnnotationBox vm : boxVMs) {
            visibleVMsByAnxn.putIfAbsent(vm.annotation(), vm);
        }

        // pass 1: drop rectangles whose box is no longer present, and any rectangle whose view
        // model was replaced under the SAME BoxAnnotation, so pass 2 draws it fresh below
        int replacedStaleVmCount = 0;
        // Removing through the iterator is the only safe way to drop entries while walking
        // renderedBoxes.
        Iterator<Map.Entry<BoxAnnotation, Rectangle>> boxesIt = renderedBoxes.entrySet().iterator();
        while (boxesIt.hasNext()) {
            Map.Entry<BoxAnnotation, Rectangle> entry = boxesIt.next();
            AnnotationBox cur =  visibleVMsByAnxn.get(entry.getKey());
            // Identity comparison: an equal-but-new view model still counts as a replacement, so
            // its listener is rewired to the new instance.
            boolean replacedOutOfColor = cur != null && renderedFor.get(entry.getKey()) != cur;
            if (cur == null || replacedOutOfColor) {
                // Stop the flash before detaching so its completion can't restyle a node no longer
                // on the layer.
                stopFlash(entry.getValue());
                boxLayer.getChildren().remove(entry.getValue());
                boxesIt.remove();
                forgetViewModel(entry.getKey());
                removeNumberLabel(entry.getKey());
                if (replacedOutOfColor) replacedStaleVmCount++;
            }
        }
        if (replacedStaleVmCount > 0) {
            log.info("Redrew {} box(es) whose view model was replaced under an unchanged position.", replacedStaleVmCount);
        }

        // pass 2: ensure each entry has a rectangle to move; create new ones
        for (AnnotationBox vm : visibleVMsByAnxn.values()) {
            BoxAnnotation key = vm.annotation();
            Rectangle rect = renderedBoxes.get(key);
            // Listener and renderedFor are registered only when the rectangle is created, so each
            // key holds at most one listener.
            if (rect == null) {
                rect = createRectangle(vm, mode);
                renderedBoxes.put(key, rect);
                renderedFor.put(key, vm);
                boxLayer.getChildren().add(rect);

                // restyle on state changes, using the mode of the latest render
                final Rectangle r = rect;
                // Reads lastMode at fire time, not the mode captured here, so a later mode switch
                // is respected.
                ChangeListener<BoxState> listener = (obs, o, n) -> updateStyle(r, vm, lastMode);
                vm.stateProperty().addListener(listener);
                styleListeners.put(key, listener);
            }
            // Position is recomputed every render even for existing rectangles, since the viewport
            // may have changed.
            ScreenRect sb = boxCoordinateService.toScreenBox(new Point2D(key.getX(), key.getY()), new Point2D(key.getW(), key.getH()), transform);
            rect.setX(sb.x());
            rect.setY(sb.y());
            rect.setWidth(sb.width());
            rect.setHeight(sb.height());
            // mid-flash, leave the animation's pink alone -- the flash's completion restores the resting style
            if (!isFlashing(rect)) updateStyle(rect, vm, mode);
            // keep the number badge aligned with the box whenever the view is re-rendered
            updateNumberLabel(key, sb);
        }
    }

    // places a number badge centred on the box's top-left corner; removes the badge for a box with no number
    private void updateNumberLabel(BoxAnnotation key, ScreenRect sb) {
        Integer number = rectangleNumbers.get(key);
        if (number == null) {
            removeNumberLabel(key);
            return;
        }
        // Reuses the existing badge; the contains check avoids adding the same node twice, which
        // the scene graph would reject.
        Label badge = numberLabels.computeIfAbsent(key, k -> createNumberLabel());
        if (!boxLayer.getChildren().contains(badge)) {
            boxLayer.getChildren().add(badge);
        }
        badge.setText(String.valueOf(number));
        badge.setLayoutX(sb.x() - NUMBER_BADGE_SIZE / 2.0);
        badge.setLayoutY(sb.y() - NUMBER_BADGE_SIZE / 2.0);
        // Badge is brought to front so rectangles added after it don't cover it.
        badge.toFront();
    }

    private void removeNumberLabel(BoxAnnotation key) {
        Label badge = numberLabels.remove(key);
        if (badge != null) boxLayer.getChildren().remove(badge);
    }

    private static Label createNumberLabel() {
        Label badge = new Label();
        badge.getStyleClass().add("mask-sheet-rect-number");
        badge.setMinSize(NUMBER_BADGE_SIZE, NUMBER_BADGE_SIZE);
        badge.setPrefSize(NUMBER_BADGE_SIZE, NUMBER_BADGE_SIZE);
        badge.setMaxSize(NUMBER_BADGE_SIZE, NUMBER_BADGE_SIZE);
        badge.setAlignment(Pos.CENTER);
        // the badge floats over its box, so let clicks pass through to the box underneath
        badge.setMouseTransparent(true);
        return badge;
    }

    /**
     * Handlers capture this vm; a replaced view model gets a new rectangle in render(), so the
     * capture stays current.
     */
    private Rectangle createRectangle(AnnotationBox vm, AppMode mode) {
        Rectangle bar = new Rectangle();

        bar.setOnMouseClicked(e -> {
            // Consumed even when no handler is set or the button isn't primary.
            if (e.getButton() == MouseButton.PRIMARY && clickHandler != null) clickHandler.onClick(vm);
            // always consume so the click doesn't bubble to the parent
            e.consume();
        });
        bar.setOnContextMenuRequested(e -> {
            // hide a menu left open by another rectangle so it doesn't linger
            if (activeContextMenu != null) {
                activeContextMenu.hide();
                activeContextMenu = null;
            }
            if (contextMenuProvider != null) {
                ContextMenu cm = contextMenuProvider.apply(vm);
                if (cm != null) {
                    activeContextMenu = cm;
                    // drop the reference only when THIS menu closes, so a stale earlier hide can't clobber a newer menu
                    cm.setOnHidden(ev -> {
                        if (activeContextMenu == cm) activeContextMenu = null;
                    });
                    cm.show(bar, e.getScreenX(), e.getScreenY());
                }
            }
            e.consume();
        });
        // updateStyle paints the fill; the hover handlers set the cursor, the tooltip and the hover tint
        updateStyle(bar, vm, mode);
        bar.setOnMouseEntered(e -> {
            // putIfAbsent returns null only on the first entry, so the tooltip is built once per
            // rectangle.
            if (bar.getProperties().putIfAbsent(TOOLTIP_INSTALLED, Boolean.TRUE) == null) {
                Tooltip.install(bar, HitTooltip.of(vm.displayText()));
            }
            bar.setCursor(Cursor.HAND);

            // no hover tint while a flash is running
            if (isFlashing(bar)) return;

            // only a box with a transparent fill gets the hover tint
            if (!Color.TRANSPARENT.equals(bar.getFill())) return;
            bar.setFill(HOVER_FILL);
            bar.setBlendMode(BlendMode.MULTIPLY);
        });
        bar.setOnMouseExited(e -> {
            bar.setCursor(Cursor.DEFAULT);
            // mid-flash, the pink fill stays; the flash's completion restores the resting style
            if (isFlashing(bar)) return;
            // re-paint the resting state from the view model
            updateStyle(bar, vm, lastMode);
        });
        return bar;
    }

    // true while a flash timeline is still running on this rectangle
    private boolean isFlashing(Rectangle rect) {
        Timeline timeline = activeFlashes.get(rect);
        return timeline != null && timeline.getStatus() == Animation.Status.RUNNING;
    }

    // cancel a flash timeline (if any) before a full restyle, so its completion handler can't later overwrite
    // the new resting fill on a detached node. Restores the flash's side effects too.
    private void stopFlash(Rectangle rect) {
        Timeline timeline = activeFlashes.remove(rect);
        if (timeline != null) timeline.stop();
        // clear the effect and reset opacity; the caller repaints the fill
        rect.setEffect(null);
        rect.setOpacity(1.0);
    }

    /**
     * Branch order matters: preview first, then cover-plan approved before plain approved, and the
     * OCR rejected check before the cover-plan one.
     */
    private void updateStyle(Rectangle box, AnnotationBox vm, AppMode mode) {
        BoxAnnotation anxn = vm.annotation();

        // clear stateful decoration so a dashed rejected box doesn't keep its dashes when its state later
        // changes to approved/indeterminate (the rejected branch below re-adds them when still rejected)
        box.getStrokeDashArray().clear();

        // reset stroke and mouse transparency; each branch below sets what it needs
        box.setStroke(Color.TRANSPARENT);
        // Blend mode is not reset here, so branches that don't set it keep whatever the rectangle
        // last had.
        box.setStrokeWidth(0);
        // Cleared because the flash and other paths may have left the rectangle mouse-transparent.
        box.setMouseTransparent(false);

        if (mode == AppMode.PREVIEW && anxn.getState() == BoxState.APPROVED) {
            // approved redaction: a solid black bar, so the text under it is hidden in the preview
            box.setFill(Color.BLACK);
            box.setStroke(Color.BLACK);
            box.setStrokeWidth(2.0);
        } else if (mode == AppMode.PREVIEW) {
            // preview shows the result cleanly: no overlays, no dashed "not redacted" outlines
            box.setFill(Color.TRANSPARENT);
        } else if (anxn.getOrigin().isLaidByCoverPlan() && anxn.getState() == BoxState.APPROVED) {
            box.setFill(MASK_SHEET_FILL);
            box.setStroke(MASK_SHEET_STROKE);
            box.setStrokeWidth(2.0);
            box.setBlendMode(BlendMode.MULTIPLY);
        } else if (anxn.getState() == BoxState.APPROVED) {
            box.setFill(HitColors.APPROVED);
            box.setStroke(Color.TRANSPARENT);
            box.setBlendMode(BlendMode.MULTIPLY);
        } else if (anxn.getState() == BoxState.INDETERMINATE) {
            box.setFill(HitColors.INDETERMINATE);
            box.setStroke(Color.TRANSPARENT);
            box.setBlendMode(BlendMode.MULTIPLY);
        } else if (anxn.getState() == BoxState.REJECTED && vm.annotation().getOrigin().equals(BoxOrigin.OCR)) {
            // not redacted: grey dashed outline instead of a fill
            box.setFill(Color.TRANSPARENT);
            box.setStroke(Color.GRAY);
            box.setStrokeWidth(2.0);
            box.getStrokeDashArray().addAll(6.0, 4.0);
        } else if (anxn.getState() == BoxState.REJECTED && anxn.getOrigin().isLaidByCoverPlan()) {
            // not redacted: dashed mask-sheet outline instead of a fill
            box.setFill(Color.TRANSPARENT);
            box.setStroke(MASK_SHEET_STROKE);
            box.setStrokeWidth(2.0);
            box.getStrokeDashArray().addAll(6.0, 4.0);
        } else if (anxn.getState() == BoxState.REJECTED) {
            // not redacted: nothing to show visually
            box.setFill(Color.TRANSPARENT);
        }

        // Runs last so the repeat outline overrides any stroke a branch set.
        markIfItRepeats(box, anxn);
    }

    // outlines a manual box that the mask-sheet draft reports as repeating
    private void markIfItRepeats(Rectangle box, BoxAnnotation anxn) {
        // Applies in every mode, including preview, whenever a draft is set.
        if (maskSheetDraft == null || !anxn.isManual() || !maskSheetDraft.isEveryPage(anxn)) return;
        box.setStroke(MASK_SHEET_STROKE);
        box.setStrokeWidth(2.0);
        // setAll rather than addAll so a rejected box's dashes aren't doubled.
        box.getStrokeDashArray().setAll(6.0, 4.0);
    }

    /**
     * Leaves the handlers, settings and lastMode as they are; only rendered nodes and bookkeeping
     * are dropped.
     */
    public void clear() {
        // stop every running flash so a pending tick can't reach the now-detached rectangles
        new ArrayList<>(activeFlashes.keySet()).forEach(this::stopFlash);
        boxLayer.getChildren().clear();
        renderedBoxes.clear();
        // unhook the state listeners too
        new ArrayList<>(renderedFor.keySet()).forEach(this::forgetViewModel);
        // the label nodes were cleared with the layer above; drop the badge map as well
        numberLabels.clear();
    }

    private void forgetViewModel(BoxAnnotation anxn) {
        AnnotationBox prev = renderedFor.remove(anxn);
        ChangeListener<BoxState> listener = styleListeners.remove(anxn);
        // Removing the listener lets the old view model be collected without keeping the rectangle
        // alive.
        if (prev != null && listener != null) prev.stateProperty().removeListener(listener);
    }

    // briefly paints a rectangle pink, then restores its resting style; replaces any running flash on it
    private void applyFlash(Rectangle rect, AnnotationBox vm, AppMode mode) {
        // Stops any earlier flash so its completion doesn't restyle mid-way through this one.
        stopFlash(rect);
        rect.getStrokeDashArray().clear();
        rect.setFill(RectangleFlash.PINK);
        rect.setBlendMode(BlendMode.MULTIPLY);

        // restore with the mode the flash was started in
        Timeline timeline = RectangleFlash.play(rect, () -> {
            // Removal comes first so isFlashing is false when updateStyle runs.
            activeFlashes.remove(rect);
            updateStyle(rect, vm, mode);
        });
        activeFlashes.put(rect, timeline);
    }

    // flashes the rendered rectangles for the given view models. A target with no rectangle is silently skipped.
    public void flashBoxesByViewModels( Collection<AnnotationBox> vms) {
        if (vms == null || vms.isEmpty()) return;
        for (AnnotationBox vm : vms) {
            Rectangle rect = renderedBoxes.get(vm.annotation());
            if (rect != null) {
                // Uses the current mode; the flash restores with that mode even if the mode
                // changes before it ends.
                applyFlash(rect, vm, lastMode);
            }
        }
    }
}
