package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.util.Objects;

/** What reverting a file to pending achieved; a skip names its reason. */
public sealed interface RevertOutcome
        permits RevertOutcome.Success, RevertOutcome.Skipped, RevertOutcome.Rejected, RevertOutcome.Failed {

    record Success() implements RevertOutcome {
    }

    /**
     * The file is back to pending, with no decisions for the engine to apply, and the reason why.
     */
    record Skipped(String inputName, QueueReason queueReason) implements RevertOutcome {

        public Skipped {
            Objects.requireNonNull(inputName, "inputName");
            // The message names the field "why", not queueReason, so a failure text will read
            // differently from the component name.
            Objects.requireNonNull(queueReason, "why");
        }
    }

    /** Not done, and why. */
    record Rejected(Reason reason) implements RevertOutcome {
    }

    /** The attempt itself broke, not a skip. */
    record Failed(Throwable cause) implements RevertOutcome {
    }

    enum Reason {
        /**
         * Only Rejected carries these; Skipped uses QueueReason instead, since a skip still
         * returns the file to pending.
         */
        STATE_CHANGED, PROJECT_BUSY, ORIGINAL_MISSING, REVIEW_NAME_TAKEN, FILES_BEING_ADDED,

        EXPORT_LOCKED,

        EXPORT_MISSING
    }

    /** Why a reverted file has nothing for the engine to apply. */
    enum QueueReason {
        /** No decisions were made for the file. */
        NO_DECISIONS("no_decisions"),
        /** Decisions exist, but for the scan of an older version. */
        OLDER_VERSION_DECISIONS(ReviewReturn.OLDER_VERSION_SCAN.logReason());

        private final String logReason;

        QueueReason(String logReason) {
            this.logReason = logReason;
        }

        /** The reason as an event-log entry reads it. */
        public String logReason() {
            return logReason;
        }
    }
}
