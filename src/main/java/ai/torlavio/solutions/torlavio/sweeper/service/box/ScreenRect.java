/*
 * Axis-aligned rectangle given by origin and size, with a helper that pins a point inside it.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.box;

import javafx.geometry.Point2D;

public record ScreenRect (double x, double y, double width, double height) {

    public Point2D clampPoint(Point2D point) {
        // Example: x=10, width=20 pulls 5 up to 10 and 40 down to 30.
        final double cx = Math.min(Math.max(point.getX(), x), x + width);
        final double cy = Math.min(Math.max(point.getY(), y), y + height);
        return new Point2D(cx, cy);
    }

}
