/*
 * Holds one validator per ValidatorType for a fixed language, built through ValidatorFactory at
 * construction, and forwards refine, requiresDictionary and requiresContext to the validator of
 * the given type. Types with no validator for the language are absent, and any call for them
 * throws IllegalStateException.
 */
package ai.torlavio.solutions.file.scanner.validators;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ValidatorSet {

    /**
     * EnumMap keeps entries in ValidatorType order and rejects null keys.
     */
    private final Map<ValidatorType, Validator> validators = new EnumMap<>(ValidatorType.class);

    private ValidatorSet() {}

    public ValidatorSet(DictionaryLanguage language) {
        this();

        Objects.requireNonNull(language, "Dictionary language is null");
        for (ValidatorType type : ValidatorType.values()) {
            Validator validator = ValidatorFactory.create(type, language);
            if (validator == null) {
                // No validator exists for this type in the given language
                continue;
            }
            // Stops a factory case that returns a validator reporting another type from being
            // stored under the wrong key; construction fails on the first mismatch.
            if (!type.equals(validator.getType())) {
                throw new IllegalStateException("Invalid validator type for " + type + " " + language);
            }
            this.validators.put(type, validator);
        }
    }

    /**
     * Returns whatever the validator's refine returns; the default returns the same token.
     */
    public WordToken apply(ValidatorType type, WordToken wordToken, WordDictionary dictionary) {
        Validator validator = this.validators.get(type);
        if (validator == null) {
            throw new IllegalStateException("Invalid validator type for " + type + " " + type);
        }

        return validator.refine(wordToken, dictionary);
    }

    public boolean requiresDictionary(ValidatorType type) {
        Validator validator = this.validators.get(type);
        if (validator == null) {
            throw new IllegalStateException("Invalid validator type for " + type + " " + type);
        }

        return validator.requiresDictionary();
    }

    public boolean requiresContext(ValidatorType type) {
        Validator validator = this.validators.get(type);
        if (validator == null) {
            throw new IllegalStateException("Invalid validator type for " + type + " " + type);
        }

        return validator.requiresContext();
    }
}
