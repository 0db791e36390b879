package ai.torlavio.solutions.torlavio.sweeper.controller.interaction;

/**
 * Turning wheel deltas into whole notches.
 *
 * <p>Fractions of a notch are accumulated until a whole one is reached;
 * a change of direction drops what was pending the other way.
 */
final class WheelNotches {

    /** The fraction of a notch accumulated so far. */
    private double pending;

    /**
     * The direction of the whole notch reached with this delta, if any.
     *
     * @param deltaY the scroll delta
     * @param multiplier the delta of one notch; when not positive, any delta counts as a notch
     * @return the sign of the whole notches reached, 0 if none yet
     */
    int step(double deltaY, double multiplier) {
        // A zero delta leaves pending unchanged, so it does not break an accumulation in progress.
        if (deltaY == 0d) return 0;
        double notches = multiplier > 0d ? deltaY / multiplier : Math.signum(deltaY);
        // Example: pending 0.6 up, then a delta of -0.3 notch resets pending to 0 and leaves -0.3.
        if (pending * notches < 0d) pending = 0d;  // a reversal drops what was pending the other way
        pending += notches;
        // Example: pending 1.7 gives whole 1 and leaves 0.7; pending -1.7 gives -1 and leaves
        // -0.7.
        int whole = (int) pending;  // truncates toward zero, not floor
        pending -= whole;
        // Only the sign is returned, so a delta of several notches at once still fires one action.
        return Integer.signum(whole);
    }
}
