/*
 * Checks a sixteen-character identifier position by position, using ranges of
 * DigitUtils.digitValue.
 */
package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.security.DigitUtils;

public class DrivingLicenseValidator implements Validator {

    private static final ValidatorType validatorType = ValidatorType.DRIVING_LICENSE;

    @Override
    public ValidatorType getType() {
        return validatorType;
    }

    @Override
    public boolean isValid(String s) {
        // A null input throws here. Any length other than 16 is rejected before any character is
        // read, so hasValidFormat never indexes past the end of the string.
        if (s.isEmpty() || !hasValidLength(s)) {
            return false;
        }

        return hasValidFormat(s);
    }

    private static boolean hasValidLength(String s) {
        return s.length() == 16;
    }

    private static boolean hasValidFormat(String s) {
        // Positions 0 to 4 must have a digit value of 9 or more.
        for (int i = 0; i < 5; i++) {
            if (DigitUtils.digitValue(s.charAt(i)) < 9) {
                return false;
            }
        }
        // Positions 5, 7, 9 and 10 must have digit values from 0 to 9; position 6 may be at most
        // 6, and position 8 at most 3.
        if (DigitUtils.digitValue(s.charAt(5)) < 0 || DigitUtils.digitValue(s.charAt(5)) > 9) {
            return false;
        }
        if (DigitUtils.digitValue(s.charAt(6)) < 0 || DigitUtils.digitValue(s.charAt(6)) > 6) {
            return false;
        }
        if (DigitUtils.digitValue(s.charAt(7)) < 0 || DigitUtils.digitValue(s.charAt(7)) > 9) {
            return false;
        }
        if (DigitUtils.digitValue(s.charAt(8)) < 0 || DigitUtils.digitValue(s.charAt(8)) > 3) {
            return false;
        }
        if (DigitUtils.digitValue(s.charAt(9)) < 0 || DigitUtils.digitValue(s.charAt(9)) > 9) {
            return false;
        }
        if (DigitUtils.digitValue(s.charAt(10)) < 0 || DigitUtils.digitValue(s.charAt(10)) > 9) {
            return false;
        }
        // Positions 11 and 12 again need a value of 9 or more; positions 13 to 15 are not checked
        // at all.
        for (int i = 11; i < 13; i++) {
            if (DigitUtils.digitValue(s.charAt(i)) < 9) {
                return false;
            }
        }

        return true;
    }
}
