/*
 * Lists how a mask rectangle treats a spot where nothing is read: always cover it, cover it only
 * where recognition found text, or cover it and send the whole file to manual review when the spot
 * is empty. Each value carries a Polish label and a longer Polish description for display.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

public enum EmptyBehaviour {
  COVER_ALWAYS(
      "Zakrywaj zawsze",
      "Zakrywa zawsze — także wtedy, gdy w tym miejscu nic nie ma."),
  COVER_WHEN_TEXT_FOUND(
      "Zakrywaj, gdy wykryto tekst",
      "Zakrywa tylko tam, gdzie rozpoznawanie odczytało tekst; na słabym skanie miejsce może zostać odkryte."),
  COVER_AND_REVIEW_WHEN_EMPTY(
      "Zakrywaj i do przeglądu",
      "Zakrywa zawsze, a jeśli w tym miejscu nic nie odczytano, cały plik trafia do ręcznej weryfikacji zamiast wyjść automatycznie.");

  private final String displayName;
  private final String description;

  EmptyBehaviour(String displayName, String description) {
    this.displayName = displayName;
    this.description = description;
  }

  public String displayName() {
    return displayName;
  }

  public String description() {
    return description;
  }
}
