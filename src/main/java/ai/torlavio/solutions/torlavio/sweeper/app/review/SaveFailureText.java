/*
 * Turns a failed review save's exception into dialog text. A failed history copy gets a fixed
 * message, and output-name and model-refusal errors reuse the exception's own message. Any other
 * cause gets the output-folder prefix followed by the text ErrorMessages builds for it.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.review;

import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.OutputNameException;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.HistoryNotWrittenException;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.ModelSaveRefusedException;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.ErrorMessages;

/** The dialog text for a review save that failed. */
final class SaveFailureText {

  static final String HISTORY_NOT_WRITTEN =
      "Nie udało się zapisać oryginału w historii projektu. Plik pozostaje w przeglądzie,"
          + " a w folderze wyników nic nie powstało. Sprawdź, czy na dysku jest miejsce i czy"
          + " folder projektu nie jest zajęty przez inny program, i spróbuj ponownie.";

  private static final String OUTPUT_NOT_WRITTEN = "Nie udało się zapisać pliku do output/: ";

  private SaveFailureText() {}

  /**
   * The checks run in order, so the first matching type decides the text.
   */
  static String of(Throwable cause) {
    if (cause instanceof HistoryNotWrittenException) return HISTORY_NOT_WRITTEN;
    if (cause instanceof OutputNameException nameError) {
      return OUTPUT_NOT_WRITTEN + nameError.getMessage();
    }
    if (cause instanceof ModelSaveRefusedException refused) return refused.getMessage();
    // Every cause not matched above ends here, including errors that are not exceptions.
    return OUTPUT_NOT_WRITTEN + ErrorMessages.messageOrOutOfMemory(cause);
  }
}
