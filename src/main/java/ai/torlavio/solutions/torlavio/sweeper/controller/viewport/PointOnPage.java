package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.service.box.RotationStrategy;

import javafx.geometry.Point2D;

/**
 * A point on one of the document's pages, in the page's own coordinates.
 *
 * @param page zero-based page the point lies on
 * @param x    horizontal position on the page
 * @param y    vertical position on the page
 */
public record PointOnPage(int page, double x, double y) {

  /**
   * The move from this point to another, turned by the rotation strategy for the given angle
   * into unrotated directions.
   *
   * @param to       destination point
   * @param rotation rotation of the view in degrees
   * @return the offset to apply
   */
  public Point2D sheetMoveTo(final PointOnPage to, final int rotation) {
    // The strategy turns the page-space delta back into the unrotated direction the sheet moves
    // in.
    final RotationStrategy strategy = RotationStrategy.fromDegrees(rotation);
    return strategy.towardUnrotatedDirection(to.x - x, to.y - y);
  }
}
