/*
 * Recognises register numbers made of a four-character prefix, eight digits and a check digit,
 * written with slashes, spaces, spaced characters or run together, plus looser "KW" and partial
 * forms. refine gets a token or merged token from findCandidate and scores it 1.0 when it passes
 * the strict test. The strict test needs a PLATE_PATTERNS match, a listed prefix and a check digit
 * computed over ALPHABET indexes. A token that only matches a pattern scores 0.5. Failing both,
 * refine tries merging two, then three tokens and scores the first pattern match 0.5.
 */
package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class MortgageRegisterValidator implements Validator {

    /**
     * Strict shapes: four characters, eight digits, one digit. Removing slashes and spaces from
     * the first three always leaves 13 characters for isValidNumber; the last one also requires a
     * letter among the first four via its lookahead.
     */
    private static final List<Pattern> PLATE_PATTERNS = Stream.of(
            "^[A-Z0-9]{4}\\s*/\\s*\\d{8}\\s*/\\s*\\d$",
            "^[A-Z0-9]{4} \\d{8} \\d$",
            "^[A-Z0-9] [A-Z0-9] [A-Z0-9] [A-Z0-9] \\d \\d \\d \\d \\d \\d \\d \\d \\d$",
            "^(?=[A-Z0-9]{0,3}[A-Z])[A-Z0-9]{4}\\d{9}$"
    ).map(Pattern::compile).toList();
    /**
     * Looser shapes, used only by matchesPattern for the 0.5 score: "KW" with 3 to 10 digits, or a
     * four-character prefix containing a letter followed by 7 to 10 digits in several splittings.
     * None of them are checksummed.
     */
    private static final List<Pattern> MORTGAGE_PATTERNS = Stream.of(
            "(?i)^KW ?\\d{3,10}$",
            "^(?=[A-Z0-9]{0,3}[A-Z])[A-Z0-9]{4}\\s*/\\s*\\d{7,9}\\s*/\\s*\\d$",
            "^(?=[A-Z0-9]{0,3}[A-Z])[A-Z0-9]{4}\\d{7,9}/\\d$",
            "^(?=[A-Z0-9]{0,3}[A-Z])[A-Z0-9]{4}/\\d{8,10}$"
    ).map(Pattern::compile).toList();
    private static final ValidatorType TYPE      = ValidatorType.MORTGAGE_REGISTER;
    private static final WordCategory  CATEGORY  = WordCategory.MORTGAGE_REGISTER;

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

        // A null from findCandidate skips both scored checks and goes straight to the merge
        // fallback.
        WordToken variant = findCandidate(candidate);

        if (variant != null){

            // The strict test is tried first so a checksummed match gets the full score rather
            // than the 0.5 a pattern match alone would give.
            if (matchesStrict(variant)){
                final double percent = 1.0;
                variant.addCategoryScore(CATEGORY, percent);
                return variant;
            }
            else if (matchesPattern(variant)){
                final double percent = 0.5;
                variant.addCategoryScore(CATEGORY, percent);
                return variant;
            }
        }

        // Merges of two then three tokens are tried, and the first one matching any pattern wins;
        // merge may return null, which is skipped.
        for (final Integer n: List.of(2, 3)){

            WordToken parent = candidate.merge(n);

            if (parent != null && matchesPattern(parent)){
                final double percent = 0.5;
                parent.addCategoryScore(CATEGORY, percent);
                return parent;
            }
        }

        // With nothing matched the original token is returned unscored.
        return candidate;
    }

    @Override
    public boolean isValid(String candidate) {

        if (candidate == null || candidate.isEmpty()){
            return false;
        }

        var match = PLATE_PATTERNS
                .stream()
                .anyMatch(pattern ->
                        pattern.matcher(candidate).matches()
                );

        if (match){
            // Example: "WA1M / 12345678 / 4" becomes "WA1M123456784", the 13-character form
            // isValidNumber indexes.
            return isValidNumber(candidate.replace("/","").replace(" ", ""));
        }

        return false;
    }

    /**
     * Counts match how the number is usually split: "KW" plus number is 2 tokens, prefix, number
     * and check digit are 3, and 13 single characters are 13. A token already starting with "KW"
     * or 13 long is used as is.
     */
    private WordToken findCandidate(WordToken candidate) {

        int len = candidate.getText().length();

        if (candidate.getText().equalsIgnoreCase("KW")) {
            return candidate.merge(2);
        }
        else if (candidate.getText().toUpperCase().startsWith("KW") && len > 2) {
            return candidate;
        }
        else if (len == 13){ // WA1M123456789
            return candidate;
        }
        else if (len == 4){
            return candidate.merge(3);
        }
        else if (len == 1){
            return candidate.merge(13);
        }

        return null;
    }

    private boolean matchesStrict(WordToken word) {
        return word.canMerge() && word.canSplit() && isValid(word.getText());
    }

    /**
     * Both lists are evaluated before the token flags are checked, and a match in either suffices.
     */
    private boolean matchesPattern(WordToken word) {

        boolean mortgage = MORTGAGE_PATTERNS.stream().anyMatch(pattern ->
                pattern.matcher(word.getText()).matches()
        );

        boolean plate = PLATE_PATTERNS.stream().anyMatch(pattern ->
                pattern.matcher(word.getText()).matches()
        );

        return word.canMerge() && word.canSplit() && (mortgage || plate);
    }

    /**
     * The prefix match is case-sensitive and exact; a prefix absent from PREFIXES fails before any
     * checksum is computed.
     */
    private static boolean isValidNumber(String sn) {
        final String part1 = sn.substring(0, 4);

        boolean found = false;

        for (String p: PREFIXES){
            if (part1.equals(p)){
                found = true;
                break;
            }
        }

        if (!found){
            return false;
        }

        // Covers indexes 4 to 10; the pattern match in isValid already requires index 11 to be a
        // digit.
        if (!StringUtils.isNumeric(sn.substring(4, 11))){
            return false;
        }

        final int checkSum = computeCheckDigit(sn);

        return checkSum == indexOfSymbol(sn.charAt(12));
    }

    /**
     * Weights 1,3,7 repeat over the first twelve characters, using ALPHABET indexes. Example
     * "WA1M12345678": 31+33+7+23+3+14+3+12+35+6+21+56 = 244, so the check digit must be 4.
     */
    private static int computeCheckDigit(String sn){

        int i = indexOfSymbol(sn.charAt(0))      +
                3 * indexOfSymbol(sn.charAt(1))  +
                7 * indexOfSymbol(sn.charAt(2))  +
                indexOfSymbol(sn.charAt(3))      +
                3 * indexOfSymbol(sn.charAt(4))  +
                7 * indexOfSymbol(sn.charAt(5))  +
                indexOfSymbol(sn.charAt(6))      +
                3 * indexOfSymbol(sn.charAt(7))  +
                7 * indexOfSymbol(sn.charAt(8))  +
                indexOfSymbol(sn.charAt(9))      +
                3 * indexOfSymbol(sn.charAt(10)) +
                7 * indexOfSymbol(sn.charAt(11));

        return i % 10;
    }

    /**
     * Linear search over ALPHABET; a character not in it, including lower case, counts as -1 in
     * the weighted sum.
     */
    private static int indexOfSymbol(char c){
        for (int i = 0; i < ALPHABET.length; i++){
            if (c == ALPHABET[i]){
                return i;
            }
        }

        return -1;
    }

    /**
     * Index order fixes each character's value: digits are themselves, X is 10, A is 11 and so on,
     * with Q and V absent.
     */
    private static final char[]  ALPHABET  = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'X', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'R', 'S', 'T', 'U', 'W', 'Y', 'Z' };

    /**
     * Accepted four-character prefixes, compared against the first four characters after
     * separators are removed.
     */
    private static final String[] PREFIXES = {
            "BB1B","BB1C","BB1Z",
            "BI1B","BI1P","BI1S","BI2P","BI3P",
            "BY1B","BY1I","BY1M","BY1N","BY1S","BY1T","BY1U","BY1Z","BY2T",
            "CIKW",
            "CZ1C","CZ1L","CZ1M","CZ1Z","CZ2C",
            "DIRS",
            "EL1B","EL1D","EL1E","EL1I","EL1N","EL1O","EL2O",
            "GD1A","GD1E","GD1G","GD1I","GD1M","GD1R","GD1S","GD1T","GD1W","GD1Y","GD2I","GD2M","GD2W",
            "GL1G","GL1J","GL1R","GL1S","GL1T","GL1W","GL1X","GL1Y","GL1Z",
            "GW1G","GW1K","GW1M","GW1S","GW1U",
            "JG1B","JG1J","JG1K","JG1L","JG1S","JG1Z",
            "KA1B","KA1C","KA1D","KA1I","KA1J","KA1K","KA1L","KA1M","KA1P","KA1S","KA1T","KA1Y",
            "KI1A","KI1B","KI1H","KI1I","KI1J","KI1K","KI1L","KI1O","KI1P","KI1R","KI1S","KI1T","KI1W",
            "KN1K","KN1N","KN1S","KN1T",
            "KO1B","KO1D","KO1E","KO1I","KO1K","KO1L","KO1W","KO2B",
            "KR1B","KR1C","KR1E","KR1H","KR1I","KR1K","KR1M","KR1O","KR1P","KR1S","KR1W","KR1Y","KR2E","KR2I","KR2K","KR2P","KR2Y","KR3I",
            "KS1B","KS1E","KS1J","KS1K","KS1S","KS2E",
            "KZ1A","KZ1E","KZ1J","KZ1O","KZ1P","KZ1R","KZ1W",
            "LD1B","LD1G","LD1H","LD1K","LD1M","LD1O","LD1P","LD1R","LD1Y",
            "LE1G","LE1J","LE1L","LE1U","LE1Z",
            "LM1G","LM1L","LM1W","LM1Z",
            "LU1A","LU1B","LU1C","LU1I","LU1K","LU1O","LU1P","LU1R","LU1S","LU1U","LU1W","LU1Y",
            "NS1G","NS1L","NS1M","NS1S","NS1T","NS1Z","NS2L",
            "OL1B","OL1C","OL1E","OL1G","OL1K","OL1L","OL1M","OL1N","OL1O","OL1P","OL1S","OL1Y","OL2G",
            "OP1B","OP1G","OP1K","OP1L","OP1N","OP1O","OP1P","OP1S","OP1U",
            "OS1M","OS1O","OS1P","OS1U","OS1W",
            "PL1C","PL1E","PL1G","PL1L","PL1M","PL1O","PL1P","PL1Z","PL2M",
            "PO1A","PO1B","PO1D","PO1E","PO1F","PO1G","PO1H","PO1I","PO1K","PO1L","PO1M","PO1N","PO1O","PO1P","PO1R","PO1S","PO1T","PO1Y","PO1Z","PO2A","PO2H","PO2P","PO2T",
            "PR1J","PR1L","PR1P","PR1R","PR2R",
            "PT1B","PT1O","PT1P","PT1R","PT1T",
            "RA1G","RA1K","RA1L","RA1P","RA1R","RA1S","RA1Z","RA2G","RA2Z",
            "RZ1A","RZ1D","RZ1E","RZ1R","RZ1S","RZ1Z","RZ2Z",
            "SI1G","SI1M","SI1P","SI1S","SI1W","SI2S",
            "SL1B","SL1C","SL1L","SL1M","SL1S","SL1Z",
            "SR1L","SR1S","SR1W","SR1Z","SR2L","SR2W",
            "SU1A","SU1N","SU1S",
            "SW1D","SW1K","SW1S","SW1W","SW1Z","SW2K",
            "SZ1C","SZ1G","SZ1K","SZ1L","SZ1M","SZ1O","SZ1S","SZ1T","SZ1W","SZ1Y","SZ2S","SZ2T",
            "TB1K","TB1M","TB1N","TB1S","TB1T",
            "TO1B","TO1C","TO1G","TO1T","TO1U","TO1W",
            "TR1B","TR1D","TR1O","TR1T","TR2T",
            "WA1G","WA1I","WA1L","WA1M","WA1N","WA1O","WA1P","WA1W","WA2M","WA3M","WA4M","WA5M","WA6M",
            "WL1A","WL1L","WL1R","WL1W","WL1Y",
            "WR1E","WR1K","WR1L","WR1M","WR1O","WR1S","WR1T","WR1W",
            "ZA1B","ZA1H","ZA1J","ZA1K","ZA1T","ZA1Z",
            "ZG1E","ZG1G","ZG1K","ZG1N","ZG1R","ZG1S","ZG1W","ZG2K","ZG2S"
    };
}
