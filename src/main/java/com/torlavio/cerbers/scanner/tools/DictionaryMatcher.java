/*
 * Each matcher walks the token list once and, for each candidate, looks only at the tokens linked
 * after it: next for neighbours on the same line with a blank separator, getNext for marker names,
 * and the hyphen rule of secondLastName. The one piece of state shared between matchers is the
 * last-name flag on each token's profile. claim sets it and isFree rejects any token carrying it,
 * so the flag outlives the call, and the order in which the caller runs the matchers decides which
 * one reports a word. Within one pass, a token claimed by an earlier person also starts nothing
 * later in the same loop.
 */
package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.TokenProximity;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.PersonDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Person names read from the dictionary categories of the words. Every matcher takes only
 * capitalised words not yet claimed (last-name flag) and claims the words of each name it
 * returns, so a later matcher does not report them again:
 * <ul>
 * <li>Di: first names followed by a last name, "Jan Maria Kowalski-Nowak";</li>
 * <li>Ca: a last name followed by a first name, "Kowalski Jan";</li>
 * <li>Cp: a last name after a name marker ("Pan", "Pani");</li>
 * <li>Ab: an initial followed by a last name, "J. Kowalski";</li>
 * <li>custom words: a last name after a last-name marker ("nazwisko");</li>
 * <li>additional words: first names after a first-name marker ("imię").</li>
 * </ul>
 */
public final class DictionaryMatcher {

    /**
     * Caps matchDi at two first names per person; once two are held, the token at the cursor must
     * be the last name or the match fails.
     */
    private static final int MAX_FIRST_NAMES = 2;

    private DictionaryMatcher() {
    }

    /**
     * Starts a person at every free first name; claim runs inside the loop, so a token already
     * used by a person found earlier in this pass fails isFree and starts nothing.
     */
    public static List<PersonDto> matchDi(List<WordToken> tokens, WordDictionary dictionary) {
        List<PersonDto> persons = new ArrayList<>();
        for (WordToken token : tokens) {
            if (!isFirstName(token)) {
                continue;
            }
            List<WordToken> firstNames = new ArrayList<>(List.of(token));
            WordToken cursor = next(token);
            // A first name joins only if the token after it is a last name, so the loop grows only
            // while a last name is still ahead. For "Jan Maria Kowalski", Maria is taken because
            // Kowalski follows, the cursor moves to Kowalski and it becomes the last name. If
            // Maria is also a last name and nothing follows her, the loop stops at Maria and she
            // becomes the last name of "Jan Maria".
            while (cursor != null && firstNames.size() < MAX_FIRST_NAMES && isFirstName(cursor) && isLastName(next(cursor))) {
                firstNames.add(cursor);
                cursor = next(cursor);
            }
            // When no last name follows the gathered first names, no person is made and nothing is
            // claimed.
            if (isLastName(cursor)) {
                persons.add(claim(PersonDto.builder().firstNames(firstNames).lastName(cursor)
                        .lastName2(secondLastName(cursor)).build()));
            }
        }
        return persons;
    }

    public static List<PersonDto> matchCa(List<WordToken> tokens, WordDictionary dictionary) {
        List<PersonDto> persons = new ArrayList<>();
        for (WordToken token : tokens) {
            WordToken first = next(token);
            // isLastName runs first, so the profile is known to be present before hasCategory is
            // called; a word that is also listed as a first name is never read as the leading last
            // name here.
            if (isLastName(token) && !token.getProfile().hasCategory(WordCategory.FIRST_NAME) && isFirstName(first)) {
                persons.add(claim(PersonDto.builder().firstNames(List.of(first)).lastName(token).build()));
            }
        }
        return persons;
    }

    public static List<PersonDto> matchCp(List<WordToken> tokens, WordDictionary dictionary) {
        return matchAfterMarker(tokens, dictionary, MarkerType.NAME, false);
    }

    public static List<PersonDto> matchAb(List<WordToken> tokens, WordDictionary dictionary) {
        List<PersonDto> persons = new ArrayList<>();
        for (WordToken token : tokens) {
            WordToken lastName = next(token);
            // Only the last name goes through isFree; the initial is tested by isInitial alone.
            if (isInitial(token) && isLastName(lastName)) {
                persons.add(claim(PersonDto.builder().firstNames(List.of(token)).lastName(lastName)
                        .lastName2(secondLastName(lastName)).build()));
            }
        }
        return persons;
    }

    public static List<PersonDto> matchCustomWords(List<WordToken> tokens, WordDictionary dictionary) {
        return matchAfterMarker(tokens, dictionary, MarkerType.NAME_LASTNAME, false);
    }

    public static List<PersonDto> matchAdditionalWords(List<WordToken> tokens, WordDictionary dictionary) {
        return matchAfterMarker(tokens, dictionary, MarkerType.NAME_FIRSTNAME, true);
    }

    /**
     * Same result as matchDi, claims included.
     */
    public static List<PersonDto> matchPersonNames(List<WordToken> tokens, WordDictionary dictionary) {
        return matchDi(tokens, dictionary);
    }

    /**
     * Same result as matchCa, claims included.
     */
    public static List<PersonDto> matchPersonPairs(List<WordToken> tokens, WordDictionary dictionary) {
        return matchCa(tokens, dictionary);
    }

    /**
     * A first name standing alone, not a common word.
     */
    public static List<PersonDto> matchFirstNames(List<WordToken> tokens, WordDictionary dictionary) {
        List<PersonDto> persons = new ArrayList<>();
        for (WordToken token : tokens) {
            // hasCategory is reached only after isFirstName has shown that the profile is present;
            // a word that is also a common word is not reported.
            if (isFirstName(token) && !token.getProfile().hasCategory(WordCategory.WORD)) {
                persons.add(claim(PersonDto.builder().firstNames(List.of(token)).build()));
            }
        }
        return persons;
    }

    /**
     * A last name standing alone, neither a first name nor a common word.
     */
    public static List<PersonDto> matchSurnames(List<WordToken> tokens, WordDictionary dictionary) {
        List<PersonDto> persons = new ArrayList<>();
        for (WordToken token : tokens) {
            // A word that is also a first name or a common word is not reported; isLastName has
            // already ruled out a missing profile.
            if (isLastName(token) && !token.getProfile().hasCategory(WordCategory.FIRST_NAME)
                    && !token.getProfile().hasCategory(WordCategory.WORD)) {
                persons.add(claim(PersonDto.builder().lastName(token).build()));
            }
        }
        return persons;
    }

    /**
     * Shared by matchCp, matchCustomWords and matchAdditionalWords. The marker word is compared in
     * lowercase and is neither checked with isFree nor claimed; only the name after it is. The
     * firstNames flag decides whether that name is read as a first name or as a last name with an
     * optional hyphenated second part.
     */
    private static List<PersonDto> matchAfterMarker(List<WordToken> tokens, WordDictionary dictionary,
                                                    MarkerType marker, boolean firstNames) {
        List<PersonDto> persons = new ArrayList<>();
        // Without a marker list no marker can match, so the result is empty instead of a null
        // dereference.
        if (dictionary.getMarkers() == null) {
            return persons;
        }
        for (WordToken token : tokens) {
            if (token.getText() == null
                    || !dictionary.getMarkers().isMarker(marker, token.getText().toLowerCase(Locale.ROOT))) {
                continue;
            }
            WordToken name = token.getNext();
            // Unlike next, this check accepts any separator content as long as the separation is
            // 0, so the marker and the name need not be parted by blanks only.
            if (name == null || TokenProximity.separation(token, name) != 0) {
                continue;
            }
            if (firstNames && isFirstName(name)) {
                persons.add(claim(PersonDto.builder().firstNames(List.of(name)).build()));
            } else if (!firstNames && isLastName(name)) {
                persons.add(claim(PersonDto.builder().lastName(name).lastName2(secondLastName(name)).build()));
            }
        }
        return persons;
    }

    /**
     * The next token when it follows on the same line after blanks only.
     */
    private static WordToken next(WordToken token) {
        // Null-safe on both ends, so next(next(x)) can be passed straight to isFirstName or
        // isLastName, which reject null.
        WordToken next = token == null ? null : token.getNext();
        if (next == null || TokenProximity.separation(token, next) != 0
                || !OrganizationTool.isBlankSeparator(next.getLeadingSeparator())) {
            return null;
        }
        return next;
    }

    /**
     * A last name joined to the previous one by a hyphen.
     */
    private static WordToken secondLastName(WordToken lastName) {
        // The separator must be exactly "-", with no blanks: "Kowalski-Nowak" yields Nowak, while
        // "Kowalski - Nowak" yields null.
        WordToken next = lastName.getNext();
        if (next != null && next.getLeadingSeparator() != null
                && "-".equals(next.getLeadingSeparator().getContent()) && isLastName(next)) {
            return next;
        }
        return null;
    }

    /**
     * The dictionary category alone is not enough; the word must also be free, meaning capitalised
     * and unclaimed.
     */
    private static boolean isFirstName(WordToken token) {
        return isFree(token) && token.getProfile().hasCategory(WordCategory.FIRST_NAME);
    }

    private static boolean isLastName(WordToken token) {
        return isFree(token) && token.getProfile().hasCategory(WordCategory.LAST_NAME);
    }

    /**
     * Needs a single uppercase character whose trailing separator begins with a dot.
     */
    private static boolean isInitial(WordToken token) {
        return token != null && token.getText() != null && token.getText().length() == 1
                && Character.isUpperCase(token.getText().charAt(0))
                && token.getTrailingSeparator() != null && token.getTrailingSeparator().getContent().startsWith(".");
    }

    /**
     * Rejects null, textless and empty tokens and tokens without a profile, so the category checks
     * after it never see a null profile. A lowercase first letter or a set last-name flag also
     * makes the token unavailable.
     */
    private static boolean isFree(WordToken token) {
        if (token == null || token.getText() == null || token.getText().isEmpty()) {
            return false;
        }
        ScoredWord profile = token.getProfile();
        return profile != null && !profile.isLastNameFlag() && Character.isUpperCase(token.getText().charAt(0));
    }

    /**
     * Flags every token of the person, first names included, since isFree reads this one flag to
     * skip any used word; the same object is returned so the call can wrap the builder inline.
     */
    private static PersonDto claim(PersonDto person) {
        if (person.getFirstNames() != null) {
            person.getFirstNames().forEach(token -> token.getProfile().setLastNameFlag(true));
        }
        if (person.getLastName() != null) {
            person.getLastName().getProfile().setLastNameFlag(true);
        }
        if (person.getLastName2() != null) {
            person.getLastName2().getProfile().setLastNameFlag(true);
        }
        return person;
    }
}
