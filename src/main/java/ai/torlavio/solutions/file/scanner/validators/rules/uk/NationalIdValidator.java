/*
 * Checks a ten-digit identifier whose last digit is a mod-11 control digit computed over the first
 * nine.
 */
package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class NationalIdValidator implements Validator {

    @Getter
    private final ValidatorType type = ValidatorType.NATIONAL_ID;

  @Override
    public boolean isValid(String s) {
        // Dots, colons and slashes are removed, but hyphens and spaces are not, so "123-456-7801"
        // fails the length test; a null input throws.
        s = s.replaceAll("[.:/]", "");

        if (s.isEmpty() || !hasValidLength(s)) {
            return false;
        }

        return hasValidChecksum(s);
    }

    private static boolean hasValidLength(String s) {
        return s.length() == 10 && StringUtils.isNumeric(s);
    }

    // weighted sum of the first nine digits gives the expected control digit
    private static boolean hasValidChecksum(String s) {
        // The result is i = 11 - (sum % 11), so it ranges from 1 to 11. For example, 1234567801
        // sums to 10+18+24+28+30+30+28+24+16 = 208, 208 % 11 = 10, so i = 1, which matches the
        // last digit 1.
        int i = (11 - (10 * (s.charAt(0) - '0') + 9 * (s.charAt(1) - '0') + 8 * (s.charAt(2) - '0')
                + 7 * (s.charAt(3) - '0') + 6 * (s.charAt(4) - '0') + 5 * (s.charAt(5) - '0') + 4
                * (s.charAt(6) - '0') + 3 * (s.charAt(7) - '0') + 2 * (s.charAt(8) - '0')) % 11);
        // A result of 10 cannot be a single control digit, so the number is rejected. A result of
        // 11 means the sum divides evenly by 11, and it pairs with a last digit of 0.
        if (i == 10) {
            return false;
        }
        if (i == 11 && (s.charAt(9) - '0' == 0)) {
            return true;
        }
        return i == (s.charAt(9) - '0');
    }
}
