/*
 * Lists the three states an Action can be in.
 */
package ai.torlavio.solutions.commons.action;

public enum ActionStatus {

    DISPATCHED,
    EXECUTED,
    REJECTED
}
