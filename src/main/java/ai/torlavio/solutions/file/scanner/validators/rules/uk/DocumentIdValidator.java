/*
 * Declares the DOCUMENT_ID validator type and word category. isValid returns false for every
 * input, including null, so this class never accepts any text and only supplies its identifiers to
 * the Validator contract.
 */
package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;

public class DocumentIdValidator implements Validator {

    private static final ValidatorType validatorType = ValidatorType.DOCUMENT_ID;
    private static final WordCategory wordCategory = WordCategory.DOCUMENT_ID;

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
        return false;
    }
}
