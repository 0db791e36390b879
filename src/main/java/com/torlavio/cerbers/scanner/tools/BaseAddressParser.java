/*
 * Supplies the shared machinery for address extraction over linked word tokens; its own primary,
 * secondary and tertiary extraction methods only throw. searchAddressAround and
 * findAddressInGroupReverse step from a word through getNext or getPrevious, as the reverse field
 * decides, checking separators for sentence ends and line breaks until the validator accepts a
 * number, which collectAddressGroup widens into a group such as a number, slash part and building
 * markers. validateAndTrim drops flagged or conflicting parts of an AddressDto, checks what is
 * left against location ids from LocationInfo, then sets the last-name flag on every word from
 * start to end marker, so a later candidate over those words fails. postProcess walks back from
 * each building number to a street marker to fill in the street name.
 */
package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.Separator;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.LocationInfo;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.AddressDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared utilities and supporting classes for address finding.
 */
public class BaseAddressParser implements AddressExtractor {

    private static final Logger LOG = LoggerFactory.getLogger(BaseAddressParser.class);

    /**
     * Source of the marker lists and important-word sets that every marker check in this class
     * consults.
     */
    protected final WordDictionary dictionary;

    /**
     * This class performs no extraction of its own; each of the three extract methods throws
     * UnsupportedOperationException.
     */
    @Override
    public List<AddressDto> extractPrimary(List<WordToken> words, LocationInfo locationInfo, Validator validator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<AddressDto> extractSecondary(List<WordToken> words, LocationInfo locationInfo, Validator validator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<AddressDto> extractTertiary(List<WordToken> words, LocationInfo locationInfo, Validator validator) {
        throw new UnsupportedOperationException();
    }

    protected static final int MAX_ADDRESS_WORDS = 5;
    /**
     * Step budget that findAddressInGroupReverse passes to searchAddressAround for each word of
     * the group.
     */
    protected static final int MAX_SEARCH_DISTANCE = 3;
    protected static final int MAX_NAME_WORDS = 5;
    /**
     * Upper bound on words examined after the start word (and its slash part) in
     * collectAddressGroup's loop.
     */
    protected static final int MAX_LOOKAHEAD_WORDS = 12;

    /**
     * A null dictionary fails here with NullPointerException, so every method below can use it
     * without a null check.
     */
    public BaseAddressParser(WordDictionary dictionary) {
        Objects.requireNonNull(dictionary, "Dictionary is null");
        this.dictionary = dictionary;
    }

    /**
     * When true, searchAddressAround moves forward with getNext and reads leading separators; when
     * false it moves backward with getPrevious and reads trailing separators.
     */
    protected boolean reverse;

    protected boolean enabled;

    /**
     * The leading "^\d+" is the only real constraint, because ".*" absorbs anything after it;
     * "12", "12a" and "3-5" all match, while "a12" and the empty string do not.
     */
    private final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+.*[a-zA-Z]?$");

    /**
     * Counts one plus every hyphen and every character removed by stripping
     * NGRAM_SEPARATOR_STRING, keeping the largest count. An entry with one hyphen and one
     * separator gives 1 + 1 + 1 = 3. An empty set returns 1.
     */
    protected static int maxSeparatorCount(Set<String> entries) {
        int maxSeparators = 1;
        for (String entry : entries) {
            int separators = 1
                    + (entry.length() - entry.replace("-", "").length())
                    + (entry.length() - entry.replace(DictionaryEntry.NGRAM_SEPARATOR_STRING, "").length());
            maxSeparators = Math.max(maxSeparators, separators);
        }
        return maxSeparators;
    }

    /**
     * Tries the word's profile text as a one-word prefix first, then only the two-word merge,
     * lowercased with the hint locale. The merge is attempted only when maxSeparators is at least
     * 2. Returns null when neither matches.
     */
    protected static NGram matchStreetPrefix(WordToken word, Set<String> streetPrefixes, int maxSeparators, Locale hint) {
        if (streetPrefixes.contains(word.getProfile().getWord())) {
            return new NGram(word, 1);
        }
        // only the two-word merge is tried
        int separators = 2;
        if (separators <= maxSeparators) {
            String ngram = word.merge(separators).getText().toLowerCase(hint);
            if (streetPrefixes.contains(ngram)) {
                return new NGram(word, separators);
            }
        }
        return null;
    }

    /**
     * A city needs either a street or a postal code beside it. Without a city, both street and
     * postal code are required, so street plus code passes while street alone does not.
     */
    public static boolean isUsable(AddressDto address) {
        if (address == null)
            return false;

        if (address.getCity() != null) {
            return address.getStreet() != null || address.getPostalCode() != null;
        }

        return address.getStreet() != null && address.getPostalCode() != null;
    }

    /**
     * A word that does not start with a digit, or that cannot split, stays a one-word group.
     * Otherwise a "/" separator pulls in the next word. After that, each building marker must be
     * followed by a number-like word to be kept: lastIncludedCount moves only on that number, so a
     * trailing marker is left out. For "12 / 3 m 5", where "m" is a building marker, the slash
     * gives count 2, "m" gives 3 and "5" gives 4, so the group holds four words.
     */
    protected NGram collectAddressGroup(WordToken startWord) {
        Objects.requireNonNull(startWord, "Word is null");

        String word = startWord.getProfile().getWord();
        if (!NUMBER_PATTERN.matcher(word).matches() || !startWord.canSplit()) {
            return new NGram(startWord, 1);
        }

        int count = 1;
        int lastIncludedCount;
        WordToken current = startWord.getNext();

        Separator trailingSeparator = startWord.getTrailingSeparator();
        if (trailingSeparator != null && trailingSeparator.getContent().trim().equals("/")) {
            count++;
            lastIncludedCount = count;
            current = current != null ? current.getNext() : null;
        } else {
            lastIncludedCount = 1;
        }

        boolean groupAdvanced = false;
        int distance = 0;
        while (current != null && distance < MAX_LOOKAHEAD_WORDS) {
            String currentWord = current.getProfile().getWord();

            // A word with any postal-code score ends the group, so a following postal code is
            // never absorbed into the number.
            if (current.getProfile().getScore(WordCategory.POSTAL_CODE) > 0.0) {
                break;
            }

            if (dictionary.getMarkers().isMarker(MarkerType.ADDRESS_BUILDING, currentWord)) {
                count++;
                groupAdvanced = true;
            } else if (groupAdvanced && isNumberLike(currentWord)) {
                count++;
                lastIncludedCount = count;
                groupAdvanced = false;
            } else {
                break;
            }

            current = current.getNext();
            distance++;
        }

        return new NGram(startWord, lastIncludedCount);
    }

    /**
     * Accepts digit-led text or alphabetic text of one or two letters, so "5", "7a" and "b" pass;
     * the empty string fails both tests.
     */
    private boolean isNumberLike(String word) {
        if (NUMBER_PATTERN.matcher(word).matches())
            return true;
        if (word.length() <= 2 && StringUtils.isAlpha(word))
            return true;
        return false;
    }

    /**
     * True for a building marker or for any text starting with a digit.
     */
    protected boolean isBuildingWord(WordToken token) {
        String word = token.getProfile().getWord();
        return dictionary.getMarkers().isMarker(MarkerType.ADDRESS_BUILDING, word)
                || NUMBER_PATTERN.matcher(word).matches();
    }

    /**
     * Any one of the characters . ; ! ? counts as a sentence end.
     */
    private static final Pattern SENTENCE_END_PATTERN = Pattern.compile("[.;!?]");
    /**
     * Two newlines with only spaces or tabs between them, that is, a blank line.
     */
    private static final Pattern PARAGRAPH_PATTERN = Pattern.compile("\n[ \t]*\n");

    /**
     * CRLF and lone CR are converted to LF first, so a blank line in any line-ending style counts
     * as a paragraph break. Sentence punctuation also counts, except when startWord is one of the
     * address markers, so a period after such a marker word does not split the address.
     */
    protected boolean isParagraphBreak(Separator separator, WordToken startWord) {
        if (separator == null || separator.getContent() == null) {
            return false;
        }
        String content = separator.getContent();
        String normalized = content.replace("\r\n", "\n").replace('\r', '\n');
        if (PARAGRAPH_PATTERN.matcher(normalized).find()) {
            return true;
        }
        if (SENTENCE_END_PATTERN.matcher(content).find()) {
            if (startWord == null || !isAddressMarker(startWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the word is any of the address, building, qualifier or street markers.
     */
    private boolean isAddressMarker(WordToken word) {
        String text = word.getProfile().getWord();
        return dictionary.getMarkers().isMarker(MarkerType.ADDRESS, text)
                || dictionary.getMarkers().isMarker(MarkerType.ADDRESS_BUILDING, text)
                || dictionary.getMarkers().isMarker(MarkerType.ADDRESS_QUALIFIER, text)
                || dictionary.getMarkers().isMarker(MarkerType.ADDRESS_STREET, text);
    }

    /**
     * True only when the word directly before this one is a qualifier marker; a word with no
     * predecessor gives false.
     */
    protected boolean hasQualifierPrefix(WordToken word) {
        if (word == null || word.getPrevious() == null) {
            return false;
        }
        return dictionary.getMarkers().isMarker(MarkerType.ADDRESS_QUALIFIER, word.getPrevious().getProfile().getWord());
    }

    /**
     * True when the words are exactly one line apart or the separator has a line break; a line
     * distance of 2 with a null separator gives false.
     */
    protected boolean crossesLine(Separator trailingSeparator, int absDist) {
        return absDist == 1 || (trailingSeparator != null && trailingSeparator.hasLineBreak());
    }

    /**
     * Returns the larger of the line-index distance and the newline count in the separator after
     * normalizing CR. For a "\r\n\r\n" separator between words one line apart, that is max(1, 2) =
     * 2.
     */
    protected int countLineBreaks(Separator separator, int absDist) {
        int separatorBreaks = 0;
        if (separator != null && separator.getContent() != null) {
            String content = separator.getContent().replace("\r\n", "\n").replace('\r', '\n');
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) == '\n') {
                    separatorBreaks++;
                }
            }
        }
        return Math.max(absDist, separatorBreaks);
    }

    /**
     * Same punctuation rule as isParagraphBreak, without the blank-line test. Null separators and
     * separators without punctuation give false.
     */
    protected boolean isSentenceEnd(Separator separator, WordToken startWord) {
        if (separator == null || separator.getContent() == null) {
            return false;
        }
        if (!SENTENCE_END_PATTERN.matcher(separator.getContent()).find()) {
            return false;
        }
        if (startWord == null || !isAddressMarker(startWord)) {
            return true;
        }
        return false;
    }

    /**
     * True for one or two line breaks by countLineBreaks; zero or three or more give false.
     */
    protected boolean isNewlineRun(Separator separator, int absDist) {
        int lineBreaks = countLineBreaks(separator, absDist);
        return lineBreaks == 1 || lineBreaks == 2;
    }

    /**
     * Non-strict validation, which requires a building number.
     */
    public static boolean isValidAddress(AddressDto address, LocationInfo locationData, boolean cityPairOk) {
        return validateAndTrim(address, locationData, cityPairOk, false);
    }

    /**
     * Strict mode accepts only addresses with a city and postal code and no building number;
     * non-strict requires a building number. Parts holding flagged words are dropped or swapped,
     * the survivors are compared through LocationInfo ids, and on success the whole range is
     * flagged by markRange. The AddressDto is changed even when the result is false.
     */
    public static boolean validateAndTrim(AddressDto address, LocationInfo locationData, boolean cityPairOk, boolean strictOnly) {
        if (strictOnly) {
            if (address.getBuildingNumber() != null
                    || address.getCity() == null
                    || address.getPostalCode() == null) {
                return false;
            }
        } else {
            if (address.getBuildingNumber() == null) {
                return false;
            }
        }

        // A flagged second city is dropped. A flagged first city is replaced by the second one, or
        // the address is rejected when there is none.
        if (address.getCity2() != null && address.getCity2().hasFlaggedWord()) {
            address.setCity2(null);
        }

        if (address.getCity() != null && address.getCity().hasFlaggedWord()) {
            if (address.getCity2() == null) {
                return false;
            } else {
                address.setCity(address.getCity2());
            }
        }

        if (address.getBuildingNumber() != null && address.getBuildingNumber().hasFlaggedWord()) {
            address.setBuildingNumber(null);
        }

        // Region, county and street are single tokens, so their own profile flag is checked
        // instead of hasFlaggedWord.
        if (address.getRegion() != null && address.getRegion().getProfile().isLastNameFlag()) {
            address.setRegion(null);
        }

        if (address.getCounty() != null && address.getCounty().getProfile().isLastNameFlag()) {
            address.setCounty(null);
        }

        if (address.getPostalCode() != null && address.getPostalCode().hasFlaggedWord()) {
            address.setPostalCode(null);
        }

        if (address.getStreet() != null && address.getStreet().getProfile().isLastNameFlag()) {
            address.setStreet(null);
        }

        // no word between the start marker and the end marker may already be flagged
        ScoredWord current = address.getStartMarker();
        // The do-while checks the start marker even when it equals the end marker. A null before
        // the end marker is reached rejects the address. The end marker itself is checked after
        // the loop.
        do {
            if (current == null)
                return false;
            if (current.isLastNameFlag())
                return false;
            current = current.getNext();
        } while (current != address.getEndMarker());

        if (address.getEndMarker().isLastNameFlag())
            return false;

        // A null id set means the part is absent, and intersects treats null as no overlap.
        Set<Integer> postalCodeIds = null;
        Set<Integer> city1Ids = null;
        Set<Integer> city2Ids = null;
        Set<Integer> streetIds = null;

        if (address.getPostalCode() != null) {
            String code = address.getPostalCode().getText();
            postalCodeIds = new HashSet<>(locationData.getPostalCodeToLocation(code));
        }

        if (address.getCity() != null) {
            String city = address.getCity().getText();
            city1Ids = new HashSet<>(locationData.getCityToLocation(city));
        }

        if (address.getCity2() != null) {
            String city = address.getCity2().getText();
            city2Ids = new HashSet<>(locationData.getCityToLocation(city));
        }

        if (address.getStreet() != null) {
            streetIds = findLocations(address.getStreet(), locationData);
        }

        // Decides between two cities. Without a street, the city matching fewer location ids
        // becomes primary: with 5 ids for city and 2 for city2 they swap. If the first city agrees
        // with both street and postal code, city2 is dropped unless it shares ids with the code or
        // city1. If city2 agrees with both, the cities swap. Otherwise the street is dropped,
        // which needs a building number.
        if (address.getCity2() != null) {
            if (address.getStreet() == null) {
                if (city1Ids != null && city2Ids != null && city1Ids.size() > city2Ids.size()) {
                    Set<Integer> swapIds = city1Ids;
                    NGram oldCity = address.getCity();
                    address.setCity(address.getCity2());
                    city1Ids = city2Ids;
                    address.setCity2(oldCity);
                    city2Ids = swapIds;
                }
            } else if (intersects(city1Ids, streetIds) && intersects(city1Ids, postalCodeIds)) {
                if (!intersects(city2Ids, postalCodeIds) && !intersects(city2Ids, city1Ids)) {
                    address.setCity2(null);
                    city2Ids = null;
                }
                address.updateBounds();
            } else if (intersects(city2Ids, streetIds) && intersects(city2Ids, postalCodeIds)) {
                NGram swapCity = address.getCity();
                address.setCity(address.getCity2());
                address.setCity2(swapCity);
                Set<Integer> swapIds = city1Ids;
                city1Ids = city2Ids;
                city2Ids = swapIds;
                address.updateBounds();
            } else {
                if (address.getBuildingNumber() == null)
                    return false;
                address.setStreet(null);
                address.updateBounds();
            }
        }

        // Drops city2 words whose city score is below 0.01 and purely alphabetic building-number
        // words; a group left empty becomes null.
        address.setCity2(BaseAddressParser.removeWordsIf(address.getCity2(),
                w -> w.getProfile().getScore(WordCategory.CITY) < 0.01));
        address.setBuildingNumber(BaseAddressParser.removeWordsIf(address.getBuildingNumber(),
                w -> StringUtils.isAlpha(w.getText())));

        // In strict mode the postal code and the first city must share at least one location id.
        if (strictOnly && !intersects(postalCodeIds, city1Ids))
            return false;

        // With cityPairOk, the location consistency checks below are skipped and only the range is
        // marked.
        if (cityPairOk)
            return markRange(address.getStartMarker(), address.getEndMarker());

        // When the postal code maps to locations, a present city must map to some as well, and the
        // code must share an id with the city or the street. With no usable code, the street must
        // share an id with either city, so an address with neither code nor street fails.
        if (address.getPostalCode() != null && postalCodeIds != null && !postalCodeIds.isEmpty()) {
            if (address.getCity() != null && (city1Ids == null || city1Ids.isEmpty()))
                return false;
            if (!intersects(postalCodeIds, city1Ids) && !intersects(postalCodeIds, streetIds))
                return false;
        } else {
            if (!intersects(streetIds, city1Ids) && !intersects(streetIds, city2Ids))
                return false;
        }

        // Flagging the range makes a later validateAndTrim over any of these words fail at the
        // start-to-end check.
        return markRange(address.getStartMarker(), address.getEndMarker());
    }

    /**
     * Unites the ids for the street text as written with the ids for the text with a listed prefix
     * word removed.
     */
    static Set<Integer> findLocations(WordToken word, LocationInfo locationData) {
        String street = word.getProfile().getWord();
        Set<Integer> locations = new HashSet<>(locationData.getStreetToLocation(street));
        locations.addAll(findStreetLocations(street, locationData));
        return locations;
    }

    private static final Set<String> STREET_PREFIXES = Set.of(
            "plac", "pl", "aleja", "al", "ulica", "ul", "osiedle", "os");

    /**
     * Splits at the first NGRAM_SEPARATOR. A separator at index 0 or absent, or a first word not
     * in STREET_PREFIXES, gives an empty set; otherwise the remainder after the separator is
     * looked up.
     */
    static Set<Integer> findStreetLocations(String street, LocationInfo locationData) {
        int spaceIdx = street.indexOf(DictionaryEntry.NGRAM_SEPARATOR.charValue());
        if (spaceIdx > 0) {
            String prefix = street.substring(0, spaceIdx);
            if (STREET_PREFIXES.contains(prefix)) {
                String streetName = street.substring(spaceIdx + 1);
                return locationData.getStreetToLocation(streetName);
            }
        }
        return Set.of();
    }

    /**
     * Works on a copy, so the given NGram's word list is not changed. Returns a new NGram of the
     * remaining words, or null when the input is null or every word was removed. The predicate
     * runs a second time on the removed words to log them.
     */
    public static NGram removeWordsIf(NGram ngram, Predicate<WordToken> predicate) {
        if (ngram == null)
            return null;

        List<WordToken> items = new ArrayList<>(ngram.getWords());
        List<WordToken> filtered = new ArrayList<>(items);
        if (filtered.removeIf(predicate)) {
            List<String> removed = items.stream()
                    .filter(predicate)
                    .map(w -> w.getProfile().getWord())
                    .toList();
            LOG.debug("removeWordsIf: removed words: {}", removed);
        }

        if (!filtered.isEmpty()) {
            return new NGram(filtered);
        } else {
            return null;
        }
    }

    /**
     * Null on either side, or an empty set, gives false.
     */
    public static boolean intersects(Set<Integer> set1, Set<Integer> set2) {
        if (set1 == null || set2 == null)
            return false;
        for (Integer item : set1) {
            if (set2.contains(item))
                return true;
        }
        return false;
    }

    public static void logAddress(AddressDto address) {
        if (address == null)
            return;
        LOG.debug("Address: ");
        LOG.debug("\tCity   " + (address.getCity() == null ? "" : address.getCity().toDisplayString()));
        LOG.debug("\tStreet " + (address.getStreet() == null ? "" : address.getStreet().getText()));
        LOG.debug("\tNumber " + (address.getBuildingNumber() == null ? "" : address.getBuildingNumber().toDisplayString()));
        LOG.debug("\tCode   " + (address.getPostalCode() == null ? "" : address.getPostalCode().toDisplayString()));
        LOG.debug("\tRegion " + (address.getRegion() == null ? "" : address.getRegion().getText()));
        LOG.debug("\tCity2  " + (address.getCity2() == null ? "" : address.getCity2().toDisplayString()));
        LOG.debug("\tRange  " + address.getMinPosition() + "-" + address.getMaxPosition());
    }

    /**
     * Sets the flag on every word from first to last, following getNext and comparing with equals.
     * Last must be reachable from first, and null ends return false without flagging.
     */
    private static boolean markRange(ScoredWord first, ScoredWord last) {
        if (first == null || last == null)
            return false;

        ScoredWord current = first;
        while (!current.equals(last)) {
            current.setLastNameFlag(true);
            current = current.getNext();
        }
        last.setLastNameFlag(true);

        return true;
    }

    /**
     * Strict search: any line break between words stops it.
     */
    protected NGram findNearbyAddress(WordToken startWord, Validator validator, int maxSteps) {
        return searchAddressAround(startWord, validator, maxSteps, true);
    }

    /**
     * Steps away from the start word, forward when reverse is set and backward otherwise, up to
     * maxSteps words, looking for a word the validator accepts as a number. A sentence end stops
     * the search unless it is a street marker or year abbreviation boundary; strict mode allows no
     * line break and non-strict allows one. A second line change onto a non-building word also
     * stops it.
     */
    protected NGram searchAddressAround(WordToken startWord, Validator validator, int maxSteps, boolean strict) {
        if (startWord == null)
            return null;

        WordToken current = startWord;
        // Records that one line change onto a non-building word has happened; a second one ends
        // the search.
        boolean prefixLine = false;
        int steps = 0;
        // The post-increment counts this step before the move. maxSteps can grow inside the loop
        // when building markers are passed.
        while (current != null && steps++ < maxSteps) {
            // Captures the line of the word being left, so the distance below measures this single
            // step.
            int prevLine = current.getLineIndex();
            Separator separator;
            current = reverse ? current.getNext() : current.getPrevious();
            if (current != null) {
                // Picks the separator that lies between the word being left and the word reached,
                // which in either direction is the gap just crossed.
                separator = reverse ? current.getLeadingSeparator() : current.getTrailingSeparator();
                // The word on the left of the gap is passed, so a period after an address marker
                // word is not taken as a sentence end. Any other sentence end stops the search
                // unless isAddressBoundary allows it.
                if (isSentenceEnd(separator, reverse ? current.getPrevious() : current)) {
                    WordToken newWord = reverse ? current.getPrevious() : current;
                    if (!isAddressBoundary(separator, newWord, reverse ? current : current.getNext())) {
                        return null;
                    }
                }
                String text = current.getProfile().getWord();
                boolean building = dictionary.getMarkers().isMarker(MarkerType.ADDRESS_BUILDING, text);

                // Strict mode stops on any break, for example moving back onto the previous line
                // (distance 1); non-strict stops only at two or more breaks.
                int absDist = Math.abs(current.getLineIndex() - prevLine);
                int lineBreaks = countLineBreaks(separator, absDist);
                if (lineBreaks >= (strict ? 1 : 2)) {
                    return null;
                }
                // Uses the leading separator, which when moving backward is a different gap from
                // the one counted above; building markers are exempt.
                if (current.getLeadingSeparator() != null && !building) {
                    if (absDist == 1 || current.getLeadingSeparator().hasLineBreak()) {
                        if (prefixLine)
                            return null;
                        prefixLine = true;
                    }
                }

                // A closing bracket after the word, or a "." joining it to a digit-led neighbour,
                // rules the word out. In "12.05", "12" has a "." trailing separator and the next
                // word starts with a digit, so it is skipped.
                boolean foundClosingBracket = current.getTrailingSeparator() != null
                        && current.getTrailingSeparator().getContent().stripLeading().startsWith(")");
                boolean dottedNeighbor = hasDottedNeighbor(current);

                if (!foundClosingBracket && !dottedNeighbor && validator.isValid(text)) {
                    return collectAddressGroup(current);
                } else if (building) {
                    // building markers do not count towards the step limit
                    maxSteps++;
                }
            }
        }

        return null;
    }

    /**
     * A sentence end is allowed when the word on the right is a street marker, or when the gap
     * starts with "." and the left word, lowercased, is a year abbreviation. The separator is
     * non-null here because isSentenceEnd returned true.
     */
    private boolean isAddressBoundary(Separator separator, WordToken newWord, WordToken anchor) {
        if (anchor != null && isStreetMarker(anchor)) {
            return true;
        }
        if (newWord != null && separator.getContent().strip().startsWith(".")
                && dictionary.isImportantWord(newWord.getText().toLowerCase(Locale.ROOT), ImportantWords.YEAR_ABBREVIATIONS)) {
            return true;
        }

        return false;
    }

    /**
     * Compared against word text lowercased with Locale.ROOT in isLowercaseTitle.
     */
    private static final Set<String> TITLE_ABBREVIATIONS = Set.of(
        "gen", "ks", "św", "bł", "im", "bp", "abp", "kard",
        "prof", "dr", "płk", "mjr", "kpt", "por", "marsz", "adm", "hetm", "o"
    );

    /**
     * Compared case-sensitively, so a capitalized "Nad" is not treated as a preposition.
     */
    private static final Set<String> PREPOSITIONS = Set.of(
        "pod", "nad", "na", "i", "z", "ze", "w", "we", "przy", "od", "do"
    );

    private static final int MAX_STREET_WORDS = 5;

    /**
     * For each address with a building number, the collected street words become the street name
     * and get the last-name flag set. Addresses without a result are left unchanged.
     */
    @Override
    public void postProcess(List<AddressDto> addresses) {
        for (var address : addresses) {
            var group = collectStreetWords(address);
            if (group == null) {
                continue;
            }
            address.setStreetName(group);
            group.setLastNameFlags(true);
        }
    }

    /**
     * Walks backward from the lowest building-number word and succeeds only when a street marker
     * is reached on the same line with no comma in between. For "M A B 12", where M is a street
     * marker and A, B are capitalized, the result is "A B". Reaching the start of the text, a line
     * break, a comma or a rejected word gives null.
     */
    private NGram collectStreetWords(AddressDto address) {
        var buildingWord = address.getBuildingNumber() == null
                ? null
                : address.getBuildingNumber().getLowestWord();
        if (buildingWord == null) {
            return null;
        }

        var excluded = collectUsedWords(address);
        var words = new LinkedList<WordToken>();
        var current = buildingWord;
        WordToken previous;
        while ((previous = current.getPrevious()) != null) {
            var separator = previous.getTrailingSeparator();
            var linesBetween = Math.abs(current.getLineIndex() - previous.getLineIndex());
            if (countLineBreaks(separator, linesBetween) > 0
                    || separator != null && separator.getContent() != null && separator.getContent().contains(",")) {
                return null;
            }

            if (isStreetMarker(previous)) {
                // A street name may not be empty or begin with a preposition.
                return (words.isEmpty() || isPreposition(words.getFirst())) ? null : new NGram(words);
            }

            var title = isLowercaseTitle(previous) || isInitial(previous);
            // A word is taken only if fewer than MAX_STREET_WORDS are held, it belongs to no city,
            // postal code, region or county, and it is not flagged outside this address. A
            // sentence end after it is allowed only for titles and initials such as "J.". It must
            // also be a title, name-like, or a preposition with collected words after it that do
            // not start with a preposition.
            boolean collect = words.size() != MAX_STREET_WORDS
                    && !excluded.contains(previous)
                    && (title || !isSentenceEnd(separator, previous))
                    && (!previous.getProfile().isLastNameFlag() || address.coversWord(previous))
                    && (title
                    || isNameLike(previous)
                    || isPreposition(previous) && !words.isEmpty() && !isPreposition(words.getFirst()));
            if (!collect) {
                return null;
            }
            words.addFirst(previous);
            current = previous;
        }

        return null;
    }

    /**
     * Gathers the words of the city, second city and postal code groups plus the single region and
     * county tokens, skipping null parts.
     */
    private static Set<WordToken> collectUsedWords(AddressDto address) {
        var words = new HashSet<WordToken>();
        for (var group : new NGram[]{address.getCity(), address.getCity2(), address.getPostalCode()}) {
            if (group != null) {
                words.addAll(group.getWords());
            }
        }
        for (var word : new WordToken[]{address.getRegion(), address.getCounty()}) {
            if (word != null) {
                words.add(word);
            }
        }
        return words;
    }

    /**
     * Lowercases before matching, so "Gen" and "GEN" count as titles too.
     */
    private static boolean isLowercaseTitle(WordToken word) {
        return TITLE_ABBREVIATIONS.contains(word.getText().toLowerCase(Locale.ROOT));
    }

    private static boolean isPreposition(WordToken word) {
        return PREPOSITIONS.contains(word.getText());
    }

    /**
     * A single word needs a capital or a digit first. In a multi-part word, every part must be
     * capitalized, a preposition or a title, and the last part must be capitalized, so "A nad B"
     * passes while "A nad" fails.
     */
    private static boolean isNameLike(WordToken word) {
        if (word.getWordCount() < 2 || word.getParts() == null) {
            return startsCapitalized(word.getText());
        }
        var parts = word.getParts();
        for (var part : parts) {
            if (!startsCapitalized(part.getText())
                    && !isPreposition(part)
                    && !isLowercaseTitle(part)) {
                return false;
            }
        }
        return startsCapitalized(parts.get(parts.size() - 1).getText());
    }

    /**
     * A single uppercase letter whose trailing separator starts with ".", as in "J.".
     */
    private static boolean isInitial(WordToken word) {
        var text = word.getText();
        var separator = word.getTrailingSeparator();
        return text != null
                && text.length() == 1
                && Character.isUpperCase(text.charAt(0))
                && separator != null
                && separator.getContent() != null
                && separator.getContent().startsWith(".");
    }

    private boolean isStreetMarker(WordToken word) {
        return dictionary.getMarkers().isMarker(MarkerType.ADDRESS_STREET, word.getProfile().getWord());
    }

    /**
     * True when either neighbour starts with a digit and is joined to this word by a separator
     * that is exactly ".".
     */
    private static boolean hasDottedNeighbor(WordToken word) {
        return isDottedNumber(word.getTrailingSeparator(), word.getNext())
                || isDottedNumber(word.getLeadingSeparator(), word.getPrevious());
    }

    private static boolean isDottedNumber(Separator separator, WordToken word) {
        if (separator == null || !".".equals(separator.getContent()) || word == null) {
            return false;
        }
        var text = word.getProfile().getWord();
        return !text.isEmpty() && Character.isDigit(text.charAt(0));
    }

    /**
     * A leading digit counts as capitalized, so house-style names such as "3 Maja" pass.
     */
    private static boolean startsCapitalized(String text) {
        return text != null
                && !text.isEmpty()
                && (Character.isUpperCase(text.charAt(0)) || Character.isDigit(text.charAt(0)));
    }

    protected NGram findAddressInGroup(NGram addressWord, Validator validator) {
        return findAddressInGroupReverse(addressWord, validator, true);
    }

    /**
     * Searches around the group's words from last to first with MAX_SEARCH_DISTANCE steps each and
     * returns the first hit. The stepping direction still comes from the reverse field.
     */
    protected NGram findAddressInGroupReverse(NGram addressWord, Validator validator, boolean strict) {
        if (addressWord == null)
            return null;

        ListIterator<WordToken> iterator = addressWord.getWords().listIterator(addressWord.getWords().size());
        while (iterator.hasPrevious()) {
            WordToken previous = iterator.previous();
            NGram nearby = searchAddressAround(previous, validator, MAX_SEARCH_DISTANCE, strict);
            if (nearby != null)
                return nearby;
        }
        return null;
    }

    /**
     * The LinkedHashMap keeps the entries in descending value order. The merge function never
     * runs, because the keys come from a single map and are unique.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValueDesc(Map<K, V> map) {
        return map.entrySet()
                .stream()
                .sorted(Map.Entry.<K, V>comparingByValue(Comparator.reverseOrder()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (e1, e2) -> e1,
                        LinkedHashMap::new));
    }
}
