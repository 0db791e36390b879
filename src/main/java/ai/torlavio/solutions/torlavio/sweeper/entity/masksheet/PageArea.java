/*
 * Rectangle in page fractions, where 0..1 spans the page width and height. It is used for corner,
 * centre, bounds and edge tests and for conversion to pixel bounds on a canvas.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;

import java.util.List;

public record PageArea(double x, double y, double w, double h) {

  public static PageArea of(MaskRect rect) {
    return new PageArea(rect.x(), rect.y(), rect.w(), rect.h());
  }

  /**
   * Bounding box of the points, starting from the first point; an empty list makes get(0) throw
   * IndexOutOfBoundsException.
   */
  public static PageArea spanning(List<PagePoint> corners) {
    double minX = corners.get(0).x();
    double maxX = minX;
    double minY = corners.get(0).y();
    double maxY = minY;

    for (var c : corners) {
      minX = Math.min(minX, c.x());
      maxX = Math.max(maxX, c.x());
      minY = Math.min(minY, c.y());
      maxY = Math.max(maxY, c.y());
    }

    return new PageArea(minX, minY, maxX - minX, maxY - minY);
  }

  public List<PagePoint> corners() {
    return List.of(
        new PagePoint(x, y),
        new PagePoint(x + w, y),
        new PagePoint(x + w, y + h),
        new PagePoint(x, y + h));
  }

  public PagePoint centre() {
    return new PagePoint(x + w / 2, y + h / 2);
  }

  public PageArea movedBy(double dx, double dy) {
    return new PageArea(x + dx, y + dy, w, h);
  }

  /**
   * Inclusive bounds of 0..1 with no tolerance, unlike the reaches tests.
   */
  public boolean liesOnPage() {
    return x >= 0 && y >= 0 && x + w <= 1 && y + h <= 1;
  }

  /**
   * The edge tests allow 1e-9 of slack, so an area whose floating-point arithmetic ends at
   * 0.9999999999 still counts as reaching the edge.
   */
  public boolean reachesTop() {
    return y <= 1e-9;
  }

  public boolean reachesRight() {
    return x + w >= 1 - 1e-9;
  }

  public boolean reachesBottom() {
    return y + h >= 1 - 1e-9;
  }

  public boolean reachesLeft() {
    return x <= 1e-9;
  }

  /**
   * True when the area reaches past a band of the given width into the page on every side; with a
   * band of 0.05, an area starting at x 0.96 does not overlap.
   */
  public boolean overlapsPage(double edgeBand) {
    return x < 1 - edgeBand && y < 1 - edgeBand && x + w > edgeBand && y + h > edgeBand;
  }

  /**
   * Rounds each fraction times the canvas pixels on its own, so x 0.25 and w 0.5 on 1001 pixels
   * give x 250 and w 501.
   */
  public BoxBounds expandOnto(PageCanvas canvas) {
    return new BoxBounds(
        (int) Math.round(x * canvas.widthPx()),
        (int) Math.round(y * canvas.heightPx()),
        (int) Math.round(w * canvas.widthPx()),
        (int) Math.round(h * canvas.heightPx()));
  }
}
