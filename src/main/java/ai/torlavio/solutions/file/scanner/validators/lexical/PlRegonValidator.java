package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.regex.Pattern;

/**
 * Recognises the Polish business register number (REGON), nine or fourteen digits, optionally
 * written in groups of three, with its weighted mod-11 check digit.
 */
public class PlRegonValidator implements Validator {

    /**
     * Only the nine-digit form may be written in groups.
     */
    private static final Pattern REGON_PATTERN = Pattern.compile("\\d{9}|\\d{14}|\\d{3}[ -]\\d{3}[ -]\\d{3}");
    private static final int[] WEIGHTS_9 = { 8, 9, 2, 3, 4, 5, 6, 7 };
    /**
     * Position 5 has weight 0 and so never affects the sum.
     */
    private static final int[] WEIGHTS_14 = { 2, 4, 8, 5, 0, 9, 7, 3, 6, 1, 2, 4, 8 };

    private static final ValidatorType validatorType = ValidatorType.REGON;
    private static final WordCategory wordCategory = WordCategory.REGON;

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

        // "123 456 785" arrives as three tokens of three digits
        WordToken candidate = wordToken.getText().length() == 3 ? wordToken.merge(3) : wordToken;
        if (candidate.canMerge() && candidate.canSplit() && isValid(candidate.getText())) {
            candidate.addCategoryScore(wordCategory, 1.0);
            return candidate;
        }
        return wordToken;
    }

    @Override
    public boolean isValid(String s) {
        if (s == null || !REGON_PATTERN.matcher(s).matches()) {
            return false;
        }
        String digits = s.replaceAll("[ -]", "");
        // a fourteen-digit number extends the nine-digit number of its parent unit
        return checksumValid(digits.substring(0, 9), WEIGHTS_9)
                && (digits.length() == 9 || checksumValid(digits, WEIGHTS_14));
    }

    // weighted sum modulo 11, where a remainder of 10 stands for check digit 0
    private static boolean checksumValid(String digits, int[] weights) {
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += (digits.charAt(i) - '0') * weights[i];
        }
        // For example, "123456785" sums to 192, and 192 % 11 = 5, which matches the last digit 5.
        return sum % 11 % 10 == digits.charAt(weights.length) - '0';
    }
}
