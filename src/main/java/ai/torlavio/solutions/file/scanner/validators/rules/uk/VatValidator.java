/*
 * Checks an identifier of two letters, six digits and an optional suffix letter under the TAX_ID
 * type. It first checks the shape through DigitUtils.digitValue, then rejects disallowed prefix
 * letters, prefixes and suffixes.
 */
package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.security.DigitUtils;

public class VatValidator implements Validator {

    private static final ValidatorType validatorType = ValidatorType.TAX_ID;
    private static final WordCategory wordCategory = WordCategory.TAX_ID;

    @Override
    public ValidatorType getType() {
        return validatorType;
    }

    @Override
    public WordCategory getWordCategory() {
        return wordCategory;
    }

    @Override
    public boolean isValid(String s) {
        // Removes dots, colons, slashes and hyphens, then uppercases. Spaces stay, so a spaced
        // form fails the length test, and a null input throws.
        s = s.replaceAll("[.:/-]", "").toUpperCase();

        if (s.length() == 0 || !hasValidShape(s)) {
            return false;
        }

        return hasValidPrefix(s);
    }

    // two letters, six digits and an optional trailing letter
    private static boolean hasValidShape(String s) {
        if (!(s.length() == 9 || s.length() == 8)) {
            return false;
        }
        for (int i = 0; i < 2; i++) {
            // A digit value of 10 or more marks each of the first two characters as a non-digit.
            if (DigitUtils.digitValue(s.charAt(i)) < 10) {
                return false;
            }
        }
        for (int i = 2; i < 8; i++) {
            if (DigitUtils.digitValue(s.charAt(i)) < 0 || DigitUtils.digitValue(s.charAt(i)) > 9) {
                return false;
            }
        }
        if (s.length() == 9) {
            // A ninth character must likewise have a digit value of 10 or more.
            return DigitUtils.digitValue(s.charAt(8)) >= 10;
        }
        return true;
    }

    private static boolean hasValidPrefix(String s) {
        // Neither of the first two characters may be D, F, I, Q, U or V, and the second character
        // may not be O.
        for (char c : new char[]{'D', 'F', 'I', 'Q', 'U', 'V'}) {
            if (s.charAt(0) == c || s.charAt(1) == c) {
                return false;
            }
        }
        if (s.charAt(1) == 'O') {
            return false;
        }
        String prefix = s.substring(0, 2);
        // These listed two-character prefixes are refused outright.
        if (prefix.equals("BG")
                || prefix.equals("GB")
                || prefix.equals("NK")
                || prefix.equals("TN")
                || prefix.equals("NT")
                || prefix.equals("ZZ")) {
            return false;
        }
        // Without a suffix the check ends here; with one, only A, B, C, D, F, M or P pass. For
        // example, "AB123456C" passes the shape and prefix checks and ends in C, so it is valid.
        if (s.length() == 8) {
            return true;
        }
        for (char c : new char[]{'A', 'B', 'C', 'D', 'F', 'M', 'P'}) {
            if (s.charAt(8) == c) {
                return true;
            }
        }
        return false;
    }
}
