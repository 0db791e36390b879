package com.torlavio.cerber.dictionary.context;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Value patterns the language contributes for the shape backstop.
 *
 * <p>Patterns are deliberately coarse: they answer "does this look like a date /
 * postcode / house number".</p>
 */
public record ContextPatterns(
        /** A postal code, e.g. {@code 02-137}. */
        Pattern postalCode,
        /** A date in a common numeric written form. */
        Pattern date,
        /** A house number including the apartment qualifier, e.g. {@code 18A/3}. */
        Pattern houseNumber) {

    /**
     * All three patterns are mandatory; a null fails at construction instead of at first match.
     */
    public ContextPatterns {
        Objects.requireNonNull(postalCode, "postalCode pattern is null");
        Objects.requireNonNull(date, "date pattern is null");
        Objects.requireNonNull(houseNumber, "houseNumber pattern is null");
    }

    /** Patterns tuned for a language; PL is the only one established. */
    public static ContextPatterns forLanguage(DictionaryLanguage language) {
        Objects.requireNonNull(language, "language is null");
        // Any language other than PL throws, so a new language must bring its own patterns rather
        // than falling back silently.
        if (language == DictionaryLanguage.PL) {
            // The patterns carry no anchors, so whether a hit needs the whole token depends on the
            // caller using matches() or find().
            return new ContextPatterns(
                    Pattern.compile("\\d{2}-\\d{3}"),
                    Pattern.compile("\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}"),
                    Pattern.compile("\\d+[a-zA-Z]?(?:/\\d+[a-zA-Z]?)?"));
        }
        // The exception message names the language, which points straight at the one lacking
        // patterns.
        throw new IllegalArgumentException(
                "No context patterns established for " + language
                        + "; supply them explicitly rather than reusing another language's");
    }
}
