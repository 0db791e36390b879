package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Individually nudged off the group motion: the group motion's placement plus a small offset.
 *
 * @param dx horizontal nudge off the group motion's placement
 * @param dy vertical nudge off the group motion's placement
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NudgedFromGroup(double dx, double dy) implements RectPlacement {

    /**
     * Non-finite deltas become zero.
     */
    public NudgedFromGroup {
        // NaN or infinite nudges become zero, so one bad input cannot spread NaN into every placed
        // corner.
        dx = Double.isFinite(dx) ? dx : 0d;
        dy = Double.isFinite(dy) ? dy : 0d;
    }
}
