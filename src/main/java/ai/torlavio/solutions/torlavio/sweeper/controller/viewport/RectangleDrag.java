package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;

import java.util.Optional;

import javafx.geometry.Point2D;

/**
 * Turns a stream of pointer presses, drags and releases on a page into at most one rectangle.
 *
 * <p>A rectangle drag starts where the user presses, follows the pointer, and is clamped to the
 * page: a drag that leaves the page stops at its edge.
 */
final class RectangleDrag {

  /** The page the drag is clamped to, in the same space as the points given to it. */
  private ScreenRect page = new ScreenRect(0, 0, 0, 0);
  /** Whether a drag is in progress. */
  private boolean active;
  /** Whether the pointer has moved since the drag started. */
  private boolean moved;
  /** The position the drag started at, expressed as fractions of the page size. */
  private double shareX;
  /** The position the drag started at, expressed as fractions of the page size. */
  private double shareY;

  /**
   * Sets the page the drag is clamped to.
   *
   * @param width  page width
   * @param height page height
   */
  void setPageSize(final double width, final double height) {
    // A press taken before this call sees a zero-size page, so its start point is stored as 0, 0.
    page = new ScreenRect(0, 0, width, height);
  }

  /**
   * Starts a drag.
   *
   * @param x pointer x on the page
   * @param y pointer y on the page
   */
  void press(final double x, final double y) {
    active = true;
    moved = false;
    // The start is kept as a fraction so the rectangle stays anchored at the same spot on the page
    // if the page size changes mid-drag.
    shareX = share(x, page.width());
    shareY = share(y, page.height());
  }

  /**
   * Extends the drag.
   *
   * @param x pointer x on the page
   * @param y pointer y on the page
   * @return the rectangle from the press point to the (clamped) pointer
   */
  ScreenRect dragTo(final double x, final double y) {
    moved = true;
    return rectangle(x, y);
  }

  /**
   * Completes the drag.
   *
   * @param x pointer x on the page
   * @param y pointer y on the page
   * @return the rectangle to add, when the pointer actually moved and the drag was in progress
   */
  Optional<ScreenRect> release(final double x, final double y) {
    // A press and release with no drag in between adds nothing, so a click never makes an empty
    // rectangle.
    final Optional<ScreenRect> rectangle = active && moved
        ? Optional.of(rectangle(x, y)) : Optional.empty();
    // Ends the drag whether or not a rectangle was produced.
    cancel();
    return rectangle;
  }

  /**
   * Whether a drag is in progress.
   *
   * @return {@code true} between a press and the release or cancel that ends it
   */
  boolean active() {
    return active;
  }

  /**
   * Whether the pointer moved since the drag started.
   *
   * @return {@code true} when the pointer moved away from the press point
   */
  boolean moved() {
    return moved;
  }

  /** Abandons the drag without adding a rectangle. */
  void cancel() {
    active = false;
    moved = false;
  }

  /**
   * Builds the rectangle from the press point to a pointer position, clamped to the page.
   *
   * @param x pointer x on the page
   * @param y pointer y on the page
   * @return the rectangle covering the drag
   */
  ScreenRect rectangle(final double x, final double y) {
    // Only the moving end is clamped; the start is clamped already because its fraction was held
    // to [0, 1] on press.
    final Point2D end = page.clampPoint(new Point2D(x, y));
    final double startX = shareX * page.width();
    final double startY = shareY * page.height();
    // Min and absolute difference keep the width and height non-negative whichever way the drag
    // goes.
    return new ScreenRect(Math.min(startX, end.getX()), Math.min(startY, end.getY()),
        Math.abs(end.getX() - startX), Math.abs(end.getY() - startY));
  }

  /**
   * A position on a page axis expressed as a fraction of that axis.
   *
   * @param value pointer position along the axis
   * @param size  length of the axis
   * @return the position as a fraction in {@code [0, 1]}, {@code 0} for an empty axis
   */
  private static double share(final double value, final double size) {
    // A zero or negative size gives 0 instead of dividing by it.
    return size > 0 ? Math.min(Math.max(value / size, 0), 1) : 0;
  }
}
