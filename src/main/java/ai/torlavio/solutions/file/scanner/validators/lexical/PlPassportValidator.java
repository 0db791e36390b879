package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.regex.Pattern;

/**
 * Recognises the Polish passport number: a two-letter series and seven digits, the first of which
 * is a check digit (weights 7-3-9-1-7-3-1-7-3 over the whole number, sum a multiple of 10).
 */
public class PlPassportValidator implements Validator {

    /**
     * With the space removed this is nine chars, one for each weight.
     */
    private static final Pattern PASSPORT_PATTERN = Pattern.compile("[A-Z]{2} ?\\d{7}");
    private static final int[] WEIGHTS = { 7, 3, 9, 1, 7, 3, 1, 7, 3 };

    private static final ValidatorType validatorType = ValidatorType.PASSPORT;
    private static final WordCategory wordCategory = WordCategory.PASSPORT;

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

        // "ZS 0000177" arrives as the series and the digits
        WordToken candidate = wordToken.getText().length() == 2 ? wordToken.merge(2) : wordToken;
        if (candidate.canMerge() && candidate.canSplit() && isValid(candidate.getText())) {
            candidate.addCategoryScore(wordCategory, 1.0);
            return candidate;
        }
        return wordToken;
    }

    @Override
    public boolean isValid(String s) {
        if (s == null || !PASSPORT_PATTERN.matcher(s).matches()) {
            return false;
        }
        String number = s.replace(" ", "");
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            // letters count from A=10, digits as themselves
            sum += Character.getNumericValue(number.charAt(i)) * WEIGHTS[i];
        }
        // For example, "ZS 0000177" gives 35×7 + 28×3 + 1×1 + 7×7 + 7×3 = 400, a multiple of 10.
        return sum % 10 == 0;
    }
}
