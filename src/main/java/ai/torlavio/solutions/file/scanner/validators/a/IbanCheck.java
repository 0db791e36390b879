/*
 * Recognises IBANs written compactly, in space-separated groups of four, or wrapped across a line
 * break, and scores them as IBAN. refine widens the start token through trimToIban. isIbanSegment
 * then requires a mergeable, splittable span whose text passes isValid, which needs a regex shape
 * match and then commons-validator's IBANValidator on the text with whitespace removed and
 * upper-cased.
 */
package ai.torlavio.solutions.file.scanner.validators.a;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.IBANValidator;

public class IbanCheck implements Validator {
    /**
     * The third pattern uses \R, so one line break may stand in for a space between groups. In the
     * grouped forms the country code may be followed directly by the check digits or by one space.
     */
    private final static List<String> patterns = Arrays.asList(
            "^[A-Za-z]{2}\\d{2}[A-Za-z0-9]{11,30}$",
            "^[A-Za-z]{2}\\s?\\d{2}(?: [A-Za-z0-9]{4}){2,9}(?: [A-Za-z0-9]{1,4})?$",
            "^[A-Za-z]{2}\\s?\\d{2}(?: [A-Za-z0-9]{4}){0,8}\\R[A-Za-z0-9]{4}(?: [A-Za-z0-9]{4}){0,8}(?: [A-Za-z0-9]{1,4})?$"
    );
    private final static ValidatorType type = ValidatorType.IBAN;
    private final static WordCategory category = WordCategory.IBAN;

    @Override
    public ValidatorType getType() {
        return type;
    }

    @Override
    public WordCategory getWordCategory() {
        return category;
    }

    @Override
    public WordToken refine(WordToken startToken, WordDictionary dictionary) {
        if (startToken == null) {
            return null;
        }
        var refined = trimToIban(startToken);
        if (refined != null && isIbanSegment(refined)) {
            refined.addCategoryScore(category, 1.0);
            return refined;
        }
        return startToken;
    }

    @Override
    public boolean isValid(String segment) {
        if (segment == null || segment.isEmpty()) {
            return false;
        }
        if (patterns.stream().anyMatch(pattern -> {
            var matches = Pattern.compile(pattern).matcher(segment);
            return matches.matches();
        })) {
            // Removing all whitespace, including a line break, and upper-casing turns a lower-case
            // or grouped form into the compact form before the library check.
            return isValidIban(segment.replaceAll("\\s+", "").toUpperCase());
        } else {
            return false;
        }

    }

    /**
     * Starts of 15 or more characters are taken whole, and lengths 4, 2 and 1 are widened by
     * merge(7), merge(8) and merge(28). Any other length gives null, so refine keeps the start
     * token.
     */
    private WordToken trimToIban(WordToken startToken) {
        var length = startToken.getText().length();
        if (length >= 15) {
            return startToken;
        }
        if (length == 4) {
            return startToken.merge(7);
        }
        if (length == 2) {
            return startToken.merge(8);
        }
        if (length == 1) {
            return startToken.merge(28);
        }
        return null;
    }

    private boolean isIbanSegment(WordToken segment) {
        return segment.canMerge() && segment.canSplit() && isValid(segment.getText());
    }

    private boolean isValidIban(String number) {
        var ibanValidator = new IBANValidator();
        return ibanValidator.isValid(number);
    }
}
