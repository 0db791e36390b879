/*
 * Serializable set of the three job states: active, completed or idle.
 */
package ai.torlavio.solutions.commons.job;

import java.io.Serializable;

public enum JobStatus implements Serializable {
  ACTIVE,
  COMPLETED,
  IDLE
}
