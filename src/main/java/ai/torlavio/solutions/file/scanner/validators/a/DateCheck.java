/*
 * Recognises calendar dates in scanned text and scores matching token spans as DATE. refine lets
 * extractDate choose a span, then isDate strips a trailing "r" or "r." suffix, parses the text
 * with the shared formatter and keeps only dates inside the fixed bounds. isValid runs the same
 * test on a plain string after first requiring ten characters.
 */
package ai.torlavio.solutions.file.scanner.validators.a;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DateCheck implements Validator {
    private final static ValidatorType type = ValidatorType.DATE;
    private final static WordCategory category = WordCategory.DATE;
    /**
     * Optional sections are tried in list order and the first one that parses wins, so
     * "03-04-2020" is read as day 3, month 4 through dd-MM-yyyy and never through MM-dd-yyyy.
     */
    private final static DateTimeFormatter formatter = new DateTimeFormatterBuilder()
            .appendOptional(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
            .appendOptional(DateTimeFormatter.ofPattern("d-MM-yyyy"))
            .appendOptional(DateTimeFormatter.ofPattern("MM-dd-yyyy"))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy-dd-MM"))
            .appendOptional(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            .appendOptional(DateTimeFormatter.ofPattern("d.MM.yyyy"))
            .appendOptional(DateTimeFormatter.ofPattern("MM.dd.yyyy"))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy.MM.dd"))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy.dd.MM"))
            .appendOptional(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            .appendOptional(DateTimeFormatter.ofPattern("d/MM/yyyy"))
            .appendOptional(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy/dd/MM"))
            .toFormatter();
    /**
     * Both bounds are inclusive in isDate: 1900-01-01 and 2100-12-01 pass, while 2100-12-15 does
     * not.
     */
    private final static LocalDate minDate = LocalDate.of(1900, 1, 1);
    private final static LocalDate maxDate = LocalDate.of(2100, 12, 1);

    @Override
    public ValidatorType getType() {
        return type;
    }

    @Override
    public WordCategory getWordCategory() {
        return category;
    }

    /**
     * For non-null input a token always comes back: either the chosen span carrying a DATE score
     * of 1.0 when its text is a date, or the untouched start token.
     */
    @Override
    public WordToken refine(WordToken startToken, WordDictionary dictionary) {
        if (startToken == null) {
            return null;
        }

        var refinedDate = extractDate(startToken);
        if (refinedDate != null && isDate(refinedDate.getText())) {
            refinedDate.addCategoryScore(category, 1.0);
            return refinedDate;
        }
        return startToken;
    }

    @Override
    public boolean isValid(String segment) {
        if (segment == null) {
            return false;
        }
        var cleaned = normalizeText(segment);
        // Only ten-character text goes on after normalising, so "05.11.2021 r." passes this step
        // while "5.11.2021" is rejected here, even though a d pattern could parse it.
        if (cleaned.length() != 10) {
            return false;
        }
        return isDate(cleaned);
    }

    /**
     * Ten-character tokens are used as they are and lengths 1, 2 and 4 are widened with merge(3).
     * Any other length returns null, so refine falls back to the start token.
     */
    private WordToken extractDate(WordToken startToken) {
        var length = startToken.getText().length();
        if (length == 10) {
            return startToken;
        }
        if (!(length == 2 || length == 4)) {
            if (length == 1) {
                return startToken.merge(3);
            }
            return null;
        } else {
            return startToken.merge(3);
        }
    }

    private static boolean isDate(String text) {
        try {
            var date = LocalDate.parse(normalizeText(text), formatter);
            return !date.isAfter(maxDate) && !date.isBefore(minDate);
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    // Trims, lower-cases and drops a trailing "r" or "r." suffix
    private static String normalizeText(String text) {
        if (text == null) {
            return null;
        }
        // Lower-casing comes first, so "R." is stripped too; e.g. " 12.05.2020 R. " becomes
        // "12.05.2020".
        return text.trim().toLowerCase().replaceAll("\\s*r\\.?$", "");
    }

}
