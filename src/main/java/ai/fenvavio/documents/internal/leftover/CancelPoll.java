package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.internal.read.ReadStop;

import java.util.function.BooleanSupplier;

/**
 * Checks for cancellation once every {@link #POLL_INTERVAL} steps of whatever loop
 * it rides on; {@link #tick} stops the scan when the supplier asks for it.
 */
final class CancelPoll {

    /**
     * Number of steps between two checks.
     */
    static final int POLL_INTERVAL = 65_536;

    private final BooleanSupplier cancelled;

    private int steps;

    CancelPoll(final BooleanSupplier cancelled) {
        this.cancelled = cancelled;
    }

    void tick() {
        // With an interval of 65,536 the supplier is consulted on the 65,536th tick, then every
        // 65,536 ticks after, so a cancel may lag by up to that many steps.
        if (++this.steps >= POLL_INTERVAL) {
            this.steps = 0;
            // Counter is reset before the check, so a throw here still leaves the next window
            // starting at zero.
            ReadStop.checkCancelled(this.cancelled);
        }
    }

    @Override
    public String toString() {
        return "CancelPoll[" + this.steps + " steps since the last poll]";
    }

}
