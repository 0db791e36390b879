/*
 * Lists the scheduler's life-cycle phases; STARTING and STOPPING count as transitions.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

public enum SchedulerPhase {

    STOPPED,
    STARTING,
    RUNNING,
    STOPPING;

    public boolean isInTransition() {
        return this == STARTING || this == STOPPING;
    }

}
