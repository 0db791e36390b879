/*
 * Scores a token as KRS only when the token before it is a company-register marker in the
 * dictionary and the token itself is exactly ten characters, all digits. refine returns the start
 * token on every path, whether it was marked or not.
 */
package ai.torlavio.solutions.file.scanner.validators.a;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;

import org.apache.commons.lang3.StringUtils;

public class KrsCheck implements Validator {
    private final static ValidatorType type = ValidatorType.KRS;
    private final static WordCategory category = WordCategory.KRS;

    @Override
    public ValidatorType getType() {
        return type;
    }

    @Override
    public WordCategory getWordCategory() {
        return category;
    }

    @Override
    public WordToken refine(WordToken startToken, WordDictionary dictionary) {
        // A token without a predecessor cannot be checked against a marker, so it is returned
        // unscored.
        if (startToken == null || startToken.getPrevious() == null) {
            return startToken;
        }
        var markerType = dictionary.getMarkers().isMarker(MarkerType.COMPANY_REGISTER_ID, startToken.getPrevious()
            .getText().toLowerCase());
        if (!markerType) {
            return startToken;
        }
        // isNumeric rejects signs, dots and spaces, so "0000123456" is scored while "000-012-345"
        // is not.
        if (startToken.getText().length() == 10 && StringUtils.isNumeric(startToken.getText())) {
            startToken.addCategoryScore(category, 1.0);
            return startToken;
        }
        return startToken;
    }

}
