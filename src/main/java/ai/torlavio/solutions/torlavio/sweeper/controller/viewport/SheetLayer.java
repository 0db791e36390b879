package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/**
 * A layer over a page that reports primary-button presses, drags and releases as fractions of
 * the page size.
 *
 * <p>The layer is transparent to the mouse from the start and takes events only while active.
 */
final class SheetLayer extends Pane {

  /** Reports where a drag began on the page. */
  private final Consumer<Point2D> onPressed;
  /** Reports where the pointer is on the page while dragging. */
  private final Consumer<Point2D> onDragged;
  /** Reports where the drag ended on the page. */
  private final Consumer<Point2D> onReleased;

  /** Width of the page the layer overlays, used to turn pixels into shares. */
  private double pageWidth;
  /** Height of the page the layer overlays, used to turn pixels into shares. */
  private double pageHeight;

  /** Whether a drag is in progress. */
  private boolean pressing;

  SheetLayer(final Consumer<Point2D> onPressed, final Consumer<Point2D> onDragged,
      final Consumer<Point2D> onReleased) {
    this.onPressed = onPressed;
    this.onDragged = onDragged;
    this.onReleased = onReleased;
    setOnMousePressed(this::startPress);
    setOnMouseDragged(this::continuePress);
    setOnMouseReleased(this::finishPress);
    // Starts transparent so the page beneath gets the mouse until the layer is switched on.
    setActive(false);
  }

  /**
   * Tells the layer how large the page is.
   *
   * <p>Drag positions are handed on as fractions of the page.
   *
   * @param width  page width in pixels
   * @param height page height in pixels
   */
  void setPageSize(final double width, final double height) {
    pageWidth = width;
    pageHeight = height;
  }

  /**
   * Opens or closes the layer to the pointer; closing it abandons any drag.
   *
   * @param active whether the layer takes mouse events
   */
  void setActive(final boolean active) {
    setMouseTransparent(!active);
    if (!active) {
      cancel();
    }
  }

  /** Whether a drag is in progress. */
  boolean pressing() {
    return pressing;
  }

  /** Abandons a drag without ending it. */
  void cancel() {
    pressing = false;
  }

  private void startPress(final MouseEvent event) {
    // Only the primary button starts a drag; other buttons leave the state unchanged.
    if (event.getButton() != MouseButton.PRIMARY) {
      return;
    }
    pressing = true;
    onPressed.accept(shareOf(event));
  }

  private void continuePress(final MouseEvent event) {
    // Every drag is consumed, even one not in progress, so it never reaches the nodes below while
    // the layer is active.
    event.consume();
    if (pressing) {
      onDragged.accept(shareOf(event));
    }
  }

  private void finishPress(final MouseEvent event) {
    // A release without a matching primary press, or after a cancel, reports nothing.
    if (event.getButton() != MouseButton.PRIMARY || !pressing) {
      return;
    }
    pressing = false;
    onReleased.accept(shareOf(event));
  }

  private Point2D shareOf(final MouseEvent event) {
    return new Point2D(share(event.getX(), pageWidth), share(event.getY(), pageHeight));
  }

  private static double share(final double value, final double size) {
    // Unlike the drag's own share, this is not clamped, so a pointer outside the page gives a
    // fraction below 0 or above 1; a zero-size page gives 0.
    return size > 0 ? value / size : 0;
  }
}
