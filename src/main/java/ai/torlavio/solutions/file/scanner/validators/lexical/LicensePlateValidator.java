/*
 * Implements the Validator interface for the LICENSE_PLATE type: refine sets the LICENSE_PLATE
 * category on the token's profile when isValid accepts its text, and returns the same token in
 * every case.
 */
package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

public class LicensePlateValidator implements Validator {

    private static final ValidatorType TYPE = ValidatorType.LICENSE_PLATE;

    @Override
    public ValidatorType getType() {
        return TYPE;
    }

    @Override
    public boolean isValid(String candidate) {
        return false;
    }

    /**
     * A null candidate throws on getText, as there is no null check here.
     */
    @Override
    public WordToken refine(WordToken candidate, WordDictionary dictionary) {

        if (isValid(candidate.getText())) {
            candidate.getProfile().setCategoryPresent(WordCategory.LICENSE_PLATE, true);
            return candidate;
        }

        return candidate;
    }
}
