/*
 * Scope under which a mask rectangle applies to every file page whatever its number, with a Polish
 * label and description.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

public record OnEveryPage() implements RectScope {

  @Override
  public String displayName() {
    return "Na każdej stronie";
  }

  @Override
  public String description() {
    return "Prostokąt powtórzy się na każdej stronie pliku, także dłuższego niż ten.";
  }
}
