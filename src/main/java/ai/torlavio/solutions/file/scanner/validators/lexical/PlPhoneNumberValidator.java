package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.regex.Pattern;

/**
 * Recognises Polish phone numbers: nine digits not starting with 0 (mobile "600 123 456" or
 * landline "22 123 45 67"), optionally after the country code +48, 0048 or 48.
 */
public class PlPhoneNumberValidator implements Validator {

    /**
     * A bare "48" prefix must be set apart by a separator, so an eleven-digit number such as a
     * PESEL is not taken for a phone number.
     */
    private static final Pattern PL_PHONE_PATTERN = Pattern.compile(
            "(?:(?:\\+48|0048)[\\s\\-]*|48[\\s\\-]+)?[1-9](?:[\\s\\-]*\\d){8}");

    private static final ValidatorType validatorType = ValidatorType.PHONE_NUMBER;
    private static final WordCategory wordCategory = WordCategory.PHONE_NUMBER;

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

        // The whole token is tried first, before any merge.
        if (isValid(wordToken.getText())) {
            wordToken.addCategoryScore(wordCategory, 1d);
            return wordToken;
        }
        // grouped numbers arrive as two to five tokens; the longest group that matches wins, so a
        // country code does not cut the number short
        for (int i = 5; i > 1; i--) {
            WordToken merged = wordToken.merge(i);
            // A merge that gives back the token itself is skipped, since that text was already
            // tested above.
            if (merged != wordToken && isValid(merged.getText())) {
                merged.addCategoryScore(wordCategory, 1d);
                return merged;
            }
        }
        return wordToken;
    }

    @Override
    public boolean isValid(String s) {
        if (s == null) {
            return false;
        }
        // Parentheses are removed, so "(22) 123 45 67" matches as well as "22 123 45 67".
        String candidate = s.trim().replaceAll("[()]", "");
        return PL_PHONE_PATTERN.matcher(candidate).matches();
    }
}
