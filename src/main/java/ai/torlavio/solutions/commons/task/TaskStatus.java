/*
 * Four states a task's status can take: dispatched, started, cancelled, completed.
 */
package ai.torlavio.solutions.commons.task;

import java.io.Serializable;

public enum TaskStatus implements Serializable {
    DISPATCHED, STARTED, CANCELLED, COMPLETED
}
