/*
 * Registers the REGON type and category but recognises nothing: refine hands back the start token
 * unscored, and isValid reports false for every segment, null included.
 */
package ai.torlavio.solutions.file.scanner.validators.a;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

public class RegonCheck implements Validator {
    private final static ValidatorType type = ValidatorType.REGON;
    private final static WordCategory category = WordCategory.REGON;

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
        return startToken;
    }

    /**
     * Because refine does not call this method, no segment is scored as REGON through this class.
     */
    @Override
    public boolean isValid(String segment) {
        return false;
    }
}
