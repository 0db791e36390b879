/*
 * Holds one mask rectangle in page fractions, together with its page scope, its empty-spot
 * behaviour, a declared type name and the pixel size of the page it was measured on. Geometry
 * changes return new records through withGeometry, and PageArea does the corner, centre and pixel
 * maths.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MaskRect(
    String id,
    RectScope scope,
    EmptyBehaviour whenEmpty,
    String piType,
    double x,
    double y,
    double w,
    double h,
  int sourceWidthPx,
  int sourceHeightPx) {

  public MaskRect {
    // A null type becomes empty and whitespace is trimmed, so declaredType can test for emptiness
    // without a null check.
    piType = piType == null ? "" : piType.trim();

    // Each value is clamped into 0..1 on its own, so x + w can still exceed 1; pressedOntoPage
    // handles that case.
    x = clampToPage(x);
    y = clampToPage(y);
    w = clampToPage(w);
    h = clampToPage(h);
  }

  public SourcePage sourcePage() {
    return SourcePage.ofPixels(sourceWidthPx, sourceHeightPx);
  }

  MaskRect withGeometry(double newX, double newY, double newW, double newH) {
    return new MaskRect(
        id,
        scope,
        whenEmpty,
        piType,
        newX,
        newY,
        newW,
        newH,
        sourceWidthPx,
        sourceHeightPx);
  }

  public Optional<PiType> declaredType() {
    try {
      return piType.isEmpty()
          ? Optional.empty()
          : Optional.of(PiType.valueOf(piType));
    } catch (IllegalArgumentException outdated) {
      return Optional.empty();
    }
  }

  public MaskRect pressedOntoPage() {
    // Shifts the rect back inside the page while keeping its size, so x 0.9 with w 0.2 moves to x
    // 0.8. Returns this when nothing moves.
    double fittedX = Math.min(x, 1 - w);
    double fittedY = Math.min(y, 1 - h);

    return fittedX == x && fittedY == y ? this : withGeometry(fittedX, fittedY, w, h);
  }

  public List<PagePoint> corners() {
    return PageArea.of(this).corners();
  }

  public PagePoint centre() {
    return PageArea.of(this).centre();
  }

  public boolean appliesTo(int page) {
    if (scope instanceof OnEveryPage) {
      return true;
    }

    // Only OnEveryPage and a matching OnPage apply; any other scope, including null, applies to no
    // page.
    return scope instanceof OnPage onPage && onPage.page() == page;
  }

  /**
   * Replaces the geometry with the bounding box of the given points and keeps every other field;
   * the new values pass through the clamping constructor.
   */
  public MaskRect spanning(List<PagePoint> corners) {
    var area = PageArea.spanning(corners);
    return withGeometry(area.x(), area.y(), area.w(), area.h());
  }

  public BoxBounds expandOnto(PageCanvas canvas) {
    return PageArea.of(this).expandOnto(canvas);
  }

  private static double clampToPage(double value) {
    return Math.max(0, Math.min(1, value));
  }
}
