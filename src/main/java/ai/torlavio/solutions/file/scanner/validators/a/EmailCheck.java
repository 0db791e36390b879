/*
 * Detects e-mail addresses that may be split over several adjacent tokens and scores them, using a
 * separate category when the local part looks like a full name. refine asks findEmailSegment for
 * the widest token span that passes commons-validator's EmailValidator and re-checks that span
 * with isEmailSegment. hasFullName then looks up the pieces of the local part in the dictionary
 * from Settings.INSTANCE to choose between EMAIL_WITH_FULL_NAME and EMAIL.
 */
package ai.torlavio.solutions.file.scanner.validators.a;

import ai.torlavio.solutions.file.scanner.NameFlags;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.TorlavioString;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.Settings;

import org.apache.commons.validator.routines.EmailValidator;

public class EmailCheck implements Validator {
    private final static ValidatorType type = ValidatorType.EMAIL;
    private final static WordCategory category = WordCategory.EMAIL;

    @Override
    public ValidatorType getType() {
        return type;
    }

    @Override
    public WordCategory getWordCategory() {
        return category;
    }

    /**
     * Exactly one of the two categories is scored per accepted span; the start token comes back
     * unchanged when no valid span is found.
     */
    @Override
    public WordToken refine(WordToken startToken, WordDictionary dictionary) {
        if (startToken == null) {
            return null;
        }
        var segment = findEmailSegment(startToken);
        if (segment != null && isEmailSegment(segment)) {
            if (hasFullName(segment.getText())) {
                segment.addCategoryScore(WordCategory.EMAIL_WITH_FULL_NAME, 1.0);
            } else {
                segment.addCategoryScore(category, 1.0);
            }
            return segment;
        }
        return startToken;
    }

    @Override
    public boolean isValid(String segment) {
        if (segment == null || segment.isEmpty()) {
            return false;
        }
        return isValidEmail(segment);
    }

    /**
     * Walks forward over at most ten tokens, testing each prefix built by merge(1), merge(2) and
     * so on, and keeps the longest one whose text has an '@' after its first character and is a
     * valid address. The walk stops at the first missing separator or one containing whitespace,
     * so a span never reaches across a whitespace separator. A span is adopted only when it covers
     * at least three tokens: a bestEnd of 2 returns the start token alone, while a bestEnd of 5
     * returns merge(5).
     */
    private WordToken findEmailSegment(WordToken startToken) {
        if (startToken == null) {
            return null;
        }
        var maxIgnoreLength = 3;
        var maxTokens = 10;
        var tokensChecked = 0;
        var bestEnd = 0;
        var merged = startToken;
        while (merged != null && tokensChecked < maxTokens) {
            tokensChecked++;
            var segment = startToken.merge(tokensChecked).getResolvedText().trim();
            if (segment.indexOf('@') >= 1 && isValidEmail(segment)) {
                bestEnd = tokensChecked;
            }
            var separator = merged.getTrailingSeparator();
            if (separator == null) {
                break;
            }
            var sepContent = separator.getContent();
            if (sepContent == null || containsWhitespace(sepContent)) {
                break;
            }
            merged = merged.getNext();
        }
        if (bestEnd >= maxIgnoreLength) {
            return startToken.merge(bestEnd);
        }
        return startToken;
    }

    private static boolean containsWhitespace(String text) {
        var length = text.length();
        for (var i = 0; i < length; i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the span to allow both merging and splitting, in addition to valid address text.
     */
    private boolean isEmailSegment(WordToken segment) {
        return segment.canMerge() && segment.canSplit() && isValid(segment.getText());
    }

    private static boolean isValidEmail(String text) {
        var emailValidator = EmailValidator.getInstance();
        return emailValidator.isValid(text);
    }

    // True when the local part splits into dictionary words containing both a first and a last name
    private boolean hasFullName(String text) {
        // Names are looked up in the dictionary held by Settings.INSTANCE, not in the one passed
        // to refine.
        var wordDictionary = Settings.INSTANCE.getWordDictionary();
        var email = text.split("@")[0];
        // Every non-letter character becomes a dot, so "first_last" and "first2last" both split
        // into the same two pieces. A local part made only of letters has no dot and yields false.
        var name = new StringBuilder();
        for (var c : email.toCharArray()) {
            if (Character.isAlphabetic(c)) {
                name.append(c);
            } else {
                name.append(".");
            }
        }
        var nameStr = name.toString();
        boolean hasFirstName = false;
        boolean hasLastName = false;
        if (nameStr.contains(".")) {
            var parts = nameStr.split("\\.");
            // split drops trailing empty strings, so "name." gives a single piece and fails this
            // length check; empty pieces left by leading or doubled separators are skipped below.
            if (parts.length >= 2) {
                for (var part : parts) {
                    if (part.isEmpty()) {
                        continue;
                    }
                    var entry = wordDictionary.getEntry(new TorlavioString(part.toLowerCase().trim()));
                    // A single unknown piece, or one flagged as neither a first nor a last name,
                    // rejects the whole address at once.
                    if (entry == null) {
                        return false;
                    }
                    if (!NameFlags.isFirstName(entry) && !entry.checkType(DictionaryEntry.ScoreType.LAST_NAME)) {
                        return false;
                    }
                    if (NameFlags.isFirstName(entry)) {
                        hasFirstName = true;
                    }
                    if (entry.checkType(DictionaryEntry.ScoreType.LAST_NAME)) {
                        hasLastName = true;
                    }
                }
            }
        }
        return (hasFirstName && hasLastName);
    }
}
