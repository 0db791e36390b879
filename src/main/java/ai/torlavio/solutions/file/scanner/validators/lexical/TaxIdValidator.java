/*
 * Recognises a ten-digit tax number, optionally prefixed by PL, in plain, dashed, spaced or
 * single-digit-spaced layouts, and tags the accepted token with the TAX_ID category. refine picks
 * either the token itself or a merged token group, based on the length of the first token. It
 * accepts that candidate when it passes isValid directly, or when the line-joined text passes
 * isValid and a tax marker is found nearby in the dictionary. isValid checks the layout with
 * regular expressions, strips the prefix and separators, and verifies a weighted mod-11 check
 * digit.
 */
package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.LineBreakJoiner;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.matching.MarkerMatcher;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class TaxIdValidator implements Validator {

    /**
     * Every layout allows an optional PL prefix. The negative lookahead rejects ten identical
     * consecutive digits, so it only affects the compact last layout; separated all-zero forms are
     * caught later, after stripping.
     */
    private static final List<String> PATTERNS = Arrays.asList(
            "(?:PL\\s?)?(?!([0-9])\\1{9})\\d{3}-\\d{3}-\\d{2}-\\d{2}",
            "(?:PL\\s?)?(?!([0-9])\\1{9})\\d{3}-\\d{2}-\\d{2}-\\d{3}",
            "(?:PL\\s?)?(?!([0-9])\\1{9})\\d{3} \\d{3} \\d{2} \\d{2}",
            "(?:PL\\s?)?(?!([0-9])\\1{9})\\d{3} \\d{2} \\d{2} \\d{3}",
            "(?:PL\\s?)?(?!([0-9])\\1{9})(\\d{1} ){9}\\d{1}",
            "(?:PL\\s?)?(?!([0-9])\\1{9})\\d{10}");

    private static final ValidatorType validatorType = ValidatorType.TAX_ID;
    private static final WordCategory wordCategory = WordCategory.TAX_ID;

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

        WordToken candidate = trimCandidate(wordToken);
        if (candidate != null && accepts(candidate, dictionary)) {
            // Only an accepted candidate gets a score. The returned token may be a merged group
            // rather than the input, and on rejection the original token comes back unscored.
            candidate.addCategoryScore(wordCategory, 1.0);

            return candidate;
        }

        return wordToken;
    }

    @Override
    public boolean isValid(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }

        // matches() requires the whole string to fit one layout, so any surrounding text makes it
        // fail.
        if (!PATTERNS.stream().anyMatch(s3 -> Pattern.compile(s3).matcher(s).matches())) {
            return false;
        }

        // Removes a leading PL in any case with an optional space, then every space and hyphen;
        // for example, "PL 123-456-32-18" becomes "1234563218".
        String s1 = s.replaceAll("(?i)^PL\\s?", "").replaceAll("[\\s-]", "");
        if (s1.equals("0000000000")) {
            return false;
        }

        return checksumValid(s1);
    }

    // picks the token group that may hold a complete number, based on the length of the first token
    private WordToken trimCandidate(WordToken wordToken) {
        int length = wordToken.getText().length();
        // Twelve characters fits a PL-prefixed compact number, and ten fits a bare compact number;
        // both are checked as they stand.
        if (length == 12) {
            return wordToken;
        }

        if (length == 10) {
            return wordToken;
        }

        // A three-character first token asks for four tokens, the group count of the 3-3-2-2 and
        // 3-2-2-3 layouts. A single character asks for ten tokens, one per digit of the
        // spaced-digit layout.
        if (length == 3) {
            return wordToken.merge(4);
        }

        if (length == 1) {
            return wordToken.merge(10);
        }

        // Any other length yields no candidate, so refine returns the input token unchanged.
        return null;
    }

    private boolean accepts(WordToken wordToken, WordDictionary dictionary) {
        // Both merge and split must be allowed on the candidate before either the plain check or
        // the marker check runs.
        return wordToken.canMerge() && wordToken.canSplit() && (isValid(wordToken.getText()) || hasTaxMarker(wordToken, dictionary));
    }

    private boolean hasTaxMarker(WordToken wordToken, WordDictionary dictionary) {
        String s = LineBreakJoiner.joinLines(wordToken.getText());
        // The marker path still requires isValid to pass on the text from LineBreakJoiner, so it
        // only adds a match when the raw text fails isValid but the joined text passes.
        return s != null && dictionary != null && isValid(s)
                && MarkerMatcher.hasMarkerNearby(dictionary, wordToken, MarkerType.TAX_ID);
    }

    // weighted sum of the first nine digits modulo 11 must equal the last digit
    private static boolean checksumValid(String s) {
        // The weights apply to digits one to nine. For example, 1234563218 gives
        // 6+10+21+8+15+24+15+12+7 = 118, and 118 % 11 = 8 matches the last digit 8. A remainder of
        // 10 can never equal a single digit, so such numbers fail.
        int[] is = { 6, 5, 7, 2, 3, 4, 5, 6, 7 };
        int i = 0;
        int parseInt = Integer.parseInt(s.substring(s.length() - 1));
        for (int i1 = 0; i1 < s.length() - 1; i1++) {
            i += Integer.parseInt(String.valueOf(s.charAt(i1))) * is[i1];
        }
        return i % 11 == parseInt;
    }
}
