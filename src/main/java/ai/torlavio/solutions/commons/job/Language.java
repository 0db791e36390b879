/*
 * Languages that Jackson reads and writes as the codes pl and en.
 */
package ai.torlavio.solutions.commons.job;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum Language implements Serializable {

  @JsonProperty("pl")
  POLISH,
  @JsonProperty("en")
  ENGLISH,
}
