/*
 * Declares the passport validator with type PASSPORT; its isValid returns false for every input.
 */
package ai.torlavio.solutions.file.scanner.validators.documents;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import lombok.Getter;

public class PassportValidator implements Validator {
    @Getter
    private final ValidatorType type = ValidatorType.PASSPORT;

    @Override
    public boolean isValid(String input) {
        return false;
    }

    /**
     * Accepts one uppercase letter plus eight digits, such as A12345678, or nine digits; a
     * lowercase first letter fails.
     */
    private static boolean matchesPassportFormat(String input) {
        if (input.matches("[A-Z]\\d{8}") || input.matches("\\d{9}")) { // 1 alphabetical followed by 8 digits OR 9 numeric
            return true;
        }

        return false;
    }
}
