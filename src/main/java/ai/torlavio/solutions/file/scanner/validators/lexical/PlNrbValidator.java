package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import org.apache.commons.validator.routines.IBANValidator;

import java.util.regex.Pattern;

/**
 * Recognises the Polish bank account number (NRB): 26 digits, compact or as "12 3456 7890 ..."
 * groups, whose first two digits are the IBAN check digits for country PL (mod 97).
 */
public class PlNrbValidator implements Validator {

    /**
     * The grouped form is 2 + 6 × 4 = 26 digits too; an optional "PL" may come first, with or
     * without a space.
     */
    private static final Pattern NRB_PATTERN = Pattern.compile("(?:PL ?)?(?:\\d{26}|\\d{2}(?: \\d{4}){6})");

    private static final ValidatorType validatorType = ValidatorType.NRB;
    private static final WordCategory wordCategory = WordCategory.NRB;

    @Override
    public ValidatorType getType() {
        return validatorType;
    }

    @Override
    public WordCategory getWordCategory() {
        return wordCategory;
    }

    @Override
    public WordToken refine(WordToken wordToken, WordDictionary dictionary) {
        if (wordToken == null) {
            return null;
        }

        // the grouped form arrives as the two check digits and six groups of four
        WordToken candidate = wordToken.getText().length() == 2 ? wordToken.merge(7) : wordToken;
        if (candidate.canMerge() && candidate.canSplit() && isValid(candidate.getText())) {
            candidate.addCategoryScore(wordCategory, 1.0);
            return candidate;
        }
        return wordToken;
    }

    @Override
    public boolean isValid(String s) {
        if (s == null || !NRB_PATTERN.matcher(s).matches()) {
            return false;
        }
        // the NRB is the Polish IBAN without its country code
        return new IBANValidator().isValid("PL" + s.replaceAll("\\D", ""));
    }
}
