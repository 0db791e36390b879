/*
 * Checks social security numbers in dashed form: the digits must number nine and the dashed text
 * must pass an area, group and serial pattern; the reported type is DOCUMENT_ID.
 */
package ai.torlavio.solutions.file.scanner.validators.documents;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class SocialSecurityNumberValidator implements Validator {
    @Getter
    private final ValidatorType type = ValidatorType.DOCUMENT_ID;

    @Override
    public boolean isValid(String input) {
        // Dashes are kept here because the pattern needs them, so 123456789 passes the digit count
        // but fails the pattern.
        String inputWithoutDots = input.replaceAll("[.:/]", "");
        String inputWithoutDash = inputWithoutDots.replaceAll("[-]", "");

        return !input.isEmpty() && isNineDigitNumeric(inputWithoutDash) && matchesSsnPattern(inputWithoutDots);
    }

    private static boolean isNineDigitNumeric(String input) {
        return input.length() == 9 && StringUtils.isNumeric(input);
    }

    private static boolean matchesSsnPattern(String input) {
        Pattern pattern;

        // Rejects area 000, 666 or 900-999, group 00 and serial 0000; 666-12-3456 fails.
        pattern = Pattern.compile("^(?!666|000|9\\d{2})\\d{3}-(?!00)\\d{2}-(?!0{4})\\d{4}$");

        if (input == null) {
            return false;
        }

        return pattern.matcher(input).matches();
    }
}
