/*
 * Validates NRB values by removing periods, colons, slashes and dashes, uppercasing, requiring
 * nine characters and applying the Apache Commons ABA routing checksum.
 */
package ai.torlavio.solutions.file.scanner.validators.documents;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import lombok.Getter;

import org.apache.commons.validator.routines.checkdigit.ABANumberCheckDigit;

public class NrbValidator implements Validator {
    @Getter
    private final ValidatorType type = ValidatorType.NRB;

    @Override
    public boolean isValid(String input) {
        String inputWithoutDots = input.replaceAll("[.:/-]", "").toUpperCase();

        if (inputWithoutDots.length() != 9) {
            return false;
        }

        // Digits weighted 3, 7, 1 repeating must sum to a multiple of ten: 011000015 gives 20 and
        // passes.
        ABANumberCheckDigit checkDigit = new ABANumberCheckDigit();
        return checkDigit.isValid(inputWithoutDots);
    }
}
