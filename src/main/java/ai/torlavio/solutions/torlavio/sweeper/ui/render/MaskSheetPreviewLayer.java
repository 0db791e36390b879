package ai.torlavio.solutions.torlavio.sweeper.ui.render;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.AimedPlan;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PlacedRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.service.box.CoordinateMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;
import ai.torlavio.solutions.torlavio.sweeper.service.box.PageViewport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.animation.Timeline;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Paints a mask sheet plan's rectangles onto a page layer, with number badges, a selection
 * highlight and a flash when a single rectangle gets selected. Another plan can be drawn
 * faintly alongside.
 */
public class MaskSheetPreviewLayer {

    private static final String PREVIEW_FILL = "#736efe33";

    private static final String PREVIEW_STROKE = "#736efe";
    private static final String SELECTED_STROKE = "#ec69c9";
    /** Stroke of switched-off rectangles. */
    private static final String HIDDEN_STROKE = "#808080";

    /** Layer opacity while faded. */
    private static final double FADED_OPACITY = 0.35;

    /** Dash pattern of cut-away outlines. */
    private static final List<Double> CUT_AWAY_DOTS = List.of(2d, 3d);

    private static final double NUMBER_BADGE_SIZE = 18d;

    private final Pane layer;
    private final CoordinateMapper coordinates;

    /** Rect id to the rectangle drawn for it: used for hit tests, selection and the flash. */
    private final Map<String, Rectangle> drawn = new LinkedHashMap<>();
    /** Outlines of switched-off rectangles. */
    private final List<Rectangle> hiddenDrawn = new ArrayList<>();
    /** Cut-away outlines, never pickable or selected. */
    private final List<Rectangle> cutAway = new ArrayList<>();
    /** Rect id to its number badge. */
    private final Map<String, Label> numbers = new LinkedHashMap<>();
    /** Rectangles of another plan, never selectable. */
    private final List<Rectangle> otherPlanDrawn = new ArrayList<>();

    private Set<String> selectedRectIds = Set.of();
    private Timeline activeFlash;
    private Rectangle activeFlashTarget;

    public MaskSheetPreviewLayer(Pane layer, CoordinateMapper coordinates) {
        this.layer = layer;
        this.coordinates = coordinates;
    }

    /** Replaces what is shown with this plan's rectangles, or just clears on a null plan or canvas. */
    public void show(AimedPlan aimed, PageCanvas canvas, PageViewport transform) {
        // Clearing first stops a running flash and drops every old shape and badge, so a null plan
        // or canvas leaves an empty layer rather than a stale one.
        clear();
        if (aimed == null || canvas == null) {
            return;
        }
        Map<String, Integer> numbering = aimed.plan().numbering();
        MaskSheetFit.PageLay lay = aimed.layOn(canvas);
        // Dropped rectangles show as numbered cut-away outlines.
        for (MaskSheetFit.Dropped removed : lay.dropped()) {
            // Dropped rectangles go only into cutAway, never into drawn, so they cannot be hit by
            // rectAt or take the selection stroke.
            Rectangle rectangle = draw(removed.wanted(), transform, Look.CUT_AWAY);
            cutAway.add(rectangle);
            addNumber(removed.source().id(), numbering.get(removed.source().id()), rectangle);
        }
        for (PlacedRect shipped : lay.placed()) {
            // A cut rectangle shows twice: the dotted wanted area behind, and the placed bounds on
            // top as the pickable shape.
            if (shipped.cut()) {
                cutAway.add(draw(shipped.wanted(), transform, Look.CUT_AWAY));
            }
            // An unticked rectangle is drawn as a dashed outline without fill.
            Look look = aimed.isUnticked(shipped.source().id(), canvas.page()) ? Look.UNTICKED : Look.PLACED;
            Rectangle rectangle = draw(shipped.bounds(), transform, look);
            // A second placement with the same id replaces the map entry, yet the earlier
            // rectangle stays on the layer and is no longer removed by clear.
            drawn.put(shipped.source().id(), rectangle);
            addNumber(shipped.source().id(), numbering.get(shipped.source().id()), rectangle);
        }
        // Switched-off rectangles, drawn as grey dashed outlines.
        MaskSheetFit.PageLay switchedOff = aimed.switchedOffLayOn(canvas);
        for (PlacedRect shown : switchedOff.placed()) {
            // A cut switched-off rectangle is shown at its wanted size, not its placed bounds.
            hiddenDrawn.add(draw(shown.cut() ? shown.wanted() : shown.bounds(), transform, Look.SWITCHED_OFF));
        }
        for (MaskSheetFit.Dropped hidden : switchedOff.dropped()) {
            hiddenDrawn.add(draw(hidden.wanted(), transform, Look.SWITCHED_OFF));
        }
        // Restyles the fresh rectangles for the selection kept from before, since draw gives every
        // one the plain stroke.
        applySelection();
    }

    /**
     * Draws another plan's rectangles faintly, replacing the ones drawn before. Draws nothing
     * when the plan or the canvas is null.
     */
    public void showOtherPlan(AimedPlan other, PageCanvas canvas, PageViewport transform) {
        clearOtherPlan();
        if (other == null || canvas == null) {
            return;
        }
        MaskSheetFit.PageLay lay = other.layOn(canvas);
        for (PlacedRect shown : lay.placed()) {
            if (shown.cut()) {
                otherPlanDrawn.add(draw(shown.wanted(), transform, Look.OTHER_PLAN_CUT_AWAY));
            }
            Look look = other.isUnticked(shown.source().id(), canvas.page())
                    ? Look.OTHER_PLAN_UNTICKED
                    : Look.OTHER_PLAN;
            otherPlanDrawn.add(draw(shown.bounds(), transform, look));
        }
        for (MaskSheetFit.Dropped gone : lay.dropped()) {
            otherPlanDrawn.add(draw(gone.wanted(), transform, Look.OTHER_PLAN_CUT_AWAY));
        }
    }

    private void clearOtherPlan() {
        // These shapes live apart from this plan's lists, so clear leaves them and only this or
        // takeDown removes them.
        layer.getChildren().removeAll(otherPlanDrawn);
        otherPlanDrawn.clear();
    }

    private void addNumber(String rectId, Integer number, Rectangle rectangle) {
        // Rectangles missing from the plan's numbering get no badge.
        if (number == null) {
            return;
        }
        Label badge = new Label(String.valueOf(number));
        badge.getStyleClass().add("mask-sheet-rect-number");
        badge.setMinSize(NUMBER_BADGE_SIZE, NUMBER_BADGE_SIZE);
        badge.setPrefSize(NUMBER_BADGE_SIZE, NUMBER_BADGE_SIZE);
        badge.setAlignment(Pos.CENTER);
        badge.setMouseTransparent(true);
        // Centered on the rectangle's top left corner.
        badge.setLayoutX(rectangle.getX() - NUMBER_BADGE_SIZE / 2);
        badge.setLayoutY(rectangle.getY() - NUMBER_BADGE_SIZE / 2);
        numbers.put(rectId, badge);
        layer.getChildren().add(badge);
    }

    /**
     * The id of the drawn rectangle containing a point given in the layer's own coordinates,
     * if any.
     */
    public Optional<String> rectAt(double x, double y) {
        // Walks in insertion order, so where rectangles overlap the first one drawn wins.
        for (Map.Entry<String, Rectangle> entry : drawn.entrySet()) {
            // Bounds in parent include the stroke, so a point on the outer half of the border
            // still hits.
            if (entry.getValue().getBoundsInParent().contains(x, y)) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * Selects these ids. When the selection changed, is exactly one drawn rectangle and
     * {@code flash} is set, that rectangle flashes.
     */
    public void select(Set<String> rectIds, boolean flash) {
        // The copy keeps later changes to the caller's set from leaking in; Set.copyOf throws on a
        // null element.
        Set<String> next = rectIds == null ? Set.of() : Set.copyOf(rectIds);
        boolean changed = !next.equals(selectedRectIds);
        selectedRectIds = next;
        // Styles are reapplied even when nothing changed, so a repeat call also restores the
        // strokes.
        applySelection();
        if (!changed) {
            return;
        }
        stopActiveFlash();
        // An id with no drawn rectangle gives a null target and so no flash.
        Rectangle target = flash && selectedRectIds.size() == 1
                ? drawn.get(selectedRectIds.iterator().next())
                : null;
        if (target != null) {
            activeFlashTarget = target;
            activeFlash = RectangleFlash.play(target, () -> {
                // Only runs when the flash ends by itself; stopActiveFlash stops the timeline
                // first, which skips this callback.
                activeFlash = null;
                activeFlashTarget = null;
                applySelection();
            });
        }
    }

    /** Removes this plan's shapes and badges; the other plan and the fade stay. */
    public void clear() {
        stopActiveFlash();
        // The copies are handed over because the maps' value views would be cleared right after.
        layer.getChildren().removeAll(new ArrayList<>(drawn.values()));
        layer.getChildren().removeAll(new ArrayList<>(numbers.values()));
        layer.getChildren().removeAll(hiddenDrawn);
        layer.getChildren().removeAll(cutAway);
        drawn.clear();
        numbers.clear();
        hiddenDrawn.clear();
        cutAway.clear();
    }

    /** Fades the whole layer. */
    public void setFaded(boolean faded) {
        layer.setOpacity(faded ? FADED_OPACITY : 1.0);
    }

    /** Removes everything and resets the fade. */
    public void takeDown() {
        clear();
        clearOtherPlan();
        setFaded(false);
    }

    /** Stops a running flash and restores its target's look. */
    private void stopActiveFlash() {
        if (activeFlash == null) {
            return;
        }
        activeFlash.stop();
        activeFlash = null;
        // Undoes the glow and half-way opacity that the stopped timeline leaves behind.
        activeFlashTarget.setEffect(null);
        activeFlashTarget.setOpacity(1d);
        activeFlashTarget = null;
    }

    /** Selected rectangles get a thicker pink stroke. */
    private void applySelection() {
        drawn.forEach((rectId, rectangle) -> {
            boolean selected = selectedRectIds.contains(rectId);
            // The selection look applies only to rectangles in drawn; cut-away, switched-off and
            // other-plan shapes keep their look.
            rectangle.setStroke(Color.web(selected ? SELECTED_STROKE : PREVIEW_STROKE));
            rectangle.setStrokeWidth(selected ? 3d : 2d);
        });
    }

    /** Maps the bounds to the screen and adds a rectangle with this look to the layer. */
    private Rectangle draw(BoxBounds bounds, PageViewport transform, Look look) {
        ScreenRect screen = coordinates.toScreenBox(
                new Point2D(bounds.x(), bounds.y()), new Point2D(bounds.width(), bounds.height()), transform);
        Rectangle rectangle = new Rectangle(screen.x(), screen.y(), screen.width(), screen.height());
        rectangle.setFill(look.fill);
        rectangle.setStroke(look.stroke);
        rectangle.setStrokeWidth(2d);
        // Dashes are appended, so each rectangle must be new; reusing one would stack the
        // patterns.
        rectangle.getStrokeDashArray().addAll(look.dashes);
        // Hits are found by rectAt on bounds, so the shapes must not take mouse events themselves.
        rectangle.setMouseTransparent(true);
        layer.getChildren().add(rectangle);
        return rectangle;
    }

    /** Fill, stroke and dashes of each kind of rectangle; an empty dash list is a solid line. */
    private enum Look {
        PLACED(Color.web(PREVIEW_FILL), Color.web(PREVIEW_STROKE), List.of()),
        /** Drawn but left out of the fill: a dashed border without tint. */
        UNTICKED(Color.TRANSPARENT, Color.web(PREVIEW_STROKE), List.of(6d, 4d)),
        /** Another plan's rectangles, at 35% alpha. */
        OTHER_PLAN(Color.web(PREVIEW_FILL).deriveColor(0, 1, 1, 0.35), Color.web(PREVIEW_STROKE).deriveColor(0, 1, 1, 0.35), List.of()),
        /**
         * The 0.35 alpha matches OTHER_PLAN, keeping every shape of the other plan equally faint.
         */
        OTHER_PLAN_CUT_AWAY(Color.TRANSPARENT, Color.web(PREVIEW_STROKE).deriveColor(0, 1, 1, 0.35), CUT_AWAY_DOTS),
        OTHER_PLAN_UNTICKED(Color.TRANSPARENT, Color.web(PREVIEW_STROKE).deriveColor(0, 1, 1, 0.35), List.of(6d, 4d)),
        /** Grey dashed outline without tint. */
        SWITCHED_OFF(Color.TRANSPARENT, Color.web(HIDDEN_STROKE), List.of(6d, 4d)),
        /** Dotted outline without tint. */
        CUT_AWAY(Color.TRANSPARENT, Color.web(PREVIEW_STROKE), CUT_AWAY_DOTS);

        private final Color fill;
        private final Color stroke;
        private final List<Double> dashes;

        Look(Color fill, Color stroke, List<Double> dashes) {
            this.fill = fill;
            this.stroke = stroke;
            this.dashes = dashes;
        }
    }
}
