/*
 * Scans Polish token text for first-name labels and claims the tokens after each label as one
 * person's first names. For each label, findGivenNames checks for a nearby boundary with
 * hasNameBoundary and gathers the following tokens with collectFollowingTokens. It keeps them only
 * if each one scores as a first name or the label's line is slot-bearing. The last-name flag on
 * each token's profile is the shared claim mark: accepted tokens get it set, and tokens that
 * already carry it are dropped, also across later calls on the same tokens.
 */
package com.torlavio.cerbers.scanner.patterns;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.SlotFilter;
import com.torlavio.cerbers.scanner.dto.PersonDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Finds lists of first names introduced by a first-name label in Polish text.
 */
@Slf4j
public class GivenNameDetector {
    /**
     * Enabled unless the property equals false in any letter case; an unset property counts as
     * enabled. It is read once at class load, so setting the property later has no effect.
     */
    private static final boolean labelledFieldEnabled = !"false".equalsIgnoreCase(
            System.getProperty("torlavio.givennames.labelledField"));

    /**
     * The boundary search covers the label itself plus this many preceding tokens.
     */
    private static final int maxNameDistance = 3;
    private static final boolean personFormEnabled = !"false".equalsIgnoreCase(
            System.getProperty("torlavio.givennames.personForm"));
    /**
     * A fifth token before any stop makes the whole label yield nothing rather than a shortened
     * list.
     */
    private static final int maxNameTokens = 4;
    /**
     * Compared after lowercasing with Locale.ROOT; a word must also be a NAME_FIRSTNAME marker in
     * the dictionary.
     */
    private static final Set<String> firstNameForms = Set.of("imiona", "imion", "lmiona", "lmona");

    private GivenNameDetector() {
    }

    /**
     * Collects the tokens that follow a first-name label preceded by a boundary,
     * marks them and returns one record per label. Tokens that are already marked
     * are skipped.
     */
    public static List<PersonDto> findGivenNames(List<WordToken> text, WordDictionary dic) {
        List<PersonDto> result = new ArrayList<>();
        // Only Polish dictionaries with markers are handled; every other case returns an empty
        // list.
        if (!labelledFieldEnabled || text == null || dic == null || dic.getMarkers() == null
                || !DictionaryLanguage.PL.equals(dic.getLanguage())) {
            return result;
        }
        for (WordToken token : text) {
            if (!isFirstNameToken(token, dic) || !hasNameBoundary(token)) {
                continue;
            }
            List<WordToken> forward = collectFollowingTokens(token, dic);
            // Either test is enough: all following tokens are first names, or the label sits on a
            // slot-bearing line.
            if (forward.isEmpty() || (!allFirstNames(forward) && !isPersonForm(token))) {
                continue;
            }
            List<WordToken> candidateTokens = new ArrayList<>();
            for (WordToken candidate : forward) {
                // A set flag means an earlier label already claimed this token.
                if (!candidate.getProfile().isLastNameFlag()) {
                    candidateTokens.add(candidate);
                }
            }
            if (candidateTokens.isEmpty()) {
                continue;
            }
            // Flags are set only after filtering, so a record never shares a token with an earlier
            // record.
            candidateTokens.forEach(candidate -> candidate.getProfile().setLastNameFlag(true));
            PersonDto record = PersonDto.builder()
                    .firstNames(List.copyOf(candidateTokens))
                    .build();
            result.add(record);
        }
        return result;
    }

    private static boolean isFirstNameToken(WordToken token, WordDictionary dic) {
        return token.getText() != null && token.getProfile() != null && isFirstName(token.getText(), dic);
    }

    public static boolean isFirstName(String word, WordDictionary dic) {
        if (word == null || dic == null || dic.getMarkers() == null) {
            return false;
        }
        String normalized = word.toLowerCase(Locale.ROOT);
        return firstNameForms.contains(normalized) && dic.getMarkers().isMarker(MarkerType.NAME_FIRSTNAME, normalized);
    }

    // A label counts when a number precedes it, when a field boundary lies within
    // the nearest tokens before it, or when it is near the start of the text.
    private static boolean hasNameBoundary(WordToken token) {
        WordToken cursor = token;
        if (isNumeric(cursor.getPrevious())) {
            return true;
        }
        // Four checks, from the label back to its third predecessor. If the label is the third
        // token, the checks run on the label and the second token, then the first token has no
        // predecessor and the result is true. If four unbounded tokens precede it, the result is
        // false.
        for (int i = 0; i <= maxNameDistance; i++) {
            if (FieldBoundaryPattern.isFieldBoundary(cursor)) {
                return true;
            }
            WordToken previous = cursor.getPrevious();
            if (previous == null) {
                // Reaching the start of the text counts as a boundary.
                return true;
            }
            cursor = previous;
        }
        return false;
    }

    static boolean isNumeric(WordToken token) {
        // Character::isDigit accepts any Unicode decimal digit. An empty text is not numeric.
        return token != null && token.getText() != null && !token.getText().isEmpty()
                && token.getText().chars().allMatch(Character::isDigit);
    }

    private static boolean isNamePart(WordToken token, WordDictionary dic) {
        if (isNumeric(token)) {
            return true;
        }
        if (dic == null || dic.getMarkers() == null || token.getText() == null) {
            return false;
        }
        String normalized = token.getText().toLowerCase(Locale.ROOT);
        return dic.getMarkers().isMarker(MarkerType.NAME_FIRSTNAME, normalized)
                || dic.getMarkers().isMarker(MarkerType.NAME_LASTNAME, normalized)
                || dic.getMarkers().isMarker(MarkerType.NAME_PARENT, normalized);
    }

    // Returns an empty list when more than maxNameTokens tokens follow before a stop.
    private static List<WordToken> collectFollowingTokens(WordToken token, WordDictionary dic) {
        List<WordToken> tokens = new ArrayList<>();
        WordToken cursor = token.getNext();
        // Collection stops at the end of the text, at a field boundary, or at a number or a
        // dictionary name marker. Such a token ends the list and is never part of it.
        while (cursor != null && !FieldBoundaryPattern.isFieldBoundary(cursor) && !isNamePart(cursor, dic)) {
            // The check runs before the add, so a list of exactly four tokens followed by a stop
            // is kept.
            if (tokens.size() == maxNameTokens) {
                return List.of();
            }
            tokens.add(cursor);
            cursor = cursor.getNext();
        }
        return tokens;
    }

    private static boolean isPersonForm(WordToken token) {
        return personFormEnabled && SlotFilter.isSlotBearing(token.getLineIndex());
    }

    private static boolean allFirstNames(List<WordToken> tokens) {
        for (WordToken token : tokens) {
            ScoredWord scored = token.getProfile();
            // Either the FIRST_NAME category or a positive FIRST_NAME score is enough. A missing
            // profile fails the whole list.
            if (scored == null || (!scored.hasCategory(WordCategory.FIRST_NAME)
                    && !(scored.getScore(WordCategory.FIRST_NAME) > 0.0d))) {
                return false;
            }
        }
        return true;
    }
}
