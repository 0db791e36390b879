/*
 * Scope that ties a rectangle to one zero-based page index; the label shows it one-based, so page
 * 0 reads as page 1.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

public record OnPage(int page) implements RectScope {

  @Override
  public String displayName() {
    return "Tylko strona " + (page + 1);
  }

  @Override
  public String description() {
    return "Prostokąt odtworzy się wyłącznie na tej stronie.";
  }
}
