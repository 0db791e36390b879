/*
 * Says whether a review save is running and, if so, whether it can be stopped.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

public enum RunningReviewSave {

    NONE,
    STOPPABLE,
    UNSTOPPABLE

}
