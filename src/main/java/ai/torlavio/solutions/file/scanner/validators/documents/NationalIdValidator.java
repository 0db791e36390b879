/*
 * Checks national ID numbers: isValid strips periods, colons, slashes and dashes, then requires
 * exactly nine digits and a permitted two-digit prefix.
 */
package ai.torlavio.solutions.file.scanner.validators.documents;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public class NationalIdValidator implements Validator {
    @Getter
    private final ValidatorType type = ValidatorType.NATIONAL_ID;

    @Override
    public boolean isValid(String input) {
        String inputWithoutDots = input.replaceAll("[.:/-]", "");

        return !input.isEmpty() && hasNineDigits(inputWithoutDots) && matchesNationalIdPattern(inputWithoutDots);
    }

    private static boolean hasNineDigits(String input) {
        return input.length() == 9 && StringUtils.isNumeric(input);
    }

    private static boolean matchesNationalIdPattern(String input) {
        Pattern pattern;
        // Nine digits match only when the optional prefix group takes the first two, so 701234567
        // fails because 70 is excluded, while 121234567 passes via 1[0-6].
        pattern = Pattern.compile("^([0][1-6]|1[0-6]|(?!70)[27][0-7]|(?!31)[35][0-9]|[468][0-8]|9[0-589])?\\d{7}$");

        if (input == null) {
            return false;
        }

        return pattern.matcher(input).matches();
    }

}
