/*
 * Builds Polish count phrases, choosing between the few-form and the many-form ending.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Polish plural helpers for counts shown in interface sentences. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class PolishPlurals {

  static String templatesCount(int count) {
    return count + (usesFewForm(count) ? " szablony" : " szablonów");
  }

  static String andMoreTemplates(int count) {
    return "i " + count + (usesFewForm(count) ? " kolejne szablony" : " kolejnych szablonów");
  }

  static String fieldsCount(int count) {
    return count + (usesFewForm(count) ? " pola" : " pól");
  }

  /**
   * The few form applies when the last digit is 2 to 4, except 12 to 14: 22 and 3 qualify, 13 and
   * 112 do not, and 1, 5 or 0 take the other form.
   */
  private static boolean usesFewForm(int count) {
    int lastTwoDigits = count % 100;
    int lastDigit = count % 10;
    return lastDigit >= 2 && lastDigit <= 4 && (lastTwoDigits < 12 || lastTwoDigits > 14);
  }
}
