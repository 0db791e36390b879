package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Icons of the coverage display: an icon literal plus the colour it is drawn in.
 */
@Getter
@RequiredArgsConstructor
public enum CoverageIcon {

  /**
   * Each colour is a hex RGB string paired with the literal; the same violet marks positive
   * coverage.
   */
  TEMPLATE("far-file-alt", "#6152e0"),
  SHEET("far-object-group", "#6152e0"),
  UNRECOGNISED("fas-question", "#6b6d76"),
  BY_HAND("far-user", "#6152e0"),
  FIELD_TO_CHECK("fas-exclamation-triangle", "#b07d1e"),
  FIELD_LET_THROUGH("fas-info", "#6b6d76");

  private final String literal;
  private final String colour;
}
