/*
 * Declares the mortgage register validator, which reports MORTGAGE_REGISTER through the Lombok
 * getter and whose isValid returns false for every input.
 */
package ai.torlavio.solutions.file.scanner.validators.documents;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import lombok.Getter;

public class MortgageRegisterValidator implements Validator {
    @Getter
    private final ValidatorType type = ValidatorType.MORTGAGE_REGISTER;

    @Override
    public boolean isValid(String input) {
        return false;
    }
}
