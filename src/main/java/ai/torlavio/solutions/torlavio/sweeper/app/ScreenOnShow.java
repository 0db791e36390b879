package ai.torlavio.solutions.torlavio.sweeper.app;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * The screen shown when an overlay opened, so closing the overlay can tell whether to return to it or
 * to the project list.
 */
record ScreenOnShow(
        /** Whether the project list was shown. */
        boolean projectList,
        /** The project whose screen was shown, if any. */
        String projectId
) {

    /** The project list was shown. */
    static final ScreenOnShow PROJECT_LIST = new ScreenOnShow(true, null);

    /** A screen that belongs to no project was shown. */
    static final ScreenOnShow NO_PROJECT = new ScreenOnShow(false, null);

    /** The screen of the project {@code projectId} was shown. */
    static ScreenOnShow ofProject(String projectId) {
        // Null is refused here; a null projectId is kept only by the two fixed constants.
        return new ScreenOnShow(false, Objects.requireNonNull(projectId, "projectId"));
    }

    /**
     * Whether closing the overlay returns to the project list: always when the list was shown, or when
     * the shown project is the one that ended and it is gone.
     */
    boolean givesWayToList(String endedProjectId, BooleanSupplier projectGone) {
        // Always true for the project list. Otherwise the ended id must match the shown one and
        // the project must be gone; the gone check runs only when the ids match. For NO_PROJECT
        // the id is null, so it never matches, and a null endedProjectId would throw.
        return projectList || (endedProjectId.equals(projectId) && projectGone.getAsBoolean());
    }
}
