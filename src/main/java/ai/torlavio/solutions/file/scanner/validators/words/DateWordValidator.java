/*
 * Recognises dates spread over consecutive word tokens and gives an accepted merged token a score
 * of 1.0 for the DATE category. refine asks the token to merge with the tokens after it and keeps
 * the merged token only if its text parses as a date; otherwise the original token is returned
 * unscored. Parsing flattens line breaks and collapses whitespace, then tries a full date through
 * dateReplacements and dateFormatter. If that fails, it tries a month and year through
 * monthReplacements and monthFormatter. Both results must lie between the two inclusive bounds.
 * The replacement maps and formatters are static, shared by all instances, and not filled in this
 * class, so their contents decide which forms parse.
 */
package ai.torlavio.solutions.file.scanner.validators.words;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;
import ai.torlavio.solutions.file.scanner.validators.Validator;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class DateWordValidator implements Validator {
    protected static final ValidatorType type = ValidatorType.DATE_WORD;
    protected static final WordCategory category = WordCategory.DATE;
    /**
     * Both bounds are inclusive: 1900-01-01 and 2100-01-01 pass, while 2100-01-02 fails.
     */
    private static final LocalDate minDate = LocalDate.of(1900,1,1);
    private static final LocalDate maxDate = LocalDate.of(2100, 1, 1);
    // patterns are matched against lower-cased text
    protected static final LinkedHashMap<Pattern, String> dateReplacements = new LinkedHashMap<>();
    /**
     * Insertion order sets priority, because only the first pattern that finds a match is applied.
     */
    protected static final LinkedHashMap<Pattern, String> monthReplacements = new LinkedHashMap<>();
    private static final Pattern whitespacePattern = Pattern.compile("\\s+");
    /**
     * Removes a trailing "r" or "r." and any spaces before it, but only from full-date text. For
     * example "12.05.2020 r." becomes "12.05.2020".
     */
    private static final Pattern trailingAbbreviation = Pattern.compile("\\s*r\\.?$");
    private static final String lineSeparator = System.lineSeparator();
    protected static DateTimeFormatter monthFormatter = null;
    protected static DateTimeFormatter dateFormatter = null;

    @Override
    public ValidatorType getType() {
        return type;
    }

    @Override
    public WordCategory getWordCategory() {
        return category;
    }

    @Override
    public WordToken refine(WordToken word, WordDictionary dictionary) {
        if (word!=null) {
            WordToken date = nextWords(word);
            if (date!=null && isDateText(date.getText())) {
                date.addCategoryScore(category, 1.0);
                return date;
            }
        }
        return word;
    }

    @Override
    public boolean isValid(String word) {
        if (word == null)
            return false;
        return isDateText(word);
    }

    private WordToken nextWords(WordToken single){
        // A first token shorter than 3 characters asks merge for 3; any longer token asks for 2.
        if (single.getText().length()<3) {
            return single.merge(3);
        }
        else {
            return single.merge(2);
        }
    }

    private static boolean isDateText(String string) {
        if (string == null || string.trim().isEmpty()) {
            return false;
        }
        // The platform line separator is replaced first so that a two-character "\r\n" is handled
        // as one unit before single "\n" and "\r".
        String normalized = string.replace(lineSeparator, " ")
                .replace("\n", " ")
                .replace("\r", " ")
                .trim();
        normalized = whitespacePattern.matcher(normalized).replaceAll(" ");
        // The full-date form is tried before the month-year form.
        return parsesAsFullDate(normalized) || parsesAsMonthYear(normalized);
    }

    private static boolean parsesAsFullDate(String input) {
        String normalized = applyDateReplacements(input);
        try {
            LocalDate parsed = LocalDate.parse(stripTrailingAbbreviation(normalized), dateFormatter);
            return !parsed.isAfter(maxDate) && !parsed.isBefore(minDate);
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    protected static boolean parsesAsMonthYear(String input) {
        String normalized = applyMonthReplacements(input);
        try {
            // A month and year is mapped to its first day so that the same bounds apply; December
            // 2099 becomes 2099-12-01 and passes.
            LocalDate parsed = YearMonth.parse(normalized, monthFormatter).atDay(1);
            return !parsed.isAfter(maxDate) && !parsed.isBefore(minDate);
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    // applies the first matching replacement, or returns the input unchanged
    private static String applyDateReplacements(String input) {
        // Matching runs on lowercased text, so replaced output is lowercase while unmatched input
        // keeps its original case.
        String normalized = input.toLowerCase();
        for (Map.Entry<Pattern, String> entry : dateReplacements.entrySet()) {
            Matcher matcher = entry.getKey().matcher(normalized);
            if (matcher.find()) {
                // Every match of that first pattern is replaced; later entries are not tried.
                return matcher.replaceAll(entry.getValue());
            }
        }
        return input;
    }

    // applies the first matching replacement, or returns the input unchanged
    private static String applyMonthReplacements(String input) {
        String normalized = input.toLowerCase();
        for (Map.Entry<Pattern, String> entry : monthReplacements.entrySet()) {
            Matcher matcher = entry.getKey().matcher(normalized);
            if (matcher.find()) {
                return matcher.replaceAll(entry.getValue());
            }
        }
        return input;
    }

    private static String stripTrailingAbbreviation(String string) {
        // Null passes through unchanged; otherwise the text is trimmed and lowercased before the
        // suffix is removed.
        return string == null ? null : trailingAbbreviation.matcher(string.trim().toLowerCase()).replaceAll("");
    }

}
