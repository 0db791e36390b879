package com.torlavio.cerbers.scanner.patterns;

import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.AddressDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Extracts birthplace (city) mentions. A token from {@link ImportantWords#WORDS_OF_BIRTH}
 * not followed by a sentence end suggests a place of birth; the city is expected after it,
 * optionally after a {@link ImportantWords#REFLEXIVE_PARTICLES} word, a birth date (possibly
 * introduced by {@link ImportantWords#DATE_INTRODUCERS} and followed by a year word) and/or a
 * {@link ImportantWords#LOCATIVE_PREPOSITIONS} word.
 */
@Slf4j
public class BirthplaceExtractor {

    /** Minimum city confidence for an upper-case name. */
    static final double MIN_CITY_CONFIDENCE = 0.1;

    /**
     * Gets tokens which represent birthplace cities.
     *
     * @param dictionary used to access important words.
     * @param wordList words to check.
     * @return list of found birthplaces.
     */
    public static List<AddressDto> extractBirthplaces(final WordDictionary dictionary, final List<WordToken> wordList) {
        final List<AddressDto> birthplaces = new ArrayList<>();

        for (WordToken token : wordList) {
            // A "." after an abbreviation such as "ur." does not end the sentence, so the search
            // goes on.
            if (hasImportantWord(dictionary, token, ImportantWords.WORDS_OF_BIRTH) && !hasSentenceEnd(dictionary, token)) {
                WordToken reflexive = hasImportantWord(dictionary, token.getNext(), ImportantWords.REFLEXIVE_PARTICLES) ? token.getNext() : null;
                if (reflexive != null && hasSentenceEnd(dictionary, reflexive)) {
                    continue; // the sentence ends after the reflexive particle
                }
                WordToken afterSentence = reflexive != null ? reflexive.getNext() : token.getNext();
                // A date introducer is skipped only if a date token really follows it; otherwise
                // the scan stays at the introducer.
                WordToken afterDate = hasImportantWord(dictionary, afterSentence, ImportantWords.DATE_INTRODUCERS)
                        && isDateToken(afterSentence.getNext()) ? afterSentence.getNext() : afterSentence; // "URODZENIA w dniu 07.05.1991 MYSZKOW"
                if (isDateToken(afterDate)) {
                    // After a date, a city is accepted only behind a locative preposition
                    // (date=true).
                    addBirthplaceFromContext(dictionary, skipYearWord(dictionary, afterDate), false, birthplaces); // "urodzony - 16.03.2018 LODZ"
                    continue;
                }
                // The reflexive flag is passed as the date argument, so after a reflexive particle
                // the city also needs a preposition.
                addBirthplaceFromContext(dictionary, afterSentence, reflexive != null, birthplaces);
            }
        }

        return birthplaces;
    }

    /**
     * Checks if a token is followed by a ".", "!" or "?" in the original text, unless the "." ends
     * an abbreviation.
     */
    private static boolean hasSentenceEnd(final WordDictionary dictionary, final WordToken token) {
        // No trailing separator means no sentence end.
        if (token.getTrailingSeparator() == null || token.getTrailingSeparator().getContent() == null) {
            return false;
        }
        final String separator = token.getTrailingSeparator().getContent();
        return separator.contains("!") || separator.contains("?")
                || separator.contains(".") && !isBirthWordPrefix(dictionary, token);
    }

    /**
     * Checks if a token is an abbreviation: a year abbreviation, a date introducer or a prefix of a
     * word of birth.
     */
    private static boolean isBirthWordPrefix(final WordDictionary dictionary, final WordToken token) {
        if (hasImportantWord(dictionary, token, ImportantWords.YEAR_ABBREVIATIONS)
                || hasImportantWord(dictionary, token, ImportantWords.DATE_INTRODUCERS)) {
            return true;
        }
        // getText is used without a null check here; hasSentenceEnd calls this only after the
        // caller's null-checked lookup.
        final String text = token.getText().toLowerCase(Locale.ROOT);
        final Set<String> birthWords = dictionary.getImportantWords().get(ImportantWords.WORDS_OF_BIRTH);
        // A strict prefix only: the full birth word itself does not count as an abbreviation.
        return birthWords != null && birthWords.stream()
                .anyMatch(word -> word.length() > text.length() && word.startsWith(text)); // "ur" of "urodzony"
    }

    /**
     * Returns the token after the given one, skipping an optional year word or abbreviation.
     */
    private static WordToken skipYearWord(final WordDictionary dictionary, final WordToken token) {
        WordToken next = token.getNext();
        if (hasImportantWord(dictionary, next, ImportantWords.YEAR_ABBREVIATIONS)
                || hasImportantWord(dictionary, next, ImportantWords.YEAR_WORDS)) {
            // next is non-null here, because hasImportantWord returns false for null.
            next = next.getNext();
        }
        return next;
    }

    private static boolean isDateToken(final WordToken token) {
        return token != null && token.getProfile().hasCategory(WordCategory.DATE);
    }

    private static boolean hasImportantWord(final WordDictionary dictionary, final WordToken token, final ImportantWords important) {
        return token != null && token.getText() != null
                && dictionary.isImportantWord(token.getText().toLowerCase(Locale.ROOT), important);
    }

    /**
     * Adds the birthplace found at {@code next}: after a locative preposition the following token is
     * checked; otherwise {@code next} itself, unless {@code date} is set.
     *
     * @param dictionary used to get important words
     * @param next the token which may be a locative preposition or the city.
     * @param date when set, the city is only taken after a locative preposition.
     * @param birthplaces contains the list of found birthplaces
     */
    private static void addBirthplaceFromContext(final WordDictionary dictionary, final WordToken next,
                                                 final boolean date, final List<AddressDto> birthplaces) {
        if (hasImportantWord(dictionary, next, ImportantWords.LOCATIVE_PREPOSITIONS)) {
            addCityIfValid(dictionary, next.getNext(), birthplaces);
        } else if (!date) {
            addCityIfValid(dictionary, next, birthplaces);
        }
    }

    /**
     * Verifies that the token represents a city name and adds it as a birthplace.
     *
     * @param dictionary used to get important words
     * @param token which may represent a city.
     * @param birthplaces contains the list of found birthplaces.
     */
    private static void addCityIfValid(final WordDictionary dictionary, final WordToken token,
                                       final List<AddressDto> birthplaces) {
        if (token != null
                && token.getProfile().hasCategory(WordCategory.CITY)
                && NameChecks.isNameWord(token.getText())
                && (!NameChecks.isUpperCaseName(token.getText()) || token.getProfile().getScore(WordCategory.CITY) >= MIN_CITY_CONFIDENCE) // upper-case names need some city confidence
                && !hasImportantWord(dictionary, token, ImportantWords.PLACE_OF_BIRTH_STOP_WORDS)
                && !hasImportantWord(dictionary, token, ImportantWords.YEAR_WORDS)
                && !hasImportantWord(dictionary, token, ImportantWords.YEAR_ABBREVIATIONS)) {
            // Marks the token on its profile as a side effect, in addition to returning the DTO.
            token.getProfile().setMarked(true); // flag place birth token
            final AddressDto address = new AddressDto();
            address.setCity(new NGram(token, 1));
            birthplaces.add(address);
        }
    }

    private BirthplaceExtractor() {
    }
}
