package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.regex.Pattern;

/**
 * Recognises Polish postal codes "00-950". The code is numeric, so it is split by the tokenizer
 * into two digit tokens around the hyphen and needs its next token (context) to be checked.
 */
public class PlPostalCodeValidator implements Validator {

    private static final Pattern PL_POSTCODE_PATTERN = Pattern.compile("\\d{2}[-\u2013]\\d{3}");

    private static final ValidatorType validatorType = ValidatorType.POSTAL_CODE;
    private static final WordCategory wordCategory = WordCategory.POSTAL_CODE;

    @Override
    public ValidatorType getType() {
        return validatorType;
    }

    @Override
    public WordCategory getWordCategory() {
        return wordCategory;
    }

    @Override
    public boolean requiresContext() {
        return true;
    }

    @Override
    public boolean requiresDictionary() {
        return false;
    }

    @Override
    public WordToken refine(WordToken d1, WordDictionary dictionary) {
        if (d1 == null) {
            return null;
        }

        if (isValid(d1.getText())) {
            d1.addCategoryScore(wordCategory, 1d);
            return d1;
        }

        if (d1.getText().length() == 2 && d1.getNext() != null) {
            WordToken candidate = d1.merge(2);
            if (candidate != d1 && candidate.canMerge() && candidate.canSplit() && isValid(candidate.getText())) {
                candidate.addCategoryScore(wordCategory, 1d);
                return candidate;
            }
        }
        return d1;
    }

    @Override
    public boolean isValid(String s) {
        return s != null && PL_POSTCODE_PATTERN.matcher(s.trim()).matches();
    }
}
