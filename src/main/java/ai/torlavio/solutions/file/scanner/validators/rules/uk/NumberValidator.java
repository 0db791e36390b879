/*
 * Recognises short building-style numbers such as 12, 12A or number ranges, reusing
 * BuildingNumberValidator with its pattern and maximum length replaced. refine first tries to join
 * a short token, a hyphen or en-dash separator and a short next token into one range token. If
 * that fails, it checks the token alone. Whichever passes isValid gets a category score of 1.
 */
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

    // configures the settings of the base class
    {
        // Allows optional digits, optional letters and an optional one-half sign, as in "7½" or
        // "12A". A dash is not allowed, so ranges depend on RANGE_PATTERN.
        pattern = Pattern.compile("\\b\\d*[A-Za-z]*[\u00bd]?\\b");
        maxLength = 10;
    }

    static final Pattern RANGE_PATTERN = Pattern.compile("\\b\\d+\\s*[-\u2013]\\s*\\d+\\b");


    @Override
    public WordToken refine(WordToken wordToken, WordDictionary dictionary) {
        if (wordToken.getText().length() < 5
                && wordToken.getNext() != null
                && wordToken.getTrailingSeparator() != null
                && ("\u2013".equals(wordToken.getTrailingSeparator().getContent().trim()) || "-".equals(wordToken.getTrailingSeparator().getContent().trim()))
                && wordToken.getNext().getText().length() < 5) {
            // For "12", "–" and "14", joinWithSeparator is given "-" whatever the original dash
            // was, and the joined text "12-14" matches RANGE_PATTERN.
            WordToken range = wordToken.joinWithSeparator(2, "-");
            if (isValid(range.getText())) {
                range.addCategoryScore(category, 1d);
                return range;
            }
        }

        // A failed range attempt falls through to the single token, which is returned unscored if
        // it also fails.
        if (isValid(wordToken.getText())) {
            wordToken.addCategoryScore(category, 1d);
            return wordToken;
        }
        return wordToken;
    }

    @Override
    public boolean isValid(String s) {
        try {
            if (StringUtils.isBlank(s)) {
                return false;
            }

            // The first character must be a digit, so letter-only strings fail even though pattern
            // would accept them.
            if (!Character.isDigit(s.charAt(0))) {
                return false;
            }

            // Five or more plain digits are rejected, as with "12345". A range such as
            // "12345-12346" passes this test because the hyphen is not numeric.
            if (s.length() >= 5 && StringUtils.isNumeric(s)) {
                return false;
            }

            // Ranges are checked before pattern, because pattern would reject the dash.
            if (RANGE_PATTERN.matcher(s).matches()) {
                return true;
            }

            if (!pattern.matcher(s).matches()) {
                return false;
            }
        } catch (Exception e) {
            // Any runtime failure while checking is logged and treated as not valid.
            log.error("Problem with string " + s, e);
            return false;
        }

        return true;
    }
}
