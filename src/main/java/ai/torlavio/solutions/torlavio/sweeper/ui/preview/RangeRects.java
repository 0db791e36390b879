package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;

/** Coalesces a multi-line {@code TextFlow} range {@code Path} into one rectangle per wrapped line. */
final class RangeRects {

    record Rect(double x, double y, double width, double height) {}

    private RangeRects() {
    }

    /**
     * Each MoveTo opens a new line's box and each following LineTo widens it, so a range over
     * three wrapped lines yields three rectangles; a null path yields an empty list.
     */
    static List<Rect> of(PathElement[] path) {
        var rects = new ArrayList<Rect>();
        if (path == null) {
            return rects;  // no path, no rectangles
        }
        Bounds bounds = null;
        for (var element : path) {
            // MoveTo starts a new sub-path (a new line); LineTo continues the current one
            if (element instanceof MoveTo move) {
                addIfVisible(rects, bounds);  // the previous line is finished
                bounds = new Bounds(move.getX(), move.getY());
            } else if (element instanceof LineTo line && bounds != null) {
                bounds.include(line.getX(), line.getY());  // a LineTo before any MoveTo has no line to extend, so it is ignored
            }
        }
        addIfVisible(rects, bounds);  // the last line
        return rects;
    }

    /**
     * A box with zero width or height, such as a bare MoveTo or a run of points along one line,
     * adds no rectangle.
     */
    private static void addIfVisible(List<Rect> rects, Bounds bounds) {
        if (bounds != null && bounds.maxX > bounds.minX && bounds.maxY > bounds.minY) {
            rects.add(new Rect(bounds.minX, bounds.minY, bounds.maxX - bounds.minX, bounds.maxY - bounds.minY));
        }
    }

    /**
     * A growing bounding box; the first point seeds both corners, so a lone point has zero size.
     */
    private static final class Bounds {
        private double minX, minY, maxX, maxY;

        private Bounds(double x, double y) {
            maxX = minX = x;
            maxY = minY = y;
        }

        private void include(double x, double y) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
    }
}
