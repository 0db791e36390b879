package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWait;

/**
 * Title and message shown for a project the engine skips while it waits on templates
 * ({@link TemplatesWait}).
 */
public final class WaitMessages {

  private WaitMessages() {
  }

  /** The short title; plural for {@code MISSING} when more than one template is missing. */
  public static String titleFor(TemplatesWait wait) {
    // The switch has no default, so a new wait reason fails to compile here and in messageFor
    // until it is given wording.
    return switch (wait.getReason()) {
      case UNREADABLE -> "Błąd odczytu szablonów";
      case LICENCE -> "Brak licencji";
      case MISSING -> hasMultipleMissing(wait) ? "Brak szablonów" : "Brak szablonu";
    };
  }

  public static String messageFor(TemplatesWait wait) {
    return switch (wait.getReason()) {
      case UNREADABLE -> "Nie udało się odczytać szablonów dokumentów z config/templates, "
          + "więc silnik pomija ten projekt — pliki z folderu input/ ruszą, gdy po ponownym "
          + "uruchomieniu programu szablony dadzą się odczytać. Szczegóły są w logu programu.";
      case LICENCE -> "Licencja nie obejmuje szablonów dokumentów, więc silnik pomija ten "
          + "projekt — pliki z folderu input/ ruszą, gdy licencja obejmie szablony.";
      // The unreadable-files note starts with a space and is empty when there are none, so it
      // appends directly to the missing detail.
      case MISSING -> missingDetail(wait) + unreadableFilesNote(wait);
    };
  }

  /** Names the missing templates, in singular or plural wording. */
  private static String missingDetail(TemplatesWait wait) {
    // Names are joined in the order the wait reports them; with one name the singular wording
    // below is used.
    String names = String.join(", ", wait.getMissingFields());
    if (hasMultipleMissing(wait)) {
      return "Brakuje szablonów " + names + ": nie ma ich w tej instalacji albo ich pliki "
          + "są uszkodzone. Silnik pomija ten projekt — pliki z folderu input/ ruszą, gdy "
          + "szablony wrócą do config/templates, a program zostanie uruchomiony ponownie.";
    }
    return "Brakuje szablonu " + names + ": nie ma go w tej instalacji albo jego plik jest "
        + "uszkodzony. Silnik pomija ten projekt — pliki z folderu input/ ruszą, gdy "
        + "szablon wróci do config/templates, a program zostanie uruchomiony ponownie.";
  }

  /** Names the files in config/templates the engine could not read; empty when there are none. */
  private static String unreadableFilesNote(TemplatesWait wait) {
    if (wait.getRefusedModels().isEmpty()) {
      return "";
    }
    String files = String.join(", ", wait.getRefusedModels());
    // Grammatical number follows the file count, independent of how many templates are missing.
    return wait.getRefusedModels().size() > 1
        ? " Plików " + files + " w config/templates silnik nie odczytał."
        : " Pliku " + files + " w config/templates silnik nie odczytał.";
  }

  private static boolean hasMultipleMissing(TemplatesWait wait) {
    return wait.getMissingFields().size() > 1;
  }
}
