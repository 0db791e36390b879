/*
 * Turns a leftover entry from a saved Word package into a Polish name for where it sits.
 * describePart tries three checks in turn: a signature-line element, a style name inside the
 * styles part, and then the first matching path prefix in the table, falling back to the raw part
 * path.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice;

import ai.fenvavio.documents.save.LeftoverEntry;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Polish names of the parts of a Word document package.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class FilePartNames {

  private static final String stylesPath = "word/styles.xml";

  /**
   * Keys are path prefixes, and the first match wins, so "word/footer" also covers
   * "word/footer2.xml".
   */
  private static final List<Map.Entry<String, String>> partDescriptions = List.of(
    Map.entry(stylesPath, "style dokumentu"),
    Map.entry("word/fontTable.xml", "lista czcionek"),
    Map.entry("word/settings.xml", "ustawienia dokumentu"),
    Map.entry("word/numbering.xml", "numeracja list"),
    Map.entry("word/footer", "stopka"),
    Map.entry("word/header", "nagłówek"),
    Map.entry("word/theme/", "motyw dokumentu"),
    Map.entry("word/glossary/", "bloki konstrukcyjne"),
    Map.entry("customXml/", "dane XML w pliku"),
    Map.entry("docProps/core.xml", "właściwości pliku"),
    Map.entry("docProps/app.xml", "właściwości pliku"),
    Map.entry("docProps/custom.xml", "właściwości pliku"));

  public static String describePart(final LeftoverEntry leftover) {

    final var element = leftover.element();
    
    if (element.filter("signatureline"::equals).isPresent()) {
      return "wiersz podpisu";
    }

    // Lower-casing with Locale.ROOT makes matching case-insensitive, so "Word/Styles.xml" still
    // counts as the styles part.
    final var partPath = leftover.part().toLowerCase(Locale.ROOT);

    if (partPath.equals(stylesPath.toLowerCase(Locale.ROOT))
        && (element.filter("name"::equals).isPresent() || leftover.attribute().filter("styleId" :: equals).isPresent())) {
      return "nazwa stylu";
    }

    // The fallback keeps the part path in its original case, not the lower-cased copy.
    return partDescriptions.stream()
      .filter(entry -> partPath.startsWith(entry.getKey().toLowerCase(Locale.ROOT)))
      .map(Map.Entry::getValue)
      .findFirst()
      .orElse("część pliku " + leftover.part());
  }
}
