/*
 * Paints highlight marks as rounded rectangles behind a text node. paint takes the wanted marks
 * and a function giving the text's shape for a character range, then compares them with what is
 * already painted. Ranges no longer wanted lose their rectangles, new ranges get new ones, and
 * ranges whose state changed only get a new fill. Because rectangles are keyed by range alone, the
 * owner calls clear when the text changes, or a range would keep rectangles shaped for the old
 * text.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.ui.render.HitColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javafx.scene.layout.Pane;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;

final class MarkLayer extends Pane {

    private static final double CORNER_RADIUS = 3;

    // The character range of a mark.
    private record Range(int start, int end) {
    }

    // The rectangles painted for a range, with the state they were filled for, so that a state change
    // only refills them.
    private record Painted(BoxState state, List<Rectangle> rects) {
    }

    /**
     * Rectangles currently on the layer, keyed by character range.
     */
    private final Map<Range, Painted> painted = new HashMap<>();

    MarkLayer() {
        // Unmanaged: the owner relocates it by hand and its size does not enter the owner's layout.
        setManaged(false);
    }

    void paint(List<HighlightSegments.Segment> marks, BiFunction<Integer, Integer, PathElement[]> rangeShape) {
        Map<Range, HighlightSegments.Segment> wanted = new HashMap<>();
        for (HighlightSegments.Segment segment : marks) {
            // Two marks with the same range collapse into one, and the later mark's state wins.
            wanted.put(new Range(segment.start(), segment.end()), segment);
        }

        // Ranges no longer marked lose their rectangles; ranges still marked keep theirs.
        Set<Rectangle> removed = new HashSet<>();
        painted.entrySet().removeIf(entry -> {
            boolean stays = wanted.containsKey(entry.getKey());
            if (!stays) {
                removed.addAll(entry.getValue().rects());
            }
            return !stays;
        });
        // The collected rectangles leave the children in a single call.
        getChildren().removeAll(removed);

        List<Rectangle> added = new ArrayList<>();
        for (Map.Entry<Range, HighlightSegments.Segment> entry : wanted.entrySet()) {
            BoxState state = entry.getValue().state();
            Painted previous = painted.get(entry.getKey());
            if (previous == null) {
                List<Rectangle> rects = rectangles(
                        rangeShape.apply(entry.getKey().start(), entry.getKey().end()), state);
                painted.put(entry.getKey(), new Painted(state, rects));
                added.addAll(rects);
            } else if (previous.state() != state) {
                // Same range, new state: the existing rectangles are refilled rather than rebuilt.
                previous.rects().forEach(r -> r.setFill(HitColors.of(state)));
                painted.put(entry.getKey(), new Painted(state, previous.rects()));
            }
        }
        getChildren().addAll(added);
    }

    void clear() {
        painted.clear();
        getChildren().clear();
    }

    private static List<Rectangle> rectangles(PathElement[] shape, BoxState state) {
        List<Rectangle> result = new ArrayList<>();
        for (RangeRects.Rect rect : RangeRects.of(shape)) {
            Rectangle r = new Rectangle(rect.x(), rect.y(), rect.width(), rect.height());
            // Arc width and height are diameters, so the radius is doubled.
            r.setArcWidth(CORNER_RADIUS * 2);
            r.setArcHeight(CORNER_RADIUS * 2);
            r.setFill(HitColors.of(state));
            result.add(r);
        }
        return result;
    }
}
