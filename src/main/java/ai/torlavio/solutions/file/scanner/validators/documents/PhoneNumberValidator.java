/*
 * Accepts ten-digit phone numbers after removing periods, colons, slashes and dashes, rejecting
 * any non-digit and a leading zero.
 */
package ai.torlavio.solutions.file.scanner.validators.documents;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import java.util.Set;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class PhoneNumberValidator implements Validator {
    @Getter
    private final ValidatorType type = ValidatorType.PHONE_NUMBER;
    private static Set<Integer> allowedCodes;

    @Override
    public boolean isValid(String input) {
        // Spaces and parentheses are kept, so 555 123 4567 fails the length check, while
        // 555-123-4567 becomes 5551234567 and passes.
        String inputWithoutDashOrDotOrSlash = input.replaceAll("[.:/-]", "");

        return inputWithoutDashOrDotOrSlash.length() != 0 && hasTenDigits(inputWithoutDashOrDotOrSlash) && isNumericWithoutLeadingZero(inputWithoutDashOrDotOrSlash);
    }

    private static boolean hasTenDigits(String input) {
        return input.length() == 10;
    }

    private static boolean isNumericWithoutLeadingZero(String input) {
        // The zero check runs only after isNumeric succeeds, so 0551234567 is rejected.
        return StringUtils.isNumeric(input) && input.charAt(0) != '0';
    }
}
