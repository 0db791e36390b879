/*
 * Runs each token through a fixed chain of validators chosen by whether its text is digits,
 * letters or both. Each validator receives the token returned by the one before it. When a result
 * covers several input words, those following inputs are skipped. After the loop, profiles are
 * chained, indexes assigned and the output tokens relinked in list order.
 */
package com.torlavio.cerbers.service;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.ValidatorSet;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class TokenValidators {
    private TokenValidators() { }

    /**
     * Input tokens must not have blank text. A fresh ValidatorSet is built from the dictionary's
     * language on every call.
     */
    public static List<WordToken> validate(List<WordToken> words, WordDictionary dictionary) {
        // Links the inputs first so each token's next and previous match list order while the
        // validators run.
        linkTokens(words);
        List<WordToken> out = new ArrayList<>();
        ValidatorSet wordRepo = new ValidatorSet(dictionary.getLanguage());
        for (int i = 0; i < words.size(); i++) {
            WordToken test = words.get(i);
            if (test.getText().isBlank()) {
                throw new IllegalStateException("This should never happen");
            }

            WordToken validated = validateToken(wordRepo, test, dictionary);
            // A profiled result whose text starts with an uppercase letter is flagged; for example
            // "Kowalski" is flagged and "kowalski" is not.
            if (validated.getProfile() != null && !validated.getText().isEmpty()
                    && Character.isUpperCase(validated.getText().charAt(0))) {
                validated.getProfile().setFlagged(true);
            }
            out.add(validated);

            // A merged token consumed the following input words as well.
            if (validated.getWordCount() > 1) {
                // For example, a result with word count 3 at i = 4 sets i to 6; the loop increment
                // then moves to 7, so inputs 5 and 6 are skipped.
                i += validated.getWordCount() - 1;
            }
        }
        // Indexes count positions in the output list, not the input. Relinking the output makes
        // each merged token point at the next token after the words it absorbed.
        linkLineBreaks(out);
        assignIndexes(out);
        linkTokens(out);
        return out;
    }

    /**
     * Chains only the profiles that exist. For example, for [A with profile, B without, C with
     * profile], A's profile is linked directly to C's.
     */
    public static void linkLineBreaks(List<WordToken> tokens) {
        WordToken last = null;
        for (WordToken token : tokens) {
            if (token.getProfile() == null) {
                continue;
            }
            if (last != null) {
                last.getProfile().setNext(token.getProfile());
                token.getProfile().setPrev(last.getProfile());
            }
            last = token;
        }
    }

    /**
     * The first token's previous and the last token's next are left as they were.
     */
    public static void linkTokens(List<WordToken> tokens) {
        WordToken last = null;
        for (WordToken token : tokens) {
            if (last != null) {
                last.setNext(token);
                token.setPrevious(last);
            }
            last = token;
        }
    }

    /**
     * Tokens without a profile still take up a position, so the indexes can have gaps.
     */
    public static void assignIndexes(List<WordToken> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            WordToken token = tokens.get(i);
            if (token.getProfile() != null) {
                token.getProfile().setIndex(i);
            }
        }
    }

    /**
     * isNumeric is tested first, so "123" takes the numeric chain, "abc" the letter chain and "a1"
     * the mixed chain. Text containing any other character passes through unchanged.
     */
    private static WordToken validateToken(ValidatorSet wordRepo, WordToken test, WordDictionary dictionary) {
        WordToken out = test;
        if (StringUtils.isNumeric(out.getText())) {
            out = validateNumeric(wordRepo, out, dictionary);
        } else if (StringUtils.isAlpha(out.getText())) {
            out = validateAlpha(wordRepo, out, dictionary);
        } else if (StringUtils.isAlphanumeric(out.getText())) {
            out = validateAlphanumeric(wordRepo, out, dictionary);
        }
        return out;
    }

    /**
     * Order matters because each apply receives the previous result. POSTAL_CODE runs only when
     * requiresContext reports it for that type.
     */
    private static WordToken validateNumeric(ValidatorSet validatorSet, WordToken test, WordDictionary dictionary) {
        WordToken out = test;
        out = validatorSet.apply(ValidatorType.EMAIL, out, dictionary);
        out = validatorSet.apply(ValidatorType.DATE_WORD, out, dictionary);
        out = validatorSet.apply(ValidatorType.WORD, out, dictionary);
        out = validatorSet.apply(ValidatorType.DATE, out, dictionary);
        out = validatorSet.apply(ValidatorType.REGON, out, dictionary);
        out = validatorSet.apply(ValidatorType.KRS, out, dictionary);
        out = validatorSet.apply(ValidatorType.IBAN, out, dictionary);
        out = validatorSet.apply(ValidatorType.NRB, out, dictionary);
        out = validatorSet.apply(ValidatorType.NATIONAL_ID, out, dictionary);
        out = validatorSet.apply(ValidatorType.PAYMENT_CARD, out, dictionary);
        out = validatorSet.apply(ValidatorType.TAX_ID, out, dictionary);
        out = validatorSet.apply(ValidatorType.BUILDING_NUMBER, out, dictionary);
        out = validatorSet.apply(ValidatorType.MORTGAGE_REGISTER, out, dictionary);
        out = validatorSet.apply(ValidatorType.PHONE_NUMBER, out, dictionary);
        if (validatorSet.requiresContext(ValidatorType.POSTAL_CODE)) {
            out = validatorSet.apply(ValidatorType.POSTAL_CODE, out, dictionary);
        }
        return out;
    }

    /**
     * DOCUMENT_ID is applied both before and after WORD in this chain.
     */
    private static WordToken validateAlpha(ValidatorSet validatorSet, WordToken test, WordDictionary dictionary) {
        WordToken out = test;
        out = validatorSet.apply(ValidatorType.EMAIL, out, dictionary);
        out = validatorSet.apply(ValidatorType.DOCUMENT_ID, out, dictionary);
        out = validatorSet.apply(ValidatorType.WORD, out, dictionary);
        out = validatorSet.apply(ValidatorType.DOCUMENT_ID, out, dictionary);
        out = validatorSet.apply(ValidatorType.IBAN, out, dictionary);
        out = validatorSet.apply(ValidatorType.DATE, out, dictionary);
        out = validatorSet.apply(ValidatorType.DATE_WORD, out, dictionary);
        out = validatorSet.apply(ValidatorType.PASSPORT, out, dictionary);
        out = validatorSet.apply(ValidatorType.MORTGAGE_REGISTER, out, dictionary);
        return out;
    }

    /**
     * Here POSTAL_CODE is gated by requiresDictionary, whereas the numeric chain gates it by
     * requiresContext.
     */
    private static WordToken validateAlphanumeric(ValidatorSet validatorSet, WordToken test, WordDictionary dictionary) {
        WordToken out = test;
        out = validatorSet.apply(ValidatorType.EMAIL, out, dictionary);
        out = validatorSet.apply(ValidatorType.WORD, out, dictionary);
        out = validatorSet.apply(ValidatorType.DOCUMENT_ID, out, dictionary);
        out = validatorSet.apply(ValidatorType.IBAN, out, dictionary);
        if (validatorSet.requiresDictionary(ValidatorType.POSTAL_CODE)) {
            out = validatorSet.apply(ValidatorType.POSTAL_CODE, out, dictionary);
        }
        out = validatorSet.apply(ValidatorType.TAX_ID, out, dictionary);
        out = validatorSet.apply(ValidatorType.PASSPORT, out, dictionary);
        out = validatorSet.apply(ValidatorType.VIN, out, dictionary);
        out = validatorSet.apply(ValidatorType.MORTGAGE_REGISTER, out, dictionary);
        out = validatorSet.apply(ValidatorType.BUILDING_NUMBER, out, dictionary);
        return out;
    }
}
