/*
 * Contract for a set of mask rectangles measured on source pages. Implementers supply the rect
 * list, the source page of each rect, page normalisation and per-page geometry. The default
 * methods build on these: numbering and lookup by id, whether a rect shows on a file page after
 * normalisation, whether the rects were measured on pages of one shape, and centre points for the
 * page or for the rects' bounding box.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public interface CoverPlanRects {

  List<MaskRect> rects();

  SourcePage sourcePageOf(MaskRect rect);

  int normalizedPage(int filePage, boolean repeatsPagePattern);

  Optional<MaskRect> geometryOn(String rectId, int filePage);

  default Optional<String> nameOf(String rectId) {
    return Optional.empty();
  }

  default Map<String, Integer> numbering() {
    var numbering = new LinkedHashMap<String, Integer>();

    for (var rect : rects()) {
      // Numbers ids from 1 in first-seen order, and a repeated id keeps its first number, so ids
      // [a, b, a] give a=1 and b=2.
      numbering.putIfAbsent(rect.id(), numbering.size() + 1);
    }

    return Collections.unmodifiableMap(numbering);
  }

  default List<String> rectIds() {
    return List.copyOf(numbering().keySet());
  }

  default Optional<MaskRect> rectById(String rectId) {
    return rects().stream().filter(r -> r.id().equals(rectId)).findFirst();
  }

  default boolean showsRectOn(String rectId, int filePage, boolean repeatsPagePattern) {
    // Normalises the page first, so that under a repeating pattern later file pages map back onto
    // pattern pages.
    int page = normalizedPage(filePage, repeatsPagePattern);
    return rects().stream().anyMatch(r -> r.id().equals(rectId) && r.appliesTo(page));
  }

  default Set<String> landingOn(int filePage, boolean repeatsPagePattern, Collection<String> rectIds) {
    return rectIds.stream()
        .filter(id -> this.showsRectOn(id, filePage, repeatsPagePattern))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  default boolean measuredOnOneShape() {
    return measuredOnOneShape(rects());
  }

  default boolean measuredOnOneShape(Collection<String> rectIds, int filePage) {
    return measuredOnOneShape(rectIds.stream()
        .flatMap(id -> this.geometryOn(id, filePage).stream())
        .toList());
  }

  /**
   * An empty list counts as one shape. Otherwise shapes agree when each rect's turning aspect is
   * within ASPECT_TOLERANCE of the first rect's, relative to the first; for example, 1.414 and
   * 1.43 differ by about 1.1 percent and pass.
   */
  private boolean measuredOnOneShape(List<MaskRect> measured) {
    if (measured.isEmpty()) {
      return true;
    }

    double turningAspect = sourcePageOf(measured.get(0)).turningAspect();

    return measured.stream()
        .allMatch(r -> Math.abs(sourcePageOf(r).turningAspect() - turningAspect) / turningAspect <= MaskSheet.ASPECT_TOLERANCE);
  }

  default Optional<SourcePage> paperPage() {
    return rects().stream().findFirst().map(this::sourcePageOf);
  }

  /**
   * Prefers the source page of the first rect whose shape fits the canvas exactly, then falls back
   * to the first rect's page. With no rects it uses the page middle (0.5, 0.5).
   */
  default PagePoint centreOfPage(PageCanvas canvas) {
    return rects().stream()
        .map(this::sourcePageOf)
        .filter(source -> PageShapeFit.onto(source, canvas).isExact())
        .findFirst()
        .or(this::paperPage)
        .map(paper -> PageShapeFit.onto(paper, canvas).pageCentre())
        .orElse(new PagePoint(0.5, 0.5));
  }

  default PagePoint centre() {
    var rects = rects();
    if (rects.isEmpty()) {
      return new PagePoint(0.5, 0.5);
    }

    // Starting min at 1 and max at 0 works because MaskRect clamps x and y into 0..1. The result
    // is the centre of the bounding box, so rects spanning x 0.1..0.3 and 0.5..0.9 give a centre x
    // of 0.5.
    double minX = 1;
    double maxX = 0;
    double minY = 1;
    double maxY = 0;
    for (var r : rects) {
      minX = Math.min(minX, r.x());
      maxX = Math.max(maxX, r.x() + r.w());
      minY = Math.min(minY, r.y());
      maxY = Math.max(maxY, r.y() + r.h());
    }

    return new PagePoint((minX + maxX) / 2, (minY + maxY) / 2);
  }
}
