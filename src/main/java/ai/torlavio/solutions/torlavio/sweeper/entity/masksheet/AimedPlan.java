/*
 * Pairs a cover plan with a fit and a repeat flag, and passes all three to the fit to place, lay
 * out or lay out hidden the plan's rectangles on a given page canvas. It also carries an
 * unmodifiable set of rect-and-page pairs, queried by id and captured page.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.List;
import java.util.Set;

public record AimedPlan(
    CoverPlanRects plan,
    MaskSheetFit fit,
    boolean repeatsPagePattern,
    Set<RectOnPage> unticked) {

  public AimedPlan {
    // Copies the set so that later changes by the caller don't reach this record; Set.copyOf
    // rejects a null set and null elements.
    unticked = Set.copyOf(unticked);
  }

  public AimedPlan(CoverPlanRects plan, MaskSheetFit fit, boolean repeatsPagePattern) {
    this(plan, fit, repeatsPagePattern, Set.of());
  }

  public List<PlacedRect> placedOn(PageCanvas canvas) {
    return fit.resolveOn(plan(), canvas, repeatsPagePattern);
  }

  public MaskSheetFit.PageLay layOn(PageCanvas canvas) {
    return fit.layOn(plan(), canvas, repeatsPagePattern);
  }

  public MaskSheetFit.PageLay switchedOffLayOn(PageCanvas canvas) {
    return fit.layHiddenOn(plan(), canvas, repeatsPagePattern);
  }

  public boolean isUnticked(String rectId, int capturedPage) {
    return unticked.contains(new RectOnPage(rectId, capturedPage));
  }
}
