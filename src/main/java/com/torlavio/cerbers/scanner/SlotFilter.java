package com.torlavio.cerbers.scanner;

/**
 * Thread-local predicate deciding which slots are slot-bearing for the
 * current thread.
 */
public final class SlotFilter {

    @FunctionalInterface
    public interface SlotBearingPredicate {
        boolean isSlotBearing(int slotId);
    }

    /**
     * Stands for the empty selection installed when setFilter gets null.
     */
    private static final SlotBearingPredicate NO_SLOTS = slotId -> false;

    /**
     * Each thread sees only its own filter; threads that are reused should call clearFilter when
     * done.
     */
    private static final ThreadLocal<SlotBearingPredicate> activeFilter = new ThreadLocal<>();

    private SlotFilter() {
    }

    /**
     * Install the selection for the current thread. Pass null to behave as the
     * empty selection (every slot off).
     */
    public static void setFilter(SlotBearingPredicate filter) {
        activeFilter.set(filter == null ? NO_SLOTS : filter);
    }

    public static void clearFilter() {
        activeFilter.remove();
    }

    /** False when no filter is installed on the current thread. */
    public static boolean isSlotBearing(int slotId) {
        SlotBearingPredicate filter = activeFilter.get();
        // With no filter every slot counts as off, which matches the empty selection set via null.
        return filter != null && filter.isSlotBearing(slotId);
    }
}
