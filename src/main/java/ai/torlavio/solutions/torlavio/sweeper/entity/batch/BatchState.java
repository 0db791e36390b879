package ai.torlavio.solutions.torlavio.sweeper.entity.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;

/**
 * Processing state of one file in a batch.
 */
public enum BatchState {
    PENDING, SCANNING, AWAITING_REVIEW, DONE, ERROR;

    /**
     * Maps this state onto the stage the file takes in the project index.
     */
    public ProjectFileRecord.Stage indexStage() {
        // Exhaustive switch without default: adding a constant makes this fail to compile until it
        // is mapped.
        return switch (this) {
            // Both pre-review states show as input, so the index cannot tell a queued file from
            // one being scanned.
            case PENDING, SCANNING -> ProjectFileRecord.Stage.INPUT;
            case AWAITING_REVIEW -> ProjectFileRecord.Stage.REVIEW;
            case DONE -> ProjectFileRecord.Stage.OUTPUT;
            case ERROR -> ProjectFileRecord.Stage.ERROR;
        };
    }
}
