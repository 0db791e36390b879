/*
 * The two kinds of job: a scan or a search.
 */
package ai.torlavio.solutions.commons.job;

import java.io.Serializable;

public enum JobType implements Serializable {
  SCAN,
  SEARCH
}
