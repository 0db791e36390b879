/*
 * Recognises UK-style postcodes in a single token or a two-token merge, scores them with the
 * POSTAL_CODE category and sets a compact display text. Matching uses one regular expression over
 * the whole string, and letters may be in any case.
 */
package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class PostalCodeValidator implements Validator {

    private static final Pattern UK_POSTCODE_PATTERN = Pattern.compile(
            "^" +
                    "([Gg][Ii][Rr]\\s?0[Aa]{2})" +
                    "|((([A-Za-z][0-9]{1,2})" +
                    "|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})" +
                    "|(([A-Za-z][0-9][A-Za-z])" +
                    "|([A-Za-z][A-Ha-hJ-Yj-y][0-9]?[A-Za-z]))))" +
                    "\\s?[0-9][A-Za-z]{2})" +
            "$"
    );

    private static final ValidatorType validatorType = ValidatorType.POSTAL_CODE;
    private static final WordCategory wordCategory = WordCategory.POSTAL_CODE;

    @Override
    public ValidatorType getType() {
        return validatorType;
    }

    @Override
    public WordCategory getWordCategory() {
        return wordCategory;
    }

    @Override
    public boolean requiresDictionary() {
        return true;
    }

    @Override
    public WordToken refine(WordToken wordToken, WordDictionary dictionary) {
        if (wordToken == null) {
            return null;
        }

        if (isValid(wordToken.getText())) {
            wordToken.addCategoryScore(wordCategory, 1d);

            // The display text drops whitespace and turns dashes into ~, so "AB1 2CD" shows as
            // "AB12CD".
            wordToken.setDisplayText(normalizeToken(wordToken));
            return wordToken;
        }

        // If the token alone fails, it is merged with the next token, and the merged text must
        // then pass isValid.
        WordToken candidate = wordToken.merge(2);
        if (candidate != null && canJoinAsPostcode(candidate)) {
            candidate.addCategoryScore(wordCategory, 1d);
            candidate.setDisplayText(normalizeToken(candidate));
            return candidate;
        }

        return wordToken;
    }

    @NotNull
    private static String normalizeToken(WordToken wordToken) {
        return wordToken.getText()
                .replaceAll("\\s+", "")
                .replace("\u2014", "~")
                .replace("\u2013", "~")
                .replace("-", "~");
    }

    @Override
    public boolean isValid(String s2) {
        if (s2 == null || s2.isEmpty()) return false;
        return UK_POSTCODE_PATTERN.matcher(s2).matches();
    }

    private boolean canJoinAsPostcode(WordToken next) {
        // The merged candidate must also permit both merge and split.
        return next.canMerge() && next.canSplit() && isValid(next.getText());
    }
}
