package ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Guard and failure notices shown when a save, open or scan cannot proceed.
 */
public final class SaveNotices {

  /** The title of notices about an unsaved file. */
  static final String fileNotSavedTitle = "Nie zapisano pliku";
  private static final String workNotSavedTitle = "Nie zapisano pracy";
  private static final String scanNotStartedTitle = "Nie rozpoczęto skanowania";

  /** Nie mo\u017cna zapisa\u0107 kopii, bo ten plik jest otwarty. */
  public static final Notice copyNotSavedNotice =
    new Notice("Nie zapisano kopii", "Nie można zapisać kopii na otwarty dokument. Wybierz inną nazwę lub folder.");
  /** Plik jest tylko do odczytu, wi\u0119c zapis jest niemo\u017cliwy. */
  public static final Notice readOnlyNotice =
    new Notice(fileNotSavedTitle, "Plik jest otwarty tylko do podglądu — nie można go zapisać.");
  /** Zapis podczas trwaj\u0105cego skanowania. */
  public static final Notice scanInProgressNotice =
    new Notice(fileNotSavedTitle, "Trwa skanowanie — poczekaj na jego koniec i zapisz jeszcze raz.");
  /** Zapis jest ju\u017c przetwarzany — drugi w ogóle nie zosta\u0142 rozpocz\u0119ty. */
  public static final Notice saveInProgressNotice =
    new Notice("Zapis jest już w toku", "Poczekaj, aż się skończy. Nowy zapis nie został rozpoczęty.");
  /** Plik jeszcze si\u0119 otwiera \u2014 nie ma jeszcze czego zapisa\u0107. */
  public static final Notice fileOpeningNotice =
    new Notice(fileNotSavedTitle, "Plik jeszcze się otwiera — poczekaj chwilę i zapisz jeszcze raz.");
  /** Skanowanie pliku si\u0119 nie powiod\u0142o, wi\u0119c kopia nie by\u0142aby zanonimizowana. */
  public static final Notice scanFailedNotice = new Notice(
    fileNotSavedTitle,
    "Skanowanie tego pliku się nie powiodło, więc dane osobowe nie zostały wykryte i kopia " +
      "nie byłaby zanonimizowana. Otwórz plik ponownie, aby go zeskanować."
  );
  /** Plik si\u0119 nie otworzy\u0142 \u2014 nie ma czego zapisywa\u0107. */
  public static final Notice fileNotOpenedNotice =
    new Notice(fileNotSavedTitle, "Ten plik się nie otworzył. Otwórz go ponownie albo wybierz inny plik.");
  /** Historia jest wy\u0142\u0105czona w ustawieniach. */
  public static final Notice historyDisabledNotice = new Notice(
    workNotSavedTitle,
    "Historia jest wyłączona w Ustawieniach. Włącz ją, aby zapisywać pracę, " +
      "albo zapisz kopię przez \u201eZapisz jako…\u201d."
  );
  /** Próba zapisu, gdy nie ma otwartego dokumentu. */
  public static final Notice noDocumentOpenNotice =
    new Notice(fileNotSavedTitle, "Nie otwarto żadnego dokumentu.");
  /** Skr\u00f3t zapisu uruchomiony z ekranu, gdzie nie dzia\u0142a. */
  public static final Notice shortcutsDisabledNotice = new Notice("Nie zapisano", "Skróty zapisu nie działają na tym ekranie.");
  /** Zapis pracy, gdy edytor nie zapisuje historii. */
  public static final Notice historyNotSavedNotice =
    new Notice(workNotSavedTitle, "Ten edytor nie zapisuje historii");
  /** Skanowanie bez za\u0142adowanego s\u0142ownika. */
  public static final Notice dictionaryNotLoadedNotice =
    new Notice(scanNotStartedTitle, "Najpierw załaduj słownik.");
  /** Skanowanie bez za\u0142adowanego pliku PDF. */
  public static final Notice pdfNotLoadedNotice =
    new Notice(scanNotStartedTitle, "Najpierw załaduj plik PDF.");
  /** Otwarcie innego dokumentu, gdy nie jest to teraz mo\u017cliwe. */
  public static final Notice cannotOpenOtherNotice =
    new Notice("Nie otwarto pliku", "Nie można teraz otworzyć innego dokumentu");
  /** Wskaz\u00f3wka dla pliku otwartego tylko do podgl\u0105du. */
  public static final String previewOnlyHint =
    "Plik jest otwarty tylko do podglądu — zamknij podgląd, aby otworzyć inny plik.";
  /**
   * This title is used for every open failure, whatever its cause.
   */
  private static final String openFailedTitle = "Nie udało się otworzyć pliku";
  private static final String openFailedHint =
    "Jeśli plik jest otwarty w innym programie, zamknij go i zapisz jeszcze raz. " +
      "Możesz też wybrać inny folder lub inną nazwę.";


  private SaveNotices() {}

  /**
   * Powiadomienie o nieudanym zapisie pliku z przyczyn\u0105 b\u0142\u0119du i wskaz\u00f3wk\u0105.
   */
  public static Notice saveFailure(final String fileName, final Throwable throwable) {

    // The cause comes first and the hint after, so the message reads as reason then advice; for
    // out of memory only the standard notice is shown and the hint is dropped.
    return new Notice(
      "Nie zapisano pliku " + fileName, ErrorMessages.userMessageWithDetail(throwable, openFailedHint)
    );
  }

  /** Powiadomienie o pliku, którego zapis nie dojdzie do skutku i dlaczego. */
  public static Notice fileSaveNotice(final String fileName, final String message) {

    return new Notice("Nie zapisano pliku " + fileName, message);
  }

  /**
   * Names folders that end with a space, in the correct Polish forms: singular for one folder,
   * plural for several.
   */
  public static String folderTrailingSpaceMessage(final List<String> folders) {

    final var quoted = folders.stream()
      .map(folder -> "\u201e" + folder + "\u201d")
      .collect(Collectors.joining(", "));
    // An empty list takes the plural branch and produces a name list with nothing between the
    // phrase and "kończą się spacją".
    return folders.size() == 1
      ? "Nazwa folderu " + quoted + " kończy się spacją"
      : "Nazwy folderów " + quoted + " kończą się spacją";
  }

  /**
   * Message for a file that cannot be read because its folder name ends with a space.
   */
  public static String unreadableFileMessage(final String folders) {

    // The single string is wrapped as a one-element list, so the singular wording is always used
    // here.
    return folderTrailingSpaceMessage(List.of(folders)) +
      ", więc program nie może odczytać tego pliku. " +
      "Przenieś plik do innego folderu i otwórz go ponownie.";
  }

  /**
   * Message for a save that cannot happen because the folder name ends with a space.
   */
  public static String unwritableFolderMessage(final String folders) {

    return folderTrailingSpaceMessage(List.of(folders))
      + ", więc program nie może zapisać w nim pliku. Wybierz inny folder.";
  }

  /**
   * The notice shown when a document cannot be opened; the text is the user-facing message of
   * the cause, or the standard out-of-memory notice for an out-of-memory error.
   */
  public static Notice openFailure(final Throwable cause) {

    return new Notice(openFailedTitle, ErrorMessages.messageOrOutOfMemory(cause));
  }

  /**
   * Generic open-refusal notice: titled with the file name and carrying the given message as
   * the whole text. {@code fileName} may be {@code null} or blank, in which case the title
   * omits it.
   */
  public static Notice openFileNotice(final String fileName, final String message) {

    // A null or blank name leaves the title without a name instead of ending in a stray space or
    // "null".
    final var title = fileName == null || fileName.isBlank()
      ? "Nie otwarto pliku"
      : "Nie otwarto pliku " + fileName;
    return new Notice(title, message);
  }

  /**
   * Notice on a failed reopen of a document: titled with the file name and carrying the given
   * message as the whole text.
   */
  public static Notice reopenNotice(final String fileName, final String message) {

    // Unlike openFileNotice, a null name is not handled and is written into the title as "null".
    return new Notice("Nie otwarto ponownie pliku " + fileName, message);
  }

  /**
   * Message for a file that is too large to be opened, with the file name in Polish quotation
   * marks.
   */
  public static String tooLargeMessage(final String fileName, final String maxSize) {

    // maxSize is inserted as given, so the caller formats it together with its unit.
    return "Nie można otworzyć " + quotedFileName(fileName) + ", ponieważ jest za duży. " +
      "Program otwiera dokumenty do " + maxSize + ". Podziel dokument na mniejsze pliki i otwórz każdy osobno.";
  }

  /**
   * Message that scanning a file stopped because the computer ran out of memory.
   */
  public static String scanOutOfMemoryMessage(final String fileName) {

    // outOfMemoryDetail is lower-case so that it reads as a continuation after the colon.
    return "Nie można zeskanować " + quotedFileName(fileName) + ": " + ErrorMessages.outOfMemoryDetail;
  }

  /**
   * Message that processing a file stopped because the computer ran out of memory.
   */
  public static String processOutOfMemoryMessage(final String fileName) {

    return "Nie można przetworzyć " + quotedFileName(fileName) + ": " + ErrorMessages.outOfMemoryDetail;
  }

  /**
   * Message that saving a file stopped because the computer ran out of memory.
   */
  public static String saveOutOfMemoryMessage(final String fileName) {

    return "Nie można zapisać " + quotedFileName(fileName) + ": " + ErrorMessages.outOfMemoryDetail;
  }

  /**
   * The file name as a Polish quoted mention, or a neutral mention of the file when there is
   * no usable file name.
   */
  private static String quotedFileName(final String fileName) {

    // "pliku" is the genitive form required by the preceding verbs such as "Nie można otworzyć",
    // with or without a name.
    return fileName == null || fileName.isBlank() ? "pliku" : "pliku \u201e" + fileName + "\u201d";
  }

  /**
   * The notice for a failed scan: personal data in the file was not detected, so the user is
   * told to open the file again to scan it.
   */
  public static Notice personalDataNotFoundNotice(final String fileName) {

    // A null or blank name leaves only "w pliku", keeping the sentence grammatical.
    final var where = fileName == null || fileName.isBlank() ? "w pliku" : "w pliku " + fileName;
    return new Notice(
      "Skanowanie się nie powiodło", "Dane osobowe " + where + " nie zostały wykryte. " +
        "Otwórz plik ponownie, aby go zeskanować."
    );
  }
}
