package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;

/**
 * How a file re-enters the review queue.
 */
public enum ReviewReturn {

    /**
     * The file returns for review after its scan; the scan summary and the aim are kept.
     */
    SCAN_MISSING(true, false, false, "scan_missing"),

    /**
     * As {@link #SCAN_MISSING}, logged as the return of a file whose scan belongs to an older
     * version.
     */
    OLDER_VERSION_SCAN(true, false, false, "older_version_scan"),

    /**
     * The bytes of the file changed outside, so the file re-enters without its scan summary; the
     * aim is kept.
     */
    CHANGED_OUTSIDE(false, true, false, "changed_outside"),

    /**
     * As {@link #CHANGED_OUTSIDE}, for a task that aims the engine at each file by hand; the aim
     * is dropped too.
     */
    CHANGED_OUTSIDE_AIM_DROPPED(false, true, true, "changed_outside");

    /**
     * Passed to the record as the file returns; true only for the two scan returns.
     */
    private final boolean reviewAfterScan;
    /**
     * True drops the scan summary after the return, because the bytes no longer match what was
     * scanned.
     */
    private final boolean contentChanged;
    /**
     * Only the hand-aimed variant sets this; both changed-outside constants log the same reason.
     */
    private final boolean dropAim;
    private final String logReason;

    ReviewReturn(boolean reviewAfterScan, boolean contentChanged, boolean dropAim, String logReason) {
        this.reviewAfterScan = reviewAfterScan;
        this.contentChanged = contentChanged;
        this.dropAim = dropAim;
        this.logReason = logReason;
    }

    /** The changed-outside return, dropping the aim when the task aims each file by hand. */
    public static ReviewReturn changedOutside(boolean aimsEachFileByHand) {
        // Callers should go through here rather than picking a changed-outside constant, so the
        // aim rule stays in one place.
        return aimsEachFileByHand ? CHANGED_OUTSIDE_AIM_DROPPED : CHANGED_OUTSIDE;
    }

    /** The record as the file re-enters, for the caller to append the return event to. */
    public ProjectFileRecord applyTo(ProjectFileRecord record, String inputName) {
        ProjectFileRecord returned = record.returnedFromReview(inputName, reviewAfterScan, dropAim);
        // The summary is dropped after returnedFromReview, so the returned record is built first
        // and then stripped.
        return contentChanged ? returned.withoutScanSummary() : returned;
    }

    /** The reason as an event-log entry reads it. */
    public String logReason() {
        return logReason;
    }
}
