package ai.torlavio.solutions.torlavio.sweeper.service.project;

/**
 * What a project-level operation did.
 */
public sealed interface ProjectOperationOutcome {

    /**
     * Carries nothing; callers branch on the record type.
     */
    record Success() implements ProjectOperationOutcome {
    }

    /** Not done, and why. */
    record Rejected(ProjectOperationOutcome.Reason reason) implements ProjectOperationOutcome {
    }

    /** The attempt itself broke, a cleanup that threw or the like, not a decision. */
    record Failed(Throwable cause) implements ProjectOperationOutcome {
    }

    /**
     * Shared by several project operations; clean only returns PROJECT_BUSY and PROJECT_MISSING.
     */
    enum Reason {

        /** Something else operates on the project right now, the engine most likely. */
        PROJECT_BUSY,

        /** Files are being added to it right now. */
        FILES_BEING_ADDED,

        /** No such project. */
        PROJECT_MISSING,

        /** The file's state changed to something else under us. */
        FILE_STATE_CHANGED,

        /** The file is not present in the project anymore. */
        FILE_MISSING,
    }
}
