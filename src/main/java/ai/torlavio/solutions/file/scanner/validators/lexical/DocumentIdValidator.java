/*
 * Recognises identity-document numbers made of three letters and six digits, either bare, spaced
 * out, labelled with "seria"/"nr"/"numer", or written digits-first, plus an older form of two
 * letters and seven digits. refine asks extractCandidate for a token or merged token shaped like
 * one of these forms. matchesCandidate then checks that token through isValid, and
 * assignConfidence scores it before it is returned. isValid normalises whitespace and tries the
 * three pattern lists in turn. For the checksummed forms it strips the labels down to nine
 * characters whose index 3 is the check digit verified by verifyChecksum.
 */
package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.security.DigitUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Recognises numbers providing information about person ID
 *<br>
 * Supported formats:<br>
 *     <ul>
 *     <li>PAA111114</li>
 *     <li>P A A 1 1 1 1 1 4</li>
 *     <li>PAA 111114</li>
 *     <li>Seria: PAA nr: 111114</li>
 *     <li>seria: Paa nr: 111114</li>
 *     <li>Seria: PAA numer: 111114</li>
 *     <li>seria: Paa numer: 111114</li>
 *     <li>seria: PA nr: 1234567</li>
 *     <li>numer: 111114 seria: PAA</li>
 *     <li>numer: 111114 seria: Paa</li>
 *     </ul>
 */
@Slf4j
public class DocumentIdValidator implements Validator {

    /**
     * Letter groups are upper-case only except in the labelled forms under (?i). Every string
     * these patterns accept reduces under stripKeywords to exactly three letters and six digits,
     * which is what verifyChecksum indexes. After normalize no line breaks remain, so only the
     * space branch of each separator can match.
     */
    private static final List<String> idPatterns =  Arrays.asList(
            // PAA111114
            "^[A-Z]{3}\\d{6}$",

            // P A A 1 1 1 1 1 4
            "^(?:[A-Z] ?){3}(?: |\\R)(?:\\d ?){6}$",

            // PAA 111114
            "^[A-Z]{3}(?: |\\R)\\d{6}$",

            // seria: PAA nr: 111114
            "(?i)^seria:? [A-Z]{3}(?: |\\R)(nr|numer):? \\d{6}$",

            // seria: P A A nr: 1 1 1 1 1 4
            "(?i)^seria:? (?:[A-Z] ?){3}(?: |\\R)(?:nr|numer):? (?:\\d ?){6}$"
    );

    /**
     * Two letters and seven digits have no checksum here; a match alone makes isValid return
     * true.
     */
    private static final List<String> oldIdPatterns =  List.of(
            // seria: PA nr: 1234567
            "(?i)^(seria|serii):? [A-Z]{2}(?: |\\R)(nr|numer):? \\d{7}$"
    );

    /**
     * Digits come first in this form; isValid moves the three letters to the front before the
     * checksum so positions line up with verifyChecksum.
     */
    private static final List<String> altIdPatterns =  List.of(
            // numer: 123456 seria: PAA
            "(?i)^numer:? \\d{6}(?: |\\R)seria:? [A-Z]{3}$"

    );

    private static final ValidatorType TYPE       = ValidatorType.DOCUMENT_ID;
    private static final WordCategory CATEGORY = WordCategory.DOCUMENT_ID;

    @Override
    public ValidatorType getType() {
        return TYPE;
    }

    @Override
    public WordCategory getWordCategory() {
        return CATEGORY;
    }

    @Override
    public WordToken refine(WordToken candidate, WordDictionary dictionary) {
        if (candidate == null){
            return null;
        }

        // extractCandidate returns the candidate itself, a merged token or null; a merged token is
        // only returned if its whole text validates.
        var variant = extractCandidate(candidate);
        if (variant != null && matchesCandidate(variant)){
            assignConfidence(variant);
            return variant;
        }


        // With no valid variant the original token goes back unchanged and unscored.
        return candidate;
    }

    /**
     * Scores 1.0 when the letter series starts with A to E in either case, otherwise 0.5. Labels
     * are removed here without word boundaries, unlike stripKeywords. Example: "numer: 111114
     * seria: ABC" reduces to "111114ABC", is rotated to "ABC111114" and gets 1.0, while "seria:
     * PAA nr: 111114" reduces to "PAA111114" and gets 0.5.
     */
    private static void assignConfidence(WordToken variant) {

        String str = variant.getText()
                .replaceAll("(?i)(seria|serii|nr|numer)","")
                .replace(":", "")
                .replaceAll("\\s+", "");


        if (str.matches("(?i)^\\d{6}[A-Z]{3}$")){
            str = str.substring(6) + str.substring(0,6);
        }


        if (str.matches("^[a-eA-E].*")) {
            final double percent = 1.0;
            variant.addCategoryScore(CATEGORY, percent);
        }
        else {
            final double percent = 0.5;
            variant.addCategoryScore(CATEGORY, percent);
        }

    }

    @Override
    public boolean isValid(String input) {

        if (input == null || input.isBlank()){
            return false;
        }

        // Turning line breaks and whitespace runs into single spaces is what lets the single-space
        // separators in the patterns match text split across lines.
        input = normalize(input);

        // The lists are tried in order, so a string matching idPatterns is never tried against the
        // other two.
        if (matchesAny(input, idPatterns)){

            input = stripKeywords(input);

            return verifyChecksum(input);
        }
        else if (matchesAny(input,oldIdPatterns)){

            // old-format ids are accepted on pattern match alone

            return true;
        }
        else if (matchesAny(input,altIdPatterns)){

            input = stripKeywords(input);

            // Example: "numer: 111114 seria: PAA" strips to "111114PAA" and is rotated to
            // "PAA111114", putting the check digit back at index 3.
            if (input.matches("(?i)^\\d{6}[A-Z]{3}$")){
                input = input.substring(6) + input.substring(0,6);
            }

            return verifyChecksum(input);
        }

        return false;
    }

    /**
     * Each merge count equals the number of tokens in a supported form, counting the candidate
     * itself. "seria" + letters + "nr" + digits is 4, spaced "seria P A A nr 1 1 1 1 1 4" is 11,
     * "PAA 111114" is 2 and "P A A 1 1 1 1 1 4" is 9. A nine-character token is tried as is, and
     * any other shape gives null.
     */
    private WordToken extractCandidate(WordToken candidate) {
        int len = candidate.getText().length();

        if (candidate.getText().equalsIgnoreCase("seria") || candidate.getText().equalsIgnoreCase("serii")){

            if (candidate.getNext() != null &&
                    candidate.getNext().getText() != null &&
                    candidate.getNext().getText().length() == 2){
                return candidate.merge(4);
            }
            else if (candidate.getNext() != null &&
                    candidate.getNext().getText() != null &&
                    candidate.getNext().getText().length() == 3){
                return candidate.merge(4);
            }
            else if (candidate.getNext() != null &&
                    candidate.getNext().getText() != null &&
                    candidate.getNext().getText().length() == 1){
                return candidate.merge(11);
            }
        }
        else if (candidate.getText().equalsIgnoreCase("numer")){

            // Three tokens must follow "numer" (digits, "seria", letters) before four are merged;
            // with fewer it returns null.
            if (candidate.getNext() != null && candidate.getNext().getNext() != null && candidate.getNext().getNext().getNext() != null){
                return candidate.merge(4);
            }

            return null;
        }
        else if (len == 9){
            return candidate;
        }
        else if (len == 3){
            return candidate.merge(2);
        }
        else if (len == 1){
            return candidate.merge(9);
        }

        return null;
    }

    /**
     * Both token flags must be set as well as isValid accepting the text; isValid repeats the
     * pattern tests against the raw merged text.
     */
    private boolean matchesCandidate(WordToken word) {
        return word.canMerge() && word.canSplit() && isValid(word.getText());
    }
    
    /**
     * Each pattern string is compiled again on every call; anyMatch stops at the first pattern
     * that matches.
     */
    private boolean matchesAny(String input, List<String> patterns){
        return patterns.stream().anyMatch(pattern ->
                Pattern.compile(pattern).matcher(input).matches()
        );
    }

    private String normalize(String input) {
        return input
                .replace(System.lineSeparator(), " ")
                .replace("\n", " ")
                .replace("\r", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Example: "seria PAA nr 111114" becomes "PAA111114". The word boundaries keep "nr" or "seria"
     * inside a longer word from being cut.
     */
    private String stripKeywords(String input) {
        return input
                .replaceAll("(?i)\\b(seria|serii|nr|numer)\\b", "")
                .replace(":", "")
                .replaceAll("\\s+", "");

    }

    /**
     * Weights 7,3,1,0,7,3,1,7,3 apply to the nine characters. Index 3 has weight 0, so the check
     * digit doesn't feed its own sum, and it must equal the sum mod 10: a weighted sum of 143
     * needs a 3 at index 3. The input must have at least nine characters or charAt throws.
     */
    private static boolean verifyChecksum(String input) {

        int sum = 7 * DigitUtils.charValue(input.charAt(0)) +
                3 * DigitUtils.charValue(input.charAt(1)) +
                1 * DigitUtils.charValue(input.charAt(2)) +
                0 * DigitUtils.charValue(input.charAt(3)) +
                7 * DigitUtils.charValue(input.charAt(4)) +
                3 * DigitUtils.charValue(input.charAt(5)) +
                1 * DigitUtils.charValue(input.charAt(6)) +
                7 * DigitUtils.charValue(input.charAt(7)) +
                3 * DigitUtils.charValue(input.charAt(8));

        int checkDigit = sum % 10;

        return checkDigit == DigitUtils.charValue(input.charAt(3));
    }

}
