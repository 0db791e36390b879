/*
 * Lists the two kinds of action: deleting a file or holding it.
 */
package ai.torlavio.solutions.commons.action;

public enum ActionType {

    DELETE,
    HOLD
}
