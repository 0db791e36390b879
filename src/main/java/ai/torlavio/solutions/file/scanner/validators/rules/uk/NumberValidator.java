package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.words.BuildingNumberValidator;

import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class NumberValidator extends BuildingNumberValidator implements Validator {

    // configures the shared settings of the base class
    static {
        pattern = Pattern.compile("\\b\\d*[A-Za-z]*[\u00bd]?\\b");
        maxLength = 10;
    }

    static final Pattern RANGE_PATTERN = Pattern.compile("\\b\\d+\\s*[-\u2013]\\s*\\d+\\b");


    @Override
    public WordToken refine(WordToken d1, WordDictionary dictionary) {
        // Joins two short parts around a hyphen or en dash into a range such as "12-14" before
        // testing the single token.
        if (d1.getText().length() < 5
                && d1.getNext() != null
                && d1.getTrailingSeparator() != null
                && ("\u2013".equals(d1.getTrailingSeparator().getContent().trim()) || "-".equals(d1.getTrailingSeparator().getContent().trim()))
                && d1.getNext().getText().length() < 5) {
            WordToken d2 = d1.joinWithSeparator(2, "-");
            if (isValid(d2.getText())) {
                d2.addCategoryScore(category, 1d);
                return d2;
            }
        }

        if (isValid(d1.getText())) {
            d1.addCategoryScore(category, 1d);
            return d1;
        }
        return d1;
    }

    @Override
    public boolean isValid(String s) {
        try {
            if (StringUtils.isBlank(s)) {
                return false;
            }

            if (!Character.isDigit(s.charAt(0))) {
                return false;
            }

            // Pure digit strings of five or more characters are rejected, which keeps longer
            // numbers out of this category.
            if (s.length() >= 5 && StringUtils.isNumeric(s)) {
                return false;
            }

            // The range check comes before the word pattern because that pattern does not allow a
            // dash.
            if (RANGE_PATTERN.matcher(s).matches()) {
                return true;
            }

            if (!pattern.matcher(s).matches()) {
                return false;
            }
        } catch (Exception e) {
            log.error("Problem with string " + s, e);
            return false;
        }

        return true;
    }
}
