package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

/**
 * The fixed zoom steps and the operations the viewer performs on them.
 *
 * <p>A zoom is a scale, {@code 1.0} being 100%.
 */
final class ZoomLevels {

  /** Zoom steps offered, smallest first. */
  private static final double[] LEVELS = {0.25, 0.3333333333333333, 0.5, 0.6666666666666666,
      0.75, 0.8, 0.9, 1.0, 1.1, 1.25, 1.5, 1.75, 2.0, 2.5, 3.0, 4.0, 5.0};

  /** Smallest zoom offered. */
  static final double MIN = LEVELS[0];

  /** Largest zoom offered. */
  static final double MAX = LEVELS[LEVELS.length - 1];

  /** Space left on each side of a fitted page, in logical pixels. */
  static final double FIT_MARGIN = 40;

  private ZoomLevels() {
  }

  /**
   * Rounds a zoom to a whole percentage.
   *
   * @param zoom zoom as a scale
   * @return the zoom as a whole percentage
   */
  static int percent(final double zoom) {
    // Comparing as percentages keeps a zoom like 0.333333 from missing the step it equals: 0.3333
    // and 0.3333333333333333 both give 33.
    return (int) Math.round(zoom * 100);
  }

  /**
   * The next step up, compared as whole percentages.
   *
   * @param zoom current zoom
   * @return the smallest step above it, or the zoom unchanged when no step is above it
   */
  static double nextAbove(final double zoom) {
    final int percent = percent(zoom);
    // LEVELS must stay sorted ascending for the first higher step to be the nearest.
    for (double level : LEVELS) {
      if (percent(level) > percent) {
        return level;
      }
    }
    return zoom;
  }

  /**
   * The next step down, compared as whole percentages.
   *
   * @param zoom current zoom
   * @return the largest step below it, or the zoom unchanged when no step is below it
   */
  static double nextBelow(final double zoom) {
    final int percent = percent(zoom);
    for (int i = LEVELS.length - 1; i >= 0; i--) {
      if (percent(LEVELS[i]) < percent) {
        return LEVELS[i];
      }
    }
    return zoom;
  }

  /**
   * Zoom that fits a page's shown width into a viewport width, less {@link #FIT_MARGIN} on each
   * side.
   *
   * @param page          the page being fitted
   * @param quarterTurned whether the page is quarter-turned
   * @param viewportWidth the viewport width in logical pixels
   * @return zoom in [{@link #MIN}, {@link #MAX}] that fits the page
   */
  static double fitting(final DocumentLayout.PageSize page, final boolean quarterTurned,
      final double viewportWidth) {
    final double shownWidthAtUnitScale = page.shownWidth(quarterTurned, 1.0);
    // With a 1000-pixel viewport and a page 612 wide: (1000 - 80) / 612 is about 1.503. A viewport
    // under 80 wide gives a negative zoom, which the clamp lifts to MIN.
    final double zoom = (viewportWidth - 2 * FIT_MARGIN) / shownWidthAtUnitScale;
    return Math.max(MIN, Math.min(MAX, zoom));
  }
}
