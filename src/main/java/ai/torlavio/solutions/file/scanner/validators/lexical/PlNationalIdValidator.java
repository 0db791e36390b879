package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.regex.Pattern;

/**
 * Recognises the Polish personal number (PESEL): eleven digits holding the birth date, with the
 * century coded into the month, and a weighted check digit.
 */
public class PlNationalIdValidator implements Validator {

    private static final Pattern PESEL_PATTERN = Pattern.compile("\\d{11}");
    /**
     * One weight for each of the first ten digits; the eleventh is the check digit.
     */
    private static final int[] WEIGHTS = { 1, 3, 7, 9, 1, 3, 7, 9, 1, 3 };

    private static final ValidatorType validatorType = ValidatorType.NATIONAL_ID;
    private static final WordCategory wordCategory = WordCategory.NATIONAL_ID;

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

        if (wordToken.canMerge() && wordToken.canSplit() && isValid(wordToken.getText())) {
            wordToken.addCategoryScore(wordCategory, 1.0);
        }
        return wordToken;
    }

    @Override
    public boolean isValid(String s) {
        if (s == null || !PESEL_PATTERN.matcher(s).matches()) {
            return false;
        }
        return checksumValid(s) && hasBirthDate(s);
    }

    // weighted sum of the first ten digits; the check digit completes it to a multiple of 10
    private static boolean checksumValid(String s) {
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (s.charAt(i) - '0') * WEIGHTS[i];
        }
        // For example, a weighted sum of 101 needs check digit 9 and a sum of 100 needs 0, hence
        // the outer modulo.
        return (10 - sum % 10) % 10 == s.charAt(10) - '0';
    }

    // the month carries the century: +80 for 1800s, +0 for 1900s, +20, +40, +60 for 2000s to 2200s
    private static boolean hasBirthDate(String s) {
        int year = Integer.parseInt(s.substring(0, 2));
        int month = Integer.parseInt(s.substring(2, 4));
        int day = Integer.parseInt(s.substring(4, 6));
        // Months 1-12 give 0, 21-32 give 1, 41-52 give 2, 61-72 give 3 and 81-92 give 4, which
        // falls to the default.
        int century = switch (month / 20) {
            case 0 -> 1900;
            case 1 -> 2000;
            case 2 -> 2100;
            case 3 -> 2200;
            default -> 1800;
        };
        try {
            // For example, year 05, month 21, day 14 is 2005-01-14. Month 0, months 13 to 19, and
            // days that do not exist, such as 30 February, throw and are rejected.
            LocalDate.of(century + year, month % 20, day);
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }
}
