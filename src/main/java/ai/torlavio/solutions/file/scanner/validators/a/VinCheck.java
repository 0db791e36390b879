/*
 * Recognises 17-character vehicle identification numbers and scores them as VIN. refine picks a
 * candidate span with trimToVin. isVinSegment then requires a regex shape match and isValidVin,
 * which builds a weighted sum of all characters through letterValues and positionWeights and
 * compares the sum modulo 11 with the ninth character.
 */
package ai.torlavio.solutions.file.scanner.validators.a;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class VinCheck implements Validator {
    /**
     * Only upper-case letters match. The second pattern lets an optional single space follow each
     * character, and these spaces are removed before the check-digit test.
     */
    private final static List<String> patterns = Arrays.asList(
            "^[A-Z0-9]{17}$",
            "^([A-Z0-9] ?){17}$"
    );
    private final static ValidatorType type = ValidatorType.VIN;
    private final static WordCategory category = WordCategory.VIN;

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
        if (startToken == null) {
            return null;
        }

        var refined = trimToVin(startToken);
        if (refined != null && isVinSegment(refined)) {
            refined.addCategoryScore(category, 1.0);
            return refined;
        }
        return startToken;
    }

    @Override
    public boolean isValid(String segment) {
        if (segment == null || segment.isEmpty()) {
            return false;
        }

        if (patterns.stream().anyMatch(pattern -> {
            var matches = Pattern.compile(pattern).matcher(segment);
            return matches.matches();
        })) {
            return isValidVin(segment.replace(" ", ""));
        } else {
            return false;
        }
    }

    /**
     * A 17-character token is taken whole and a one-character start is widened with merge(17). Any
     * other length gives null, so refine keeps the start token.
     */
    private WordToken trimToVin(WordToken startToken) {
        var length = startToken.getText().length();
        if (length == 17) {
            return startToken;
        }
        if (length == 1) {
            return startToken.merge(17);
        }
        return null;
    }

    private boolean isVinSegment(WordToken segment) {
        return segment.canMerge() && segment.canSplit() && isValid(segment.getText());
    }

    // The check digit is the ninth character of the VIN
    private static boolean isValidVin(String string) {
        var cleaned = string.toUpperCase();
        var checkValue = computeCheckValue(cleaned);
        if (checkValue == null) {
            return false;
        }
        var providedCheck = cleaned.charAt(8);
        return matchesCheckDigit(checkValue, providedCheck);
    }

    /**
     * Returns null for any character outside A-Z and 0-9, or for a letter whose table value is 0,
     * and this makes isValidVin reject the text. Position nine has weight 0, so the check
     * character never counts toward its own sum.
     */
    @Nullable
    private static Integer computeCheckValue(String cleaned) {
        var sum = 0;
        for (var i = 0; i < 17; i++) {
            var c = cleaned.charAt(i);
            int value;
            if (c >= 'A' && c <= 'Z') {
                value = letterValues[c - 'A'];
                if (value == 0) {
                    return null;
                }
            } else if (c >= '0' && c <= '9') {
                value = c - '0';
            }  else {
                return null;
            }
            sum += positionWeights[i] * value;
        }
        return sum % 11;
    }

    /**
     * A remainder of 10 must appear as 'X', and any other remainder must equal the digit. For
     * example, a sum of 352 gives 352 % 11 = 0 and needs '0', while 351 gives 10 and needs 'X'.
     */
    private static boolean matchesCheckDigit(Integer checkValue, char providedCheck) {
        if (checkValue == 10) {
            return providedCheck == 'X';
        }
        return checkValue == (providedCheck - '0');
    }

    // Transliteration values for A-Z; 0 marks letters not allowed in a VIN
    private final static int[] letterValues = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 0, 7, 0, 9, 2, 3, 4, 5, 6, 7, 8, 9};
    private final static int[] positionWeights = new int[]{8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
}
