/*
 * Converts between screen and PDF coordinates for one page viewport. Screen points lose the offset
 * and are divided by the scale; boxes then go through the RotationStrategy chosen from the
 * viewport's rotation.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.box;

import javafx.geometry.Point2D;

public class CoordinateMapper {

    public Point2D toPdfPoint(Point2D screenPoint, PageViewport viewport) {
        // Rejecting zero or negative scale before dividing avoids infinite or mirrored points.
        if(viewport.scale() <= 0) throw new IllegalArgumentException("Scale must be positive");
        // Example: offsetX 10, scale 2, screen x 50 gives (50 - 10) / 2 = 20.
        final double pdfX = (screenPoint.getX() - viewport.offsetX()) / viewport.scale();
        final double pdfY = (screenPoint.getY() - viewport.offsetY()) / viewport.scale();
        return new Point2D(pdfX, pdfY);
    }

    public ScreenRect toPdfBox(Point2D screenStart, Point2D screenEnd, PageViewport viewport) {
        // Taking the min corner and absolute size lets a drag go in any direction; start (100,80)
        // and end (40,20) give corner (40,20) and size 60x60.
        final double sx = Math.min(screenStart.getX(), screenEnd.getX());
        final double sy = Math.min(screenStart.getY(), screenEnd.getY());
        final double sw = Math.abs(screenEnd.getX() - screenStart.getX());
        final double sh = Math.abs(screenEnd.getY() - screenStart.getY());
        final Point2D topLeft = toPdfPoint(new Point2D(sx, sy), viewport);
        final Point2D bottomRight = toPdfPoint(new Point2D(sx + sw, sy + sh), viewport);
        // Size is the difference of the two mapped corners, so it is already in PDF units. The
        // result is an unrotated PDF box even though it is typed ScreenRect.
        return toUnrotatedBox(topLeft, new Point2D(bottomRight.getX() - topLeft.getX(), bottomRight.getY() - topLeft.getY()), viewport);
    }

    public ScreenRect toScreenBox(Point2D pdfPos, Point2D pdfSize, PageViewport viewport) {
        return RotationStrategy.fromDegrees(viewport.rotationDegrees()).toScreen(pdfPos, pdfSize, viewport);
    }

    public ScreenRect toUnrotatedBox(Point2D pdfPos, Point2D pdfSize, PageViewport viewport) {
        return RotationStrategy.fromDegrees(viewport.rotationDegrees()).toUnrotatedPdfBox(pdfPos, pdfSize, viewport);
    }

}
