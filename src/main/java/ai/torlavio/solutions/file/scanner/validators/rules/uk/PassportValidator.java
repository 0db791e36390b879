/*
 * Accepts a nine-digit number unless it looks like filler: three or fewer distinct digits, a
 * straight ascending or descending run, or a leading 000.
 */
package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;

import java.util.Set;
import java.util.stream.Collectors;

public class PassportValidator implements Validator {

    private static final ValidatorType validatorType = ValidatorType.PASSPORT;
    private static final WordCategory wordCategory = WordCategory.PASSPORT;

    @Override
    public ValidatorType getType() {
        return validatorType;
    }

    @Override
    public WordCategory getWordCategory() {
        return wordCategory;
    }

    @Override
    public boolean isValid(String s) {
        if (s == null) {
            return false;
        }
        return isValidPassportNumber(s);
    }

    public static boolean isValidPassportNumber(String passportNumber) {
        if (passportNumber == null) {
            return false;
        }

        // The string must be exactly nine ASCII digits; spaces or letters make it fail.
        if (!passportNumber.matches("\\d{9}")) {
            return false;
        }

        Set<Character> uniqueDigits = passportNumber.chars()
                .mapToObj(c -> (char) c)
                .collect(Collectors.toSet());
        // Counts distinct characters; for example, "112211221" has only {1, 2} and is rejected.
        if (uniqueDigits.size() <= 3) {
            return false;
        }

        if ("123456789".equals(passportNumber) || "987654321".equals(passportNumber)) {
            return false;
        }

        // A leading triple zero is rejected even when the rest is varied, as in "000123456".
        if (passportNumber.startsWith("000")) {
            return false;
        }

        return true;
    }
}
