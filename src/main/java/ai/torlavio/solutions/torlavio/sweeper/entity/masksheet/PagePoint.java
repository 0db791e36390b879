/*
 * Point in page fractions; movedBy returns a shifted copy and leaves this one unchanged.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

public record PagePoint(double x, double y) {

  public PagePoint movedBy(double dx, double dy) {
    return new PagePoint(x + dx, y + dy);
  }
}
