package com.torlavio.cerbers.scanner.patterns;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.Text;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.Separator;
import ai.torlavio.solutions.file.scanner.seperate.TokenProximity;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.AddressDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Joins country words and a Polish "PL" country-code prefix to address DTOs.
 *
 * <p>The country field on {@link AddressDto} is an {@link NGram} (word-group) built from the
 * matched country words.</p>
 */
public final class AddressEnricher {

    /**
     * Country joins are enabled by default; set {@code -Dmycroft.address.countryJoins=false} to disable them.
     */
    private static final boolean countryJoinsEnabled =
            Boolean.parseBoolean(System.getProperty("torlavio.address.countryJoins", "true"));

    /** Longest country phrase to try, in words. */
    private static final int MAX_CANDIDATE_WORDS = 8;

    /** Country code that may directly precede a postal code. */
    private static final String POLISH_COUNTRY_CODE = "PL";
    /**
     * findCityAfterColon checks the start's next word and at most two more, three words in all.
     */
    private static final int MAX_LOOKAHEAD = 3;
    /**
     * Also caps how many same-line words findFirstOnNextLine skips before it gives up.
     */
    private static final int MAX_TRAILING_SEPARATORS = 4;

    /**
     * Enriches the given address DTOs with country information.
     *
     * @param addresses list of address DTOs to enrich
     * @param wordList list of word tokens from the document for position lookup
     * @param dictionary word dictionary for country lookups
     */
    public static void enrichAddresses(List<AddressDto> addresses, List<WordToken> wordList, WordDictionary dictionary) {
        // Read once at class load; when disabled, addresses are left untouched, including the PL
        // country code.
        if (!countryJoinsEnabled) {
            return;
        }
        Set<String> countryWords = AddressExtractor2.getCountryWords(dictionary);
        if (countryWords.isEmpty()) {
            return;
        }
        for (AddressDto address : addresses) {
            // Without a country, look for a country phrase following the word at the address's max position.
            if (address.getCountry() == null && address.getMaxPosition() >= 0 && address.getMaxPosition() < wordList.size()
                    && wordList.get(address.getMaxPosition()) != null) {
                WordToken postalWord = wordList.get(address.getMaxPosition());
                List<WordToken> placeWords = findParenthesizedPlace(postalWord, countryWords); // e.g. "(London)"
                // The colon fallback runs only when no adjacent parenthesized or comma-separated
                // place was found.
                if (placeWords.isEmpty() && isPrecededByColon(postalWord)) {
                    placeWords = findCityNearby(postalWord, countryWords);
                }
                if (!placeWords.isEmpty()) {
                    address.setCountry(buildSeparatorGroup(placeWords));
                }
            }

            // Without a country code, join a "PL" word directly preceding the postal code.
            if (address.getCountryCode() == null && address.getPostalCode() != null) {
                // getLowestWord may be null; findPolishPostalPrefix then returns empty.
                List<WordToken> codeWords = findPolishPostalPrefix(address.getPostalCode().getLowestWord());
                if (!codeWords.isEmpty()) {
                    address.setCountryCode(buildSeparatorGroup(codeWords));
                }
            }
        }
    }

    private static NGram buildSeparatorGroup(List<WordToken> location) {
        NGram countrySeparator = new NGram(location);
        countrySeparator.setLastNameFlags(true);
        return countrySeparator;
    }

    /**
     * Builds an {@link AddressDto} carrying a <b>country-only</b> address. The first word of
     * {@code leading} must sit on the line right after the last word of {@code trailing}, an
     * address must end {@code trailing} (see {@link #isAddressEndingOnPage}), and a country
     * phrase must follow a ':' after the first leading word.
     *
     * @param leading the words whose first token anchors the country search
     * @param trailing the words whose last token must end an address
     * @param pageHits the page's hits (see {@link #isAddressEndingOnPage})
     * @return the country-only address, or {@code null} when any gate rejects it
     */
    public static AddressDto buildCountryAddress(List<WordToken> leading, List<WordToken> trailing, Collection<Hit> pageHits,
                                                 WordDictionary dictionary) {
        if (!countryJoinsEnabled || leading.isEmpty() || trailing.isEmpty()) {
            return null;
        }
        Set<String> countryWords = AddressExtractor2.getCountryWords(dictionary);
        WordToken firstWord = leading.get(0);
        WordToken lastWord = trailing.get(trailing.size() - 1);
        // The leading word must start the line right after the trailing word's line; a gap of two
        // lines rejects the address.
        if (countryWords.isEmpty()
                || firstWord.getLineIndex() != lastWord.getLineIndex() + 1
                || !isAddressEndingOnPage(trailing, pageHits, lastWord.getLineIndex())) {
            return null;
        }
        List<WordToken> cityWords = findCityAfterColon(firstWord, countryWords);
        if (cityWords.isEmpty()) {
            return null;
        }
        AddressDto result = new AddressDto();
        result.setCountry(buildSeparatorGroup(cityWords));
        return result;
    }

    /**
     * True when an ADDRESS hit lies on the page and at most {@link #MAX_TRAILING_SEPARATORS}
     * trailing words follow its last word, with the word before them preceded by a ':'.
     *
     * @param trailing the words to check (sorted by word index)
     * @param pageHits the page's hits
     * @param pageIdx the page index
     * @return true only when every gate passes
     */
    private static boolean isAddressEndingOnPage(List<WordToken> trailing, Collection<Hit> pageHits, int pageIdx) {
        int lastAddressWord = -1;
        for (Hit hit : pageHits) {
            if (hit.getType() != PiType.ADDRESS || hit.getTextList() == null) {
                continue;
            }
            for (Text text : hit.getTextList()) {
                if (text.getPageIdx() == pageIdx) {
                    // Keeps the highest word index of any ADDRESS text on this page, across all
                    // hits.
                    lastAddressWord = Math.max(lastAddressWord, text.getWordIdx());
                }
            }
        }
        if (lastAddressWord < 0) {
            return false; // no address on this page
        }
        int separators = 0;                       // trailing words after the last address word
        int i = trailing.size() - 1;
        // Counts trailing words after the last address word, walking back from the end of the list
        // while they stay on the page.
        while (i >= 0 && trailing.get(i).getLineIndex() == pageIdx && trailing.get(i).getWordIndex() > lastAddressWord) {
            separators++;
            i--;
        }
        // Needs i >= 0: if every trailing word lies after the address, there is no word left to
        // test for a colon.
        return separators <= MAX_TRAILING_SEPARATORS && i >= 0 && isPrecededByColon(trailing.get(i));
    }

    /**
     * Finds a country phrase right after the postal-code word, either opened by "(" and closed by ")"
     * or after blanks/commas and followed by a phrase end. Returns the matched words, or empty.
     */
    private static List<WordToken> findParenthesizedPlace(WordToken postalCodeWord, Set<String> countryWords) {
        WordToken open = postalCodeWord.getNext();
        // Only a separation of 0 or 1 from the postal word is accepted; anything farther yields no
        // place.
        if (open == null || TokenProximity.separation(postalCodeWord, open) > 1) {
            return List.of();
        }
        String openSep = separatorTextBetween(postalCodeWord, open);
        boolean hasParen = openSep.strip().equals("(");
        if (!hasParen && !isBlankOrComma(openSep)) {
            return List.of();
        }

        // A multi-part word only counts when its first part alone is the phrase.
        boolean fromWordParts = open.getWordCount() > 1 && open.getParts() != null && !open.getParts().isEmpty();
        WordToken firstWord = fromWordParts ? (WordToken) open.getParts().get(0) : open;
        // The empty set passed here adds no extra words to the match; up to MAX_CANDIDATE_WORDS
        // words are tried.
        int matched = AddressExtractor2.matchCountryPhrase(
                firstWord, countryWords, Set.<String>of(), MAX_CANDIDATE_WORDS);
        // For a multi-part word, only a one-word match is kept, so a phrase cannot run past the
        // first part.
        if (matched == 0 || fromWordParts && matched != 1) {
            return List.of();
        }

        List<WordToken> location = takeConsecutive(firstWord, matched);
        WordToken lastWord = location.get(matched - 1);
        // A "(" opening requires a ")" right after the phrase; otherwise the phrase must end at a
        // gap or at , . ; or ).
        boolean qualifies = hasParen ? startsWithCloseParen(lastWord, lastWord.getNext()) : endsPhrase(lastWord, lastWord.getNext());
        return qualifies ? location : List.of();
    }

    /**
     * Looks for a country phrase after a ':' starting from the next adjacent word, from the word after
     * its joined run, or from the first word of the next line.
     */
    private static List<WordToken> findCityNearby(WordToken anchor, Set<String> countryWords) {
        WordToken immediate = findNextAdjacent(anchor);
        List<WordToken> result = immediate == null ? List.of() : findCityAfterColon(immediate, countryWords);
        if (result.isEmpty() && immediate != null) {
            // Second try: skip the immediate word's joined run, then take the next adjacent word.
            WordToken afterPhrase = findNextAdjacent(skipToLastJoined(immediate));
            result = afterPhrase == null ? List.of() : findCityAfterColon(afterPhrase, countryWords);
        }
        if (result.isEmpty()) {
            WordToken nextLine = findFirstOnNextLine(anchor);
            result = nextLine == null ? List.of() : findCityAfterColon(nextLine, countryWords);
        }
        return result;
    }

    /**
     * True when a ':' separates the token, or one of the words joined before it, from its predecessor.
     */
    private static boolean isPrecededByColon(WordToken token) {
        WordToken w = token;
        // Walks back only through joined words (separation 0) and stops at the first gap.
        while (w.getPrevious() != null && TokenProximity.separation(w.getPrevious(), w) == 0) {
            if (separatorTextBetween(w.getPrevious(), w).contains(":")) {
                return true;
            }
            w = w.getPrevious();
        }
        return false;
    }

    private static WordToken findNextAdjacent(WordToken word) {
        WordToken next = word.getNext();
        return next != null && TokenProximity.separation(word, next) == 1 ? next : null;
    }

    private static WordToken skipToLastJoined(WordToken word) {
        WordToken w = word;
        while (w.getNext() != null && TokenProximity.separation(w, w.getNext()) == 0) {
            w = w.getNext();
        }
        return w;
    }

    /**
     * Walking from a start word, returns the country phrase following a ':' within
     * {@link #MAX_LOOKAHEAD} words. Empty when no joined ':' is reached over a continuous run,
     * when nothing matches, or when more joined word characters follow the phrase.
     */
    private static List<WordToken> findCityAfterColon(WordToken start, Set<String> countryWords) {
        WordToken first = start.getNext();
        int steps = 1;
        // Stops at the first ':' separator or after MAX_LOOKAHEAD steps, whichever comes first.
        while (first != null && steps < MAX_LOOKAHEAD
                && !separatorTextBetween(first.getPrevious(), first).contains(":")) {
            first = first.getNext();
            steps++;
        }
        // The colon must be joined (separation 0), and the whole path from start must be unbroken.
        if (first == null || TokenProximity.separation(first.getPrevious(), first) != 0
                || !separatorTextBetween(first.getPrevious(), first).contains(":")
                || !isContinuousRun(start, first)) {
            return List.of();
        }
        int matched = AddressExtractor2.matchCountryPhrase(
                first, countryWords, Set.<String>of(), MAX_CANDIDATE_WORDS);
        if (matched == 0) {
            return List.of();
        }
        List<WordToken> location = takeConsecutive(first, matched);
        WordToken afterLast = location.get(matched - 1).getNext();
        // A separation of zero or less means the phrase is glued to more text, so it is rejected.
        if (afterLast != null && TokenProximity.separation(location.get(matched - 1), afterLast) <= 0) {
            return List.of(); // more word chars follow the phrase: a part of a longer word
        }
        return location;
    }

    /**
     * Finds a "PL" word directly preceding the postal code. The word must not be excluded, must be
     * joined to the code, and the separator between them must be a hyphen or non-empty whitespace.
     *
     * @param zipWord the first word of the postal-code location, or {@code null}
     * @return the matched "PL" word, or empty when none qualifies
     */
    private static List<WordToken> findPolishPostalPrefix(WordToken zipWord) {
        WordToken prev = zipWord == null ? null : zipWord.getPrevious();
        // The match is exact and case-sensitive; "pl" or "Pl" never qualifies.
        if (prev == null || prev.getText() == null || !POLISH_COUNTRY_CODE.equals(prev.getText())
                || prev.getProfile().isLastNameFlag() || TokenProximity.separation(prev, zipWord) != 0) {
            return List.of();
        }
        String separator = separatorTextBetween(prev, zipWord);
        // Accepts "PL-" or "PL " joined to the code; an empty separator, as in "PL00-950", is
        // rejected.
        return separator.equals("-") || !separator.isEmpty() && separator.isBlank()
                ? List.of(prev) : List.of();
    }

    /**
     * The first token of the line right below {@code anchor}'s line, skipping at most
     * {@link #MAX_TRAILING_SEPARATORS} same-line words. {@code null} when the anchor is joined to the
     * next word or no such token is reached.
     */
    private static WordToken findFirstOnNextLine(WordToken anchor) {
        WordToken next = anchor.getNext();
        // A joined next word means the anchor continues on the same line, so no next-line search
        // is done.
        if (next == null || TokenProximity.separation(anchor, next) == 0) {
            return null;
        }
        int skipped = 0;
        while (skipped < MAX_TRAILING_SEPARATORS && next != null && next.getLineIndex() == anchor.getLineIndex()) {
            next = next.getNext();
            skipped++;
        }
        // Only the line directly below counts; if the skip limit is hit while still on the
        // anchor's line, the result is null.
        return next != null && next.getLineIndex() == anchor.getLineIndex() + 1 ? next : null;
    }

    /** True when {@code end} continues {@code start} word-to-word without a split in between. */
    private static boolean isContinuousRun(WordToken start, WordToken end) {
        WordToken word = start;
        while (word != end) {
            // A null end, or an end that is never reached, returns false once the chain breaks or
            // runs out.
            if (word == null || word.getNext() == null || TokenProximity.separation(word, word.getNext()) > 0) {
                return false;
            }
            word = word.getNext();
        }
        return true;
    }

    private static boolean endsPhrase(WordToken lastWord, WordToken next) {
        if (next == null || TokenProximity.separation(lastWord, next) > 0) {
            return true;
        }
        String text = separatorTextBetween(lastWord, next).strip();
        return !text.isEmpty() && ",.;)".indexOf(text.charAt(0)) >= 0;
    }

    /**
     * Whether a ")" immediately follows the last word. Uses the trailing separator when no next
     * word exists.
     */
    private static boolean startsWithCloseParen(WordToken lastWord, WordToken next) {
        // At the end of the token list, the last word's own trailing separator decides.
        String text = next == null ? textOf(lastWord.getTrailingSeparator()) : separatorTextBetween(lastWord, next);
        return text.strip().startsWith(")");
    }

    private static List<WordToken> takeConsecutive(WordToken from, int n) {
        List<WordToken> tokens = new ArrayList<>(n);
        WordToken current = from;
        // Assumes at least n tokens follow; a shorter chain would fail with a null current.
        while (tokens.size() < n) {
            tokens.add(current);
            current = current.getNext();
        }
        return tokens;
    }

    private static boolean isBlankOrComma(String text) {
        // An empty string passes, so words joined with no separator are accepted too.
        return text.chars().allMatch(ch -> ch == ',' || Character.isWhitespace(ch));
    }

    /** Inter-token separator text: the next token's leading separator, else the previous token's trailing one. */
    private static String separatorTextBetween(WordToken prev, WordToken next) {
        Separator separator = next.getLeadingSeparator();
        // A leading separator with null content is treated as absent, and the previous word's
        // trailing one is used instead.
        if (separator == null || separator.getContent() == null) {
            separator = prev.getTrailingSeparator();
        }
        return textOf(separator);
    }

    private static String textOf(Separator separator) {
        return separator == null || separator.getContent() == null ? "" : separator.getContent();
    }

    private AddressEnricher() {
    }
}
