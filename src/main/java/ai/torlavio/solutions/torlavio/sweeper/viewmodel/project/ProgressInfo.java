package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FileStep;

/**
 * What the progress area shows; idle means nothing is running.
 */
public sealed interface ProgressInfo {

    record IdleProgress() implements ProgressInfo {}

    /** Progress tied to a batch state. */
    record BatchProgress(BatchState batch) implements ProgressInfo {}

    /** Progress tied to one file's step. */
    record FileProgress(FileStep file) implements ProgressInfo {}

    /** A fixed status line. */
    record MessageProgress(String text) implements ProgressInfo {}
}
