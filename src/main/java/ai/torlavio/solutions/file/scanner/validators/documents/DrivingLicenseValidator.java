package ai.torlavio.solutions.file.scanner.validators.documents;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import java.util.Locale;

import lombok.Getter;

public class DrivingLicenseValidator implements Validator {
    @Getter
    private final ValidatorType type = ValidatorType.DRIVING_LICENSE;

    /**
     * Always returns false; only isValidForState performs checks, and it needs a state code.
     */
    @Override
    public boolean isValid(String input) {
        return false;
    }

    /**
     * Delimiters are removed before checking, so "D123-4567" is tested as "D1234567". The state
     * code is case-insensitive, but letters in the number must be uppercase.
     */
    public static boolean isValidForState(String input, String state) {
        String inputWithoutDelimiters = input.replaceAll("[.:/-]", "");

        // The length check runs before the state pattern. Only stripped values of 4 to 19
        // characters reach it, so patterns longer than that never match.
        return inputWithoutDelimiters.length() != 0 && hasValidLength(inputWithoutDelimiters) && matchesStatePattern(inputWithoutDelimiters, state);
    }

    private static boolean hasValidLength(String input) {
        return input.length() < 20 && input.length() > 3;
    }

    /**
     * Unknown state codes fall through to the default branch and return false. Each pattern must
     * match the whole string, because String.matches anchors at both ends.
     */
    private static boolean matchesStatePattern(String input, String state) {
        boolean matched;

        switch (state.toUpperCase(Locale.ROOT)) {
            case "AL", "PA" -> matched = input.matches("\\d{8}"); // \d = 8 digits
            case "AK", "DE" -> matched = input.matches("\\d{7}"); // \d = 7 digits
            case "AZ" -> matched = input.matches("\\d{9}") || input.matches("[A-Z]\\d{8}"); // 9 digits OR 1 alphabetical followed by 8 numeric
            case "AR" -> matched = input.matches("\\D{3}\\d{6}"); // 3 non-digits followed by 6 numeric
            case "CA" -> matched = input.matches("[A-Z]\\d{7}"); // 1 alphabetical followed by 7 numeric
            case "CO" -> matched = input.matches("\\d{9}") || input.matches("[A-Z]{1,2}\\d{3}"); // 9 digits OR 1-2 alphabetical followed by 3 numeric
            case "CT", "CN","MS" -> matched = input.matches("\\d{9}"); // \d = 9 digits
            case "DC", "TN" -> matched = input.matches("\\d{7}") || input.matches("\\d{9}"); // 7 digits OR 9 digits
            case "FL" -> matched = input.matches("[A-Z]{1,2}\\d{12}"); // 1-2 alphabetical followed by 12 numeric
            case "GA" -> matched = input.matches("\\d{7,9}"); // 7 to 9 numeric
            case "HI", "MA" -> matched = input.matches("[A-Z]\\d{8}") || input.matches("\\d{9}"); // 1 alphabetical followed by 8 numeric OR 9 numeric
            case "ID" -> matched = input.matches("\\d{9}") || input.matches("[A-Z]{2}\\d{6}[A-Z]"); // 2 alphabetical followed by 6 numeric and 1 alphabetical OR 9 digits
            case "IL" -> matched = input.matches("[A-Z]\\d{11,12}"); // 1 alphabetical followed by 11-12 digits
            case "IN" -> matched = input.matches("[A-Z]\\d{9}") || input.matches("\\d{9,10}"); // 1 alphabetical followed by 9 numeric OR 9-10 digits
            case "IA" -> matched = input.matches("\\d{9}") || input.matches("\\d{3}[A-Z]{2}\\d{4}"); // 9 digits OR 3 digits followed by 2 alphabetical  followed by 4 digits
            case "KS" -> matched = input.matches("[A-Z]\\d[A-Z]\\d[A-Z]") || input.matches("[A-Z]\\d{8}") || input.matches("\\d{9}"); // 1 alphabetical followed by 1 numeric followed by 1 alphabetical,... OR 1 alphabetical followed by 8 numeric OR 9 numeric
            case "KY" -> matched = input.matches("[A-Z]\\d{8,9}") || input.matches("\\d{9}"); // 1 alphabetical followed by 8-9 digits OR 9 digits
            case "LA", "OR" -> matched = input.matches("\\d{1,9}"); // \d = as few as 1, at most as many as 9
            case "ME" -> matched = input.matches("\\d{7}[A-Z]") || input.matches("\\d{7,8}"); // 7 digits followed by 1 alphabetical OR 7 digits followed by optional digit
            case "MD", "MN" -> matched = input.matches("[A-Z]\\d{12}"); // 1 alphabetical followed by 12 digits
            case "MI" -> matched = input.matches("[A-Z]\\d{10}") || input.matches("[A-Z]\\d{12}"); // 1 alphabetical followed by 10 numbers OR 1 alphabetical followed by 12 numbers
            case "MO" -> matched = input.matches("[A-Z]\\d{5,9}") || input.matches("\\d{8}[A-Z]{2}") || input.matches("\\d{9}") || input.matches("\\d{9}[A-Z]") || input.matches("[A-Z]\\d{9}[R]"); // 1 Alphabetical followed by 5 to 9 digits OR 8 numbers followed by 2 alphabetical OR 9 numbers OR 9 numbers followed by 1 alphabetical OR 1 alphabetical followed by 9 numbers followed by 'R'
            case "MT" -> matched = input.matches("[A-Z]\\d{8}") || input.matches("\\d{9}") || input.matches("\\d{13,14}"); // 1 alphabetical followed by 8 digits OR 9 digits OR 13-14 digits (\d)
            case "NE" -> matched = input.matches("[A-Z]\\d{6,8}"); // 1 alphabetical followed by 6-8 digits (\d)
            case "NV" -> matched = input.matches("\\d{9,10}") || input.matches("\\d{12}") || input.matches("\\d{8}[X]"); // 9 to 10 digits OR 12 digits OR 8 digits followed by 'X'.
            case "NH" -> matched = input.matches("\\d{2}[A-Z]{3}\\d{5}"); // 2 digits followed by 3 Alphabetical characters followed by 5 digits
            case "NJ" -> matched = input.matches("[A-Z]\\d{14}"); // 1 alphabetical followed by 14 digits
            case "NM" -> matched = input.matches("\\d{8,9}"); // 8-9 digits
            // The 19-character alternative (a letter and 18 digits) is always rejected earlier by
            // the length check, which caps input at 19 characters exclusive.
            case "NY" -> matched = input.matches("[A-Z]\\d{7}") || input.matches("[A-Z]\\d{18}") || input.matches("\\d{8,9}") || input.matches("[A-Z]{8}"); // 1 Alphabetical followed by 7 numbers OR 1 alphabetical followed by 18 numbers OR 8-9 numbers OR 8 consecutive alphabetical
            case "NC" -> matched = input.matches("\\d{1,12}"); // 1-12 consecutive digits
            case "ND" -> matched = input.matches("[A-Z]{3}\\d{6}") || input.matches("\\d{9}"); // 3 Alphabetical followed by 6 numbers OR 9 numbers
            case "OH" -> matched = input.matches("[A-Z]\\d{4,8}") || input.matches("[A-Z]{2}\\d{3,7}") || input.matches("\\d{8}"); // 1 alphabetical followed by 4-8 digits OR 2 alphabetical followed by 3-7 digits OR 8 numeric digits
            case "OK" -> matched = input.matches("[A-Z]\\d{9}") || input.matches("\\d{9}"); // 1 alphabetical followed by 9 numeric OR 9 numeric
            case "RI" -> matched = input.matches("\\d{7}[A-Z]\\d{6}"); // 7 numeric followed by 1 alphabetical followed by 6 numeric
            case "SC" -> matched = input.matches("\\d{5,11}"); // 5-11 digits
            case "SD" -> matched = input.matches("\\d{6,10}") || input.matches("\\d{12}"); // 6-10 digits OR 12 digits
            case "TX" -> matched = input.matches("\\d{7,8}"); // 7-8 digits
            case "UT" -> matched = input.matches("\\d{4,10}"); // 4-10 Digits
            case "VT" -> matched = input.matches("\\d{8}") || input.matches("\\d{7}[A]"); // 8 numeric OR 7 numeric followed by 'A'
            case "VI" -> matched = input.matches("[A-Z]\\d{9,11}") || input.matches("\\d{9}"); // 1 alphabetical followed by 9-11 digits OR 9 numeric
            // Both conditions must hold: the pattern starts with 1-7 letters, and the length
            // must be exactly 12.
            case "WA" -> matched = input.matches("[A-Z]{1,7}[A-Z\\d*]*") && input.length() == 12; // 1-7 alphabetical characters followed by alphanumerics or '*', totaling a length of 12
            case "WV" -> matched = input.matches("\\d{7}") || input.matches("[A-Z]{1,2}\\d{5,6}"); // 7 digits OR 1-2 Alphabetical, followed by 5 to 6 numbers
            case "WI" -> matched = input.matches("[A-Z]\\d{13}"); // 1 alphabetical followed by 13 digits
            case "WY" -> matched = input.matches("\\d{9,10}"); // 9 or 10 numeric digits
            default -> matched = false;
        }


        return matched;
    }
}
