/*
 * Checks whether a token is a postal code of two digits, a hyphen or en dash, and three digits,
 * and scores it in the postal-code category. A token that fails on its own and has exactly two
 * chars and a next token is merged with `merge(2)` and checked again. The validator asks for
 * context but no dictionary.
 */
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
    public WordToken refine(WordToken wordToken, WordDictionary dictionary) {
        if (wordToken == null) {
            return null;
        }

        // A token that already holds the whole code is scored as it is, with no merge.
        if (isValid(wordToken.getText())) {
            wordToken.addCategoryScore(wordCategory, 1d);
            return wordToken;
        }

        // A lone two-digit token such as "00" cannot match on its own, so only then is a merge
        // with the following tokens tried.
        if (wordToken.getText().length() == 2 && wordToken.getNext() != null) {
            WordToken candidate = wordToken.merge(2);
            // If `merge` returns the same token, nothing was joined, and its two chars would fail
            // the pattern anyway.
            if (candidate != wordToken && candidate.canMerge() && candidate.canSplit() && isValid(candidate.getText())) {
                candidate.addCategoryScore(wordCategory, 1d);
                return candidate;
            }
        }
        return wordToken;
    }

    @Override
    public boolean isValid(String s) {
        // The text is trimmed first, so surrounding whitespace does not fail the match; null is
        // never valid.
        return s != null && PL_POSTCODE_PATTERN.matcher(s.trim()).matches();
    }
}
