package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import java.util.Set;

/** What the Fit controls may do, given what is picked or pointed at. */
record FitControls(boolean picked, boolean sharedAim, AimKind kind, String mixedShapes,
                   boolean anythingToAct,
                   /**
                    * A thing for turn or scale to target at all: a picked rectangle, or
                    * any rectangle the aim reaches.
                    */
                   boolean anythingToTurnOrScale) {

    private static final String TEMPLATES_DO_NOT_TURN =
            "Prostokątów szablonów się nie obraca.";

    private static final String SHEET_OF_MIXED_SHAPES =
            "Tej nakładki nie da się obrócić: jej prostokąty narysowano na stronach różnych kształtów.";

    /** The same reason, for the page the aim points at. */
    private static final String PAGE_OF_MIXED_SHAPES =
            "Na tej stronie nakładki nie da się obrócić: jej prostokąty narysowano na stronach różnych kształtów.";

    private static final String TURNS_RIGHT =
            "Obraca nakładkę o 90° w prawo. W lewo: trzy kliknięcia.";

    private static final String PAGE_TURNS_WHOLE =
            "Obraca się nakładka na całej stronie. Odznacz prostokąty, aby ją obrócić.";

    private static final String SHEET_TURNS_WHOLE =
            "Obraca się cała nakładka. Odznacz prostokąty, aby ją obrócić.";

    private static final String SHEET_SCALES_WHOLE =
            "Skaluje się cała nakładka. Odznacz prostokąty, aby ją przeskalować. "
                    + "Rozmiar pojedynczych prostokątów zmienisz na konkretnym pliku — przez „Dopasuj” w przeglądzie.";

    /**
     * Page aim: both flags depend only on rectangles here. Sheet aim: anything picked counts.
     * Otherwise move needs the plan to move as a group, while turn and scale need only any
     * rectangle in the plan.
     */
    static FitControls of(AimReach reach, AimKind kind, boolean sharedAim) {
        boolean hasPicked = !reach.picked().isEmpty();
        boolean hasHere = !reach.here().isEmpty();
        // When anything is picked, a drag acts on the picked group alone.
        boolean canAct = reach.thisPage()
                ? hasHere
                : hasPicked || reach.fit().movesAsAGroup(reach.plan());
        // With no rectangle anywhere, turn and scale would do nothing, so they are not offered.
        boolean canTurnOrScale = reach.thisPage()
                ? hasHere
                : hasPicked || !reach.plan().rects().isEmpty();
        return new FitControls(hasPicked, sharedAim, kind,
                mixedShapes(reach), canAct, canTurnOrScale);
    }

    /**
     * Null means the rectangles were all measured on one page shape. Otherwise this is the reason
     * turn is refused, page-wide or sheet-wide to match the aim.
     */
    private static String mixedShapes(AimReach reach) {
        if (reach.thisPage()) {
            // Only the rectangles landing on this page are checked, so other pages' shapes do not
            // block a turn here.
            var measurable = reach.plan().landingOn(
                    reach.page(), reach.repeatsPagePattern(), reach.plan().rectIds());
            return reach.plan().measuredOnOneShape(measurable, reach.page())
                    ? null : PAGE_OF_MIXED_SHAPES;
        }
        return reach.plan().measuredOnOneShape() ? null : SHEET_OF_MIXED_SHAPES;
    }

    /** One fit control's state: enabled, and — disabled — the reason. */
    record Control(boolean enabled, String tooltip) {
        static final Control ON = new Control(true, null);
        static final Control SILENTLY_OFF = new Control(false, null);

        static Control off(String why) {
            return new Control(false, why);
        }
    }

    /** Move: offered whenever a drag would have something to move at all. */
    Control move() {
        // Nothing to act on: off, with no reason to show.
        return anythingToAct ? Control.ON : Control.SILENTLY_OFF;
    }

    /** Turn: a quarter turn to the right per click. */
    Control turn() {
        // The checks run in order and the first refusal wins: template kind, then mixed shapes,
        // then picked rectangles. A template therefore always shows its own reason, even on mixed
        // shapes.
        if (!kind.isTurnable()) {
            return Control.off(TEMPLATES_DO_NOT_TURN);
        }
        if (mixedShapes != null) {
            return Control.off(mixedShapes);
        }
        // Turn always acts on the whole overlay, so any pick refuses it, with a reason naming the
        // sheet or the page to match the aim.
        if (picked) {
            return Control.off(sharedAim
                    ? SHEET_TURNS_WHOLE
                    : PAGE_TURNS_WHOLE);
        }
        // Enabled turn still carries a tooltip, unlike Control.ON.
        return anythingToTurnOrScale
                ? new Control(true,
                TURNS_RIGHT)
                : Control.SILENTLY_OFF;
    }

    /** Scale: off while rectangles are picked in a shared aim. */
    Control scale() {
        // Unlike turn, scale is refused only for a pick in a shared aim; a pick on a single page
        // does not block it.
        if (!anythingToTurnOrScale) {
            return Control.SILENTLY_OFF;
        }
        return picked && sharedAim
                ? Control.off(SHEET_SCALES_WHOLE)
                : Control.ON;
    }
}
