/*
 * Normalises a string and checks it as a GB IBAN with the Apache Commons IBANValidator.
 */
package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import lombok.Getter;

import org.apache.commons.validator.routines.IBANValidator;

public class BankAccountValidator implements Validator {

    @Getter
    private final ValidatorType type = ValidatorType.NRB;

    @Override
    public boolean isValid(String s) {
        // Removes dots, colons, slashes and hyphens, then uppercases; spaces are kept, and a null
        // input throws. A missing GB prefix is added, so a bare string is checked as if it were a
        // GB IBAN.
        s = s.replaceAll("[.:/-]", "").toUpperCase();

        if (!s.startsWith("GB")) {
            s = "GB" + s;
        }

        return new IBANValidator().isValid(s);
    }
}
