package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.AimedPlan;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateRegionLayout;

import java.util.Set;

/**
 * What an aim is being drawn to cover and the rectangles it covers: a covering sheet,
 * or the page templates.
 */
public sealed interface AimSubject permits AimSubject.Sheet, AimSubject.Templates {

    AimKind kind();

    /** The rectangles the aim is scored against. */
    CoverPlanRects plan();

    /** The aim the editor opens with; the identity when none was given. */
    MaskSheetFit startingAim();

    /** Whether the pages repeat one pattern. */
    boolean repeatsPagePattern();

    /** The rectangles ticked off on their pages. */
    Set<RectOnPage> unticked();

    /** The list's total, in the kind's own words. */
    String listTotal();

    /** The plan aimed by {@code fit}, with this subject's pattern and unticked rectangles. */
    default AimedPlan aimedAt(MaskSheetFit fit) {
        // Each call builds a new AimedPlan from the subject's current values.
        return new AimedPlan(plan(), fit, repeatsPagePattern(), unticked());
    }

    record Sheet(MaskSheet sheet, MaskSheetFit startingAim, boolean repeatsPagePattern,
                 Set<RectOnPage> unticked) implements AimSubject {
        public Sheet {
            // A null starting aim becomes the cutting identity, so startingAim() never returns
            // null.
            startingAim = startingAim == null ? MaskSheetFit.cuttingIdentity() : startingAim;
            // Set.copyOf makes the set immutable and rejects a null set or null elements.
            unticked = Set.copyOf(unticked);
        }

        public Sheet(MaskSheet sheet, MaskSheetFit startingAim, boolean repeatsPagePattern) {
            // Without unticked rectangles, an empty set is used.
            this(sheet, startingAim, repeatsPagePattern, Set.of());
        }

        @Override
        public AimKind kind() {
            return AimKind.SHEET;
        }

        @Override
        public CoverPlanRects plan() {
            return sheet;
        }

        @Override
        public String listTotal() {
            return kind().listTotal(sheet.rects().size());
        }
    }

    record Templates(TemplateRegionLayout regions, MaskSheetFit startingAim,
                     Set<RectOnPage> unticked) implements AimSubject {
        public Templates {
            startingAim = startingAim == null ? MaskSheetFit.cuttingIdentity() : startingAim;
            unticked = Set.copyOf(unticked);
        }

        @Override
        public AimKind kind() {
            return AimKind.TEMPLATES;
        }

        @Override
        public CoverPlanRects plan() {
            return regions;
        }

        @Override
        public boolean repeatsPagePattern() {
            // Templates never repeat one page pattern, whatever the layout holds.
            return false;
        }

        @Override
        public String listTotal() {
            // Templates count fields, not rectangles, for the list's total.
            return kind().listTotal(regions.fieldCount());
        }
    }
}
