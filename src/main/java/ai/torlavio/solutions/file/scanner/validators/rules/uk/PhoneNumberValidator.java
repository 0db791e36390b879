/*
 * Tags UK-style phone numbers. It tries the token alone first, then merges of two, three and four
 * tokens, so numbers split across tokens are still found.
 */
package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.regex.Pattern;

public class PhoneNumberValidator implements Validator {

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

    /**
     * After stripping, the string must start with +44(0), +44 or 0, followed by 9 or 10 digits.
     * Each digit may be preceded by spaces, hyphens or brackets, but once separators are removed
     * only brackets remain.
     */
    private static final Pattern UK_PHONE_PATTERN = Pattern.compile(
            "^(?:\\+44\\s*\\(0\\)|\\+44|0)(?:[\\s\\-()]*\\d){9,10}$");

    @Override
    public WordToken refine(WordToken wordToken, WordDictionary dictionary) {
        if (wordToken == null) {
            return wordToken;
        }

        if (isValid(wordToken.getText())) {
            wordToken.addCategoryScore(wordCategory, 1d);
            return wordToken;
        }
        // Shorter merges are tried first and the first valid one wins; a null merge is skipped.
        for (int i = 2; i < 5; i++) {
            WordToken merged = wordToken.merge(i);
            if (merged != null && isValid(merged.getText())) {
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
        // For example, "020-1234-5678" becomes "02012345678", which is the prefix 0 plus ten
        // digits and so matches.
        String candidate = stripSeparators(s);
        // A whitespace-only input strips to an empty string and is rejected here.
        if (candidate.isEmpty()) {
            return false;
        }

        // match UK pattern
        return UK_PHONE_PATTERN.matcher(candidate).matches();
    }

    private static String stripSeparators(String s) {
        return s.trim().replaceAll("[\\s\\-]+", "");
    }
}
