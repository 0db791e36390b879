package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.GroupTransform;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.PolishCount;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Where an aim reaches on one page, and what the toolbar says it works on.
 */
record AimReach(CoverPlanRects plan, MaskSheetFit fit, boolean repeatsPagePattern,
                int page, Set<String> picked, boolean thisPage) {

    AimReach {
        // Copies the pick, keeping its order, so later changes by the caller do not reach the
        // record.
        picked = Collections.unmodifiableSet(new LinkedHashSet<>(picked));
    }

    /** The picked rectangles that land on this page. */
    Set<String> pickedHere() {
        return plan.landingOn(page, repeatsPagePattern, picked);
    }

    /**
     * Which rectangles a move on this page would carry: the picked ones on the page when
     * there are some, otherwise every rectangle landing on the page.
     */
    Set<String> here() {
        if (!picked.isEmpty()) {
            return pickedHere();
        }
        // With nothing picked, every rectangle of the plan that lands on this page is carried.
        return plan.landingOn(page, repeatsPagePattern, plan.rectIds());
    }

    /** What a change would claim: this page's rectangles under a page's aim, else the
     *  picked set. */
    Set<String> reach() {
        // Off a page's aim the whole picked set counts, even rectangles not landing on this page.
        return thisPage ? here() : picked;
    }

    /** The toolbar's "works on" line. */
    String targetReading(AimKind kind) {
        if (!picked.isEmpty()) {
            // The count is reach(), so on a page it counts only picked rectangles landing there.
            return "dzia\u0142a na: " + "zaznaczone \u2014 " + PolishCount.rectangles(reach().size());
        }
        if (thisPage) {
            return "dzia\u0142a na: " + "ca\u0142\u0105 stron\u0119 \u2014 " + PolishCount.rectangles(here().size());
        }
        return kind.getWholeTarget();
    }

    /**
     * The scale to show: the group's off a page, the page's when nothing is picked, and
     * otherwise the picked rectangles' own scale when they all share it, or 1 when they
     * differ.
     */
    double scaleShown() {
        if (!thisPage) {
            return fit.group().scale();
        }
        if (picked.isEmpty()) {
            return fit.pageScaleOn(page, repeatsPagePattern, plan);
        }
        // Only picked rectangles landing on this page are compared.
        List<Double> scales = pickedHere().stream()
            .map(id -> fit.correctionOn(page, id).scale()).toList();
        // An empty list counts as uneven, so 1 is shown when none of the picked rectangles land
        // here.
        boolean even = !scales.isEmpty() && scales.stream()
            .allMatch(s -> GroupTransform.nearly(
                s, scales.get(0)));
        return even ? scales.get(0) : 1.0;
    }
}
