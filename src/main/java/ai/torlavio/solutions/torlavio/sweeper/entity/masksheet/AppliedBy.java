/*
 * Tells whether a sheet was applied automatically or by hand, with a Polish display label for each
 * value.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

public enum AppliedBy {
  ENGINE("Automatycznie"),
  HAND("Ręcznie");

  private final String displayName;

  AppliedBy(String displayName) {
    this.displayName = displayName;
  }

  public String displayName() {
    return displayName;
  }
}
