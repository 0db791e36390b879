/*
 * Contract for a checker of one kind of value, named by getType. Every default rejects the word,
 * reports no category, returns the token unchanged and needs neither dictionary nor context, so an
 * implementation overrides only what it checks.
 */
package ai.torlavio.solutions.file.scanner.validators;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

public interface Validator {

    ValidatorType getType();

    default WordCategory getWordCategory() {
        return null;
    }

    default boolean isValid(String word) {
        return false;
    }

    default double getScore(String word) {
        // The score is binary unless overridden: 1.0 when isValid accepts the word, otherwise
        // 0.0.
        return isValid(word) ? 1.0 : 0.0;
    }

    default WordToken refine(WordToken wordToken, WordDictionary dictionary) {
        return wordToken;
    }

    default boolean requiresDictionary() {
        return false;
    }

    default boolean requiresContext() {
        return false;
    }
}
