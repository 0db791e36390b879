/*
 * Recognises building (house) numbers among word tokens and gives matching tokens a score of 1.0
 * for the house-number category. refine first tries to join a short token with the short token
 * after it across a "/" separator. If that joined candidate fails isValid, it checks the token on
 * its own. isValid accepts only text that starts with a digit, in three forms: short slash forms
 * of up to three sections, short forms of digits followed by letters, and longer text that fits
 * maxLength and matches pattern. Plain numbers of four or more digits are rejected.
 */
package ai.torlavio.solutions.file.scanner.validators.words;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;
import ai.torlavio.solutions.file.scanner.validators.Validator;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class BuildingNumberValidator implements Validator{
    protected static final ValidatorType type = ValidatorType.BUILDING_NUMBER;
    protected static final WordCategory category = WordCategory.HOUSE_NUMBER;
    /**
     * Consulted only for text that reaches the final branch of isValid: text of length 4 or more
     * with no slash, or slash text of 12 or more characters.
     */
    protected Pattern pattern;
    protected int maxLength = 10;

    @Override
    public ValidatorType getType() {
        return type;
    }

    @Override
    public WordCategory getWordCategory() {
        return category;
    }

    @Override
    public boolean requiresDictionary() {
        return true;
    }

    @Override
    public WordToken refine(WordToken token, WordDictionary dictionary) {
        // Joining needs both tokens to be shorter than 4 characters and the separator between them
        // to be exactly "/". The next token must also not be followed by a separator starting with
        // "/". For example "12" "/" "3a" followed by a space becomes the candidate "12/3a".
        if (token.getText().length()<4 && token.getNext() != null && token.getTrailingSeparator() != null
                && "/".equals(token.getTrailingSeparator().getContent())
                && token.getNext().getText().length()<4 && (token.getNext().getTrailingSeparator() == null
                    || (token.getNext().getTrailingSeparator().getContent() != null
                    && !token.getNext().getTrailingSeparator().getContent().startsWith("/")))) {
            WordToken building = token.joinWithSeparator(2, "/");
            // If the candidate fails, the original token is checked alone below.
            if (isValid(building.getText())) {
                building.addCategoryScore(category, 1.0);
                return building;
            }
        }
        if (isValid(token.getText())) {
            token.addCategoryScore(category, 1.0);
            return token;
        }
        return token;
    }

    @Override
    public boolean isValid(String text) {
        try {
            if (StringUtils.isBlank(text))
                return false;
            if (!Character.isDigit(text.charAt(0)))
                return false;
            // "1234" fails here, while "123" goes on to the short-text branch.
            if (text.length()>=4 && StringUtils.isNumeric(text))
                return false;
            // Example "13/32a/4" gives parts 13, 32a and 4. For "32a", the digit scan stops at
            // index 2 and the letter scan ends at index 3, which equals the length, so it passes.
            // Empty parts, as in "12//3", are skipped.
            if (text.contains("/") && text.length()<12) {
                // all sections should be numeric but allow one character like 13/32a/4
                String[] parts = text.split("/");
                if (parts.length>3)
                    return false;
                for (String part : parts) {
                    if (!part.isEmpty() && (!StringUtils.isNumeric(part)  || part.length()>=4)) {
                        if (!Character.isDigit(part.charAt(0)))
                            return false;
                        if (part.length() >= 4)
                            return false;
                        // Any digit after a letter stops the second scan before the end, so "3a4"
                        // fails.
                        int idx = 0;
                        while (idx < part.length() && Character.isDigit(part.charAt(idx))) {
                            idx++;
                        }
                        while (idx < part.length() && !Character.isDigit(part.charAt(idx))) {
                            idx++;
                        }
                        if (idx!=part.length())
                            return false;
                    }
                }
                return true;
            }
            else if (text.length()<4) {
                if (StringUtils.isNumeric(text))
                    return true;
                // digits followed only by non-digit characters
                int idx = 0;
                while (idx < text.length() && Character.isDigit(text.charAt(idx))) {
                    idx++;
                }
                while (idx < text.length() && !Character.isDigit(text.charAt(idx))) {
                    idx++;
                }
                // "12a" scans to 3 of 3 and passes; "1a2" stops at index 2 and fails.
                return idx==text.length();
            }
            // otherwise check the length before the regex match
            return text.length()<=maxLength && pattern.matcher(text).matches();
        }
        catch (Exception e) {
            // Any unexpected exception is logged and treated as not a building number.
            log.error("Problem with string "+text,e);
            return false;
        }
    }
}
