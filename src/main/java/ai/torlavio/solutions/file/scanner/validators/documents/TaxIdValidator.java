package ai.torlavio.solutions.file.scanner.validators.documents;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import lombok.Getter;

public class TaxIdValidator implements Validator {
    @Getter
    private final ValidatorType type = ValidatorType.TAX_ID;

    @Override
    public boolean isValid(String input) {
        // Delimiters are removed, so "9XX-XX-XXXX" must become exactly 9 characters.
        String inputWithoutDots = input.replaceAll("[.:/-]", "").toUpperCase();

        return inputWithoutDots.length() == 9 && isValidTaxIdRange(inputWithoutDots);
    }

    private static boolean isValidTaxIdRange(String input) {
        // Only all-digit values starting with 9 are accepted. Digits 4 and 5 (substring 3..5) must
        // be 50-65, 70-88, 90-92 or 94-99; for example, 912-93-4567 gives 93 and is rejected.
        if (input.matches("[9]\\d{8}")) {
            // the 4th and 5th digits must fall into one of the accepted ranges
            int i = Integer.parseInt(input.substring(3, 5));

            if (i >= 50 && i <= 65) return true;
            if (i >= 70 && i <= 88) return true;
            if (i >= 90 && i <= 92) return true;
            return i >= 94 && i <= 99;
        }

        return false;
    }
}
