/*
 * Fixed Polish interface texts about matching a sheet to a project's files, plus two builders that
 * put a file name between Polish quotation marks.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

public final class SheetMessages {

  public static final String SHEET_MATCH_TITLE = "Dopasowanie nakładki";

  public static final String NO_SHEET_LICENCE =
      "Licencja nie obejmuje nakładek, więc nakładki nie da się teraz dopasować.";

  public static final String PROJECT_UNCONFIRMED =
      "Konfiguracja tego projektu nie jest jeszcze zatwierdzona, więc żaden jego plik nie jest "
          + "przetwarzany — także ten.\n\nWejdź w Konfigurację projektu, sprawdź ustawienia i "
          + "naciśnij „Zatwierdź konfigurację”. Potem wróć tutaj.";

  public static final String ALREADY_PROCESSING =
      "Przetwarzanie tego pliku już się zaczęło, więc jego dopasowania nie da się teraz zmienić.";

  /**
   * The name is concatenated as given, so a null name prints as null; the same holds for
   * alreadyProcessedMessage.
   */
  public static String inProgressMessage(String fileName) {
    return "Plik „" + fileName + "” jest właśnie przetwarzany z zapisanym dopasowaniem. "
        + "Poprawić je można tylko, zanim silnik go weźmie.";
  }

  public static String alreadyProcessedMessage(String fileName) {
    return "Plik „" + fileName + "” został już przetworzony z poprzednim dopasowaniem. "
        + "Nowe dopasowanie nie zostało zapisane.";
  }

  /**
   * Two newlines split the text into two paragraphs, as in PROJECT_UNCONFIRMED and NO_INPUT_FILE.
   */
  public static final String TEXT_ONLY_INPUT =
      "Nakładkę dopasowuje się na dokumencie ze stroną, a pliki czekające w folderze input/ "
          + "tego projektu są tekstowe (txt/csv/docx/xlsx) — nie mają strony, na której "
          + "nakładka mogłaby leżeć, więc jej nie potrzebują i zostaną przetworzone bez niej."
          + "\n\nProjekt poprosi o dopasowanie dopiero gdy w input/ pojawi się plik PDF lub obraz.";

  public static final String NO_INPUT_FILE =
      "Nakładkę dopasowuje się na dokumencie, a w folderze input/ tego projektu nie ma jeszcze "
          + "pliku. Projekt czeka na dopasowanie i do tego czasu nic nie przetworzy."
          + "\n\nDodaj pliki do projektu, a potem kliknij „Do dopasowania” w nagłówku ekranu "
          + "projektu.";

  /**
   * The private constructor keeps the class a holder of constants and static builders with no
   * instances.
   */
  private SheetMessages() {
  }
}
