/*
 * Base for scanners that fixes the dictionary language, the validator set and a Locale built from
 * the language's toString at construction, for subclasses to read. The language must not be null.
 */
package com.torlavio.cerbers.service;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.file.scanner.validators.ValidatorSet;

import java.util.Locale;
import java.util.Objects;

public class ScannerBase {

    protected final DictionaryLanguage language;
    protected final ValidatorSet validatorRepo;
    protected final Locale locale;

    public ScannerBase(DictionaryLanguage language, ValidatorSet validatorRepo) {
        Objects.requireNonNull(language, "Language is null");
        Objects.requireNonNull(language, "Validator repo is null");
        this.language = language;
        this.validatorRepo = validatorRepo;
        // TextTokenizer passes this locale into every WordToken it creates.
        this.locale = new Locale(language.toString());
    }

}
