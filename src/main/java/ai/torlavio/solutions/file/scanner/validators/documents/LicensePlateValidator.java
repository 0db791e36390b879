/*
 * Declares the license plate validator, which reports LICENSE_PLATE as its type; its isValid
 * returns false for every input string.
 */
package ai.torlavio.solutions.file.scanner.validators.documents;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import lombok.Getter;

public class LicensePlateValidator implements Validator {
    @Getter
    private final ValidatorType type = ValidatorType.LICENSE_PLATE;

    @Override
    public boolean isValid(String input) {
        return false;
    }
}
