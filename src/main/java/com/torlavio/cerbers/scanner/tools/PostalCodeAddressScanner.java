package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.Separator;

import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import com.torlavio.ai.bnmodels.word.WordCategory;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PostalCodeAddressScanner extends BaseAddressParser {

    /**
     * Multiplies a city score whose word has a qualifier prefix, so such a word sorts far below
     * unprefixed cities but still takes part while its score stays positive.
     */
    private static final double PENALTY_FACTOR = 1.0 / 1000;

    public PostalCodeAddressScanner(WordDictionary dictionary) {
        super(dictionary);
        // This scanner is on as soon as it is built.
        this.enabled = true;
    }

    @Override
    public List<AddressDto> extractPrimary(List<WordToken> words, LocationInfo locationInfo, Validator validator){

        // The primary pass validates strictly; the default pass differs only in the lenient flag
        // passed through to validation and postal-code recovery.
        return collectPostalCodeAddresses(words, locationInfo, validator, false);
    }

    @Override
    public List<AddressDto> extractDefault(List<WordToken> words, LocationInfo locationInfo, Validator validator){

        return collectPostalCodeAddresses(words, locationInfo, validator, true);
    }

    /**
     * Anchors on postal-code words, expands an address around each one and validates the results.
     * Then it tries to rebuild an address around any postal code still unclaimed.
     */
    private List<AddressDto> collectPostalCodeAddresses(List<WordToken> words, LocationInfo locationInfo,
                                                        Validator validator, boolean lenient) {

        Map<WordToken, Double> wordDistance = new LinkedHashMap<>();

        for (var word : words) {
            ScoredWord scoredWord = word.getProfile();

            // Words claimed by an earlier scanner or pass are never used as anchors.
            if (scoredWord.isLastNameFlag()) {
                continue;
            }

            //first scan on post codes
            if (scoredWord.hasCategory(WordCategory.POSTAL_CODE)) {

                double postDistance = scoredWord.getScore(WordCategory.POSTAL_CODE);

                // A postal-code category with a non-positive score is not a usable anchor.
                if (postDistance > 0) {

                    wordDistance.put(word, postDistance);
                }
            }
        }

        // Highest-scoring anchors expand first, so they claim shared neighbour words before weaker
        // anchors reach them.
        wordDistance = sortByValueDesc(wordDistance);
        List<AddressDto> addresses = new ArrayList<>();
        Set<WordToken> usedWords = new HashSet<>();

        for (var entry : wordDistance.entrySet()) {

            var startPoint = entry.getKey();

            // Expansion adds the words it claims to usedWords, so later anchors skip them.
            var address = expandAroundPostalCode(startPoint, usedWords, locationInfo, validator);

            if (isUsable(address)) {

                addresses.add(address);
            } else {
                // A rejected address gives its words back, both the used flag and the set entry,
                // so later anchors in this loop can claim them.
                for (WordToken wt : address.getAllWords()) {
                    wt.getProfile().setLastNameFlag(false);
                    usedWords.remove(wt);
                }
            }
        }

        // Clears the used flags of every word claimed during expansion before validation. The
        // later missed-postal-code scan depends on the flags left after this point.
        usedWords.forEach(wordToken -> wordToken.getProfile().setLastNameFlag(false));
        // Keyed by sort key, so results come back in sort-key order, and an address with the same
        // key as an earlier one replaces it.
        var treeMap = new TreeMap<Long, AddressDto>();

        for (var address : addresses) {

            // The third argument is true here, while the tertiary and secondary passes pass false.
            if (BaseAddressParser.validateAndTrim(address, locationInfo, true, lenient)) {

                BaseAddressParser.logAddress(address);

                treeMap.put(address.getSortKey(), address);
            } else {
                // Words of an address that fails validation are released so the recovery scan
                // below can see its postal code again.
                for (WordToken wt : address.getAllWords()) {
                    wt.getProfile().setLastNameFlag(false);
                    usedWords.remove(wt);
                }
            }
        }

        //postal codes may get lost in the above process, so scan for any missed ones
        var missedPostalCodes = words.stream().filter(wordToken -> wordToken.getProfile().hasCategory(WordCategory.POSTAL_CODE) && !wordToken.getProfile().isLastNameFlag()).toList();

        for (var missed : missedPostalCodes) {

            var fixed = recoverLostPostalCode(missed, locationInfo, validator, lenient);

            if (fixed != null) {

                BaseAddressParser.logAddress(fixed);

                treeMap.put(fixed.getSortKey(), fixed);
            }
        }

        return new ArrayList<>(treeMap.values());
    }

    @Override
    public List<AddressDto> extractTertiary(List<WordToken> words, LocationInfo locationInfo, Validator validator){

        Map<WordToken, Double> wordDistance = new LinkedHashMap<>();

        for (var word : words) {
            ScoredWord scoredWord = word.getProfile();

            if (scoredWord.isLastNameFlag()) {
                continue;
            }

            if (scoredWord.hasCategory(WordCategory.CITY)) {

                double cityDistance = scoredWord.getScore(WordCategory.CITY);

                // Favours words with a low index. For index 0 the factor is 101, for index 9900 it
                // is 2, and for index 10000 it is 1. Above index 10100 the factor is negative, so
                // any positive score turns non-positive and the word is dropped below.
                double frequencyAdj = 1 + (0.01 * (10000 - scoredWord.getIndex()));

                cityDistance = cityDistance * frequencyAdj;

                if (hasQualifierPrefix(word)) {

                    cityDistance *= PENALTY_FACTOR;
                }

                // Also drops words whose penalised score fell to zero or below.
                if (cityDistance <= 0) {

                    continue;
                }

                wordDistance.put(word, cityDistance);
            }
        }

        wordDistance = sortByValueDesc(wordDistance);
        List<AddressDto> addresses = new ArrayList<>();
        Set<WordToken> usedWords = new HashSet<>();

        for (var entry : wordDistance.entrySet()) {

            var startPoint = entry.getKey();
            // A snapshot taken before expansion, so a rejected address can restore the
            // claimed-word set, and the used flags of the words it claimed, to their state before
            // that anchor.
            var rollback = new HashSet<>(usedWords);
            var address = expandAroundCity(startPoint, usedWords, locationInfo, validator);

            if (isUsable(address)) {

                addresses.add(address);

            } else {

                //what we find in expand, may be bad so rollback changes
                usedWords.stream().filter(word -> !rollback.contains(word)).forEach(word -> word.getProfile().setLastNameFlag(false));
                usedWords = rollback;
            }
        }

        usedWords.forEach(wordToken -> wordToken.getProfile().setLastNameFlag(false));
        var treeMap = new TreeMap<Long, AddressDto>();

        for (var address : addresses) {

            // Non-lenient validation, with false as the third argument.
            if (BaseAddressParser.isValidAddress(address, locationInfo, false)) {

                BaseAddressParser.logAddress(address);
                treeMap.put(address.getSortKey(), address);
            }
        }

        return new ArrayList<>(treeMap.values());
    }

    @Override
    public List<AddressDto> extractSecondary(List<WordToken> words, LocationInfo locationInfo, Validator validator){

        //compute the distance to town/city
        Map<WordToken, Double> wordDistance = new LinkedHashMap<>();

        for (var word : words) {
            ScoredWord scoredWord = word.getProfile();

            if (scoredWord.isLastNameFlag()) {
                continue;
            }

            //first scan on cities

            if (scoredWord.hasCategory(WordCategory.CITY)) {

                double cityDistance = scoredWord.getScore(WordCategory.CITY);

                // Same index weighting as in the tertiary pass: index 0 gives a factor of 101, and
                // an index above 10100 makes a positive score non-positive.
                double frequencyAdj = 1 + (0.01 * (10000 - scoredWord.getIndex()));

                cityDistance = cityDistance * frequencyAdj;

                if (cityDistance <= 0) {

                    continue;
                }

                wordDistance.put(word, cityDistance);
            }
        }

        // The same descending sort as sortByValueDesc. Keys are already unique, so the merge
        // function never runs.
        wordDistance = wordDistance.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())) // Sort by value descending
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (e1, e2) -> e1, // Merge function
                        LinkedHashMap::new)); // Preserve order by using LinkedHashMap

        List<AddressDto> addresses = new ArrayList<>();
        Set<WordToken> usedWords = new HashSet<>();

        for (var entry : wordDistance.entrySet()) {

            var startPoint = entry.getKey();
            //what we find in expand, may be bad so rollback changes
            var rollback = new HashSet<>(usedWords);
            // As in the tertiary pass, expansion sets the used flag on each word it claims as well
            // as adding it to the set, so a rollback clears both.
            var address = expandAroundWord(startPoint, locationInfo, usedWords, validator);

            if (isUsable(address)) {

                addresses.add(address);

            } else {

                usedWords.stream().filter(word -> !rollback.contains(word)).forEach(word -> word.getProfile().setLastNameFlag(false));
                usedWords = rollback;
            }
        }

        usedWords.forEach(wordToken -> wordToken.getProfile().setLastNameFlag(false));
        var treeMap = new TreeMap<Long, AddressDto>();

        for (var address : addresses) {

            if (BaseAddressParser.isValidAddress(address, locationInfo, false)) {

                BaseAddressParser.logAddress(address);

                treeMap.put(address.getSortKey(), address);
            }
        }

        //postal codes may get lost in the above process, so scan for any missed ones
        var missedPostalCodes = words.stream().filter(wordToken -> wordToken.getProfile().hasCategory(WordCategory.POSTAL_CODE) && !wordToken.getProfile().isLastNameFlag()).toList();

        for (var missed : missedPostalCodes) {

            // Recovery here is always strict.
            var fixed = recoverLostPostalCode(missed, locationInfo, validator, false);

            if (fixed != null) {

                BaseAddressParser.logAddress(fixed);
                treeMap.put(fixed.getSortKey(), fixed);
            }
        }

        return new ArrayList<>(treeMap.values());
    }

    /**
     * Last-resort recovery for a postal code that was not claimed by any address in the earlier passes.
     *
     * <p>Starting from the postal code token, this method walks outward in both directions looking
     * for a city known for the postal code, a known street, region or county.  The walk ends after
     * 5 finds or when the leg budget of a side (15, extended by finds and address markers) is used up.
     *
     * <p>The walk stops early on hard boundaries (more than 2 line-breaks or a sentence-ending
     * separator on the left, a line gap or a paragraph break on the right, or a second line change
     * on the same side) to avoid scanning across unrelated sections of the text.
     *
     * @param missedPostalCode the postal-code {@link WordToken} that was not claimed by any
     *                         address built in the earlier passes
     * @param locationInfo     reference-data view for the target locale
     * @param validator        pattern validator used to locate the street number
     * @param lenient          when {@code true} a found city is enough for an address; when
     *                         {@code false} a second city, a street number or a street is also needed
     * @return the reconstructed {@link AddressDto}; {@code null} when no city is known for the
     *         postal code or no usable address could be built from the neighbouring tokens
     */
    private AddressDto recoverLostPostalCode(WordToken missedPostalCode, LocationInfo locationInfo, Validator validator, boolean lenient) {

        log.debug("Lost postal code: " + missedPostalCode.getText());

        // A leg budget for each side. Every find and every address marker on a side adds one leg
        // to that side's budget.
        var leftLimit = 15;	//15 legs ahead
        var rightLimit = 15; //15 legs back
        // The walk ends once 5 parts have been found.
        var max = 5;

        var found = 0;

        var postalWord = missedPostalCode;
        var postalCode = postalWord.getProfile().getWord();
        WordToken street = null;
        WordToken county = null;
        WordToken region = null;
        NGram city2 = null;
        NGram city = null;

        //scan for town (abort if none)
        var knownCities = locationInfo.getCitiesForPostalCode(postalCode);

        // A postal code with no known city cannot be anchored, so recovery gives up at once.
        if (knownCities.isEmpty()) {

            return null;
        }

        // Passed to matchStreetPrefix to limit how many separators a multi-word city match may
        // span.
        var maxSeparators = maxSeparatorCount(knownCities);

        //find streets
        var knownStreets = locationInfo.getStreetsForPostalCode(postalCode);
        // The result of this lookup is not kept.
        locationInfo.getMunicipalitiesForPostalCode(postalCode);
        var knownRegions = locationInfo.getRegionsForPostalCode(postalCode);
        var knownCounties = locationInfo.getCountiesForPostalCode(postalCode);

        var left = missedPostalCode.getPrevious();
        var right = missedPostalCode.getNext();

        //scan to both sides for streets
        var leftDone = false;
        var rightDone = false;
        // One counter shared by both sides. Each side compares it with its own limit, so both
        // sides advance in lockstep.
        var looks = 1;
        var isNewLine = false;
        var isNewLineRight = false;

        var currentLineLeft = postalWord.getLineIndex();
        var currentLineRight = postalWord.getLineIndex();

        var possibleStreet = new LinkedList<WordToken>();

        // Each iteration inspects at most one token on the left and one on the right.
        while ((!rightDone || !leftDone) && found < max) {

            //check left
            if (left != null && !leftDone) {

                // The line distance is measured from the last accepted token on the left, not from
                // the postal code.
                var dist = Math.abs(left.getLineIndex() - currentLineLeft);

                var newLines = countLineBreaks(left.getTrailingSeparator(), dist);
                //break if too many newlines
                if (newLines > 2 || isSentenceEnd(left.getTrailingSeparator(), left)) {

                    //assume this is too far
                    leftDone = true;
                    left = null;
                } else {
                    //if going across new line, mark as new option
                    var lineChange = isNewlineRun(left.getTrailingSeparator(), dist);

                    if (lineChange) {
                        // The first line change on the left is allowed. A second one means the
                        // scan has left the address block.
                        if (isNewLine) {
                            //assume this is too far
                            leftDone = true;
                            left = null;
                        }

                        //across line, use only one option
                        isNewLine = true;
                    }
                }

                // Re-checked because the boundary tests above may have closed this side.
                if (left != null && !leftDone) {

                    currentLineLeft = left.getLineIndex();

                    if (!left.getProfile().isLastNameFlag()) {

                        //look for street (may use more than 1)
                        var sWord = left.getProfile().getWord();
                        // Words that appear in any street-to-location entry are kept as fallback
                        // street candidates until a street known for this postal code is found.
                        if (locationInfo.getStreetToLocation(sWord).size() > 0 && street == null) {
                            possibleStreet.add(left);
                        }
                        // On the left, a known street is tested before city matches. On the right
                        // the order is reversed: city first, then street, region and county.
                        if (street == null && knownStreets.contains(sWord)) {

                            street = left;
                            // A confirmed street makes the fallback candidates unnecessary. Null
                            // also blocks further additions, because street is no longer null.
                            possibleStreet = null;

                            found++;
                            leftLimit++;
                        } else if (city == null) {

                            city = matchStreetPrefix(left, knownCities, maxSeparators, locationInfo.getLocale());

                            if (city != null) {

                                found++;
                                leftLimit++;
                            }
                        } else if (city2 == null) {

                            var match = matchStreetPrefix(left, knownCities, maxSeparators, locationInfo.getLocale());

                            // A second city match counts only if it starts at a different token
                            // than the first, so the same match is not stored twice.
                            if (match != null && city.getFirstIndex() != match.getFirstIndex()) {

                                city2 = match;
                                found++;
                                leftLimit++;
                            }
                        }

                        // Counted even when this token was also taken as a find, so one word can
                        // add two legs.
                        if (dictionary.getMarkers().isMarker(MarkerType.ADDRESS, sWord)) {

                            //an address marker extends the scan
                            leftLimit++;
                        }
                    }

                    // Once the shared counter reaches the left budget, the left side stops even if
                    // no boundary was hit.
                    if (looks < leftLimit) {

                        left = left.getPrevious();
                    } else {

                        leftDone = true;
                    }
                }
            } else {
                leftDone = true;
            }

            //check right
            if (right != null && !rightDone) {

                var dist = Math.abs(right.getLineIndex() - currentLineRight);

                // On the right, any gap of more than one line from the last accepted token ends
                // the walk.
                var needsBreak = dist > 1;

                // The token before the current right token is needed to judge whether the leading
                // separator starts a new paragraph.
                var beforeRight = right.getPrevious();

                //too many new line breaks or similar
                if (needsBreak || isParagraphBreak(right.getLeadingSeparator(), beforeRight)) {

                    //assume this is too far
                    rightDone = true;
                    right = null;
                } else {
                    //if going across new line, mark as new option
                    var lineChange = crossesLine(right.getLeadingSeparator(), dist);

                    // As on the left, only one line change is tolerated on the right.
                    if (lineChange) {

                        if (isNewLineRight) {

                            //assume this is too far
                            rightDone = true;
                            right = null;
                        }

                        //across line, use only one option
                        isNewLineRight = true;
                    }
                }

                if (right != null && !rightDone) {

                    currentLineRight = right.getLineIndex();

                    if (!right.getProfile().isLastNameFlag()) {

                        var sWord = right.getProfile().getWord();

                        // On the right, the first token tried is a city match. A street, region or
                        // county is only considered once a city has already been found.
                        if (city == null) {

                            city = matchStreetPrefix(right, knownCities, maxSeparators, locationInfo.getLocale());

                            if (city != null) {

                                found++;
                                rightLimit++;
                            }
                        } else if (street == null && knownStreets.contains(sWord)) {

                            //we found our street, if there
                            street = right;
                            possibleStreet = null;

                            found++;
                            rightLimit++;
                        } else if (region == null && knownRegions.contains(sWord)) {

                            region = right;

                            found++;
                            rightLimit++;
                        } else if (county == null && knownCounties.contains(sWord)) {
                            county = right;
                            found++;
                            rightLimit++;
                        } else if (city2 == null) {

                            var match = matchStreetPrefix(right, knownCities, maxSeparators, locationInfo.getLocale());

                            // city is always non-null in this branch, because the first
                            // branch took any token while it was null.
                            if (match != null && city.getFirstIndex() != match.getFirstIndex()) {

                                city2 = match;
                                found++;
                                rightLimit++;
                            }
                        }

                        if (dictionary.getMarkers().isMarker(MarkerType.ADDRESS, sWord)) {

                            //an address marker extends the scan
                            rightLimit++;
                        }
                    }

                    if (looks < rightLimit) {

                        right = right.getNext();
                    } else {

                        rightDone = true;
                    }
                }
            } else {
                rightDone = true;
            }

            looks++;
        }

        //fetch our listing
        //allow reverse
        NGram buildingNumber = null;

        // Fallback used only when no known street was confirmed. Candidates must be within 3 word
        // indexes of the postal code. A later candidate with a nearby number overrides an earlier
        // one.
        if (street == null && possibleStreet != null && !possibleStreet.isEmpty()) {

            for (var p : possibleStreet) {

                if (Math.abs(p.getProfile().getIndex() - postalWord.getProfile().getIndex()) <= 3) {

                    buildingNumber = findNearbyAddress(p, validator, 1);

                    if (buildingNumber != null) {

                        street = p;
                    }
                }
            }
        }

        // Strict number search applies unless the caller asked for leniency.
        var strict = !lenient;

        // Searches from the street first. When that fails, it searches backwards from the first
        // city match and then from the second.
        if (buildingNumber == null) {

            buildingNumber = findNearbyAddress(street, validator, 3);
        }

        //further scan for secondary number
        if (buildingNumber == null) {
            buildingNumber = findAddressInGroupReverse(city, validator, strict);
        }

        if (buildingNumber == null) {
            buildingNumber = findAddressInGroupReverse(city2, validator, strict);
        }

        AddressDto address = new AddressDto();
        address.setCity(city);
        address.setPostalCodeFromWord(postalWord);
        address.setStreet(street);
        address.setBuildingNumber(buildingNumber);
        address.setRegion(region);
        address.setCounty(county);

        //keep the second match if it names a different word
        if (city != null && city2 != null && city.getLowestWord() != null && !city.getLowestWord().getProfile().getWord().equals(city2.getLowestWord().getProfile().getWord())) {
            address.setCity2(city2);
        }

        //the address must have a city and, unless lenient, a second match, a street number or a street
        var isAddressValid = city != null && (lenient || (city2 != null || buildingNumber != null || street != null));

        if (isAddressValid) {

            // Claims the words so later missed postal codes cannot reuse them.
            address.markAll();

            return address;
        } else {

            //not good enough for an address
            var trimmed = removeWordsIf(address.getCity2(), word -> word.getProfile().getScore(WordCategory.CITY) < 0.01);

            address.setCity2(trimmed);

            trimmed = removeWordsIf(address.getBuildingNumber(), word -> StringUtils.isAlpha(word.getText()));

            address.setBuildingNumber(trimmed);

            // The address built above is discarded, and the caller only sees null.
            return null;
        }
    }

    /**
     * Greedy expansion that claims words as it goes. It sets their used flag and adds them to
     * usedWords, finding at most one postal code, street, city, region, county and second city. It
     * stops after 5 finds or when both side budgets run out.
     */
    protected AddressDto expandAroundWord(WordToken cityOrPCode, LocationInfo search, Set<WordToken> usedWords, Validator validator) {

        int step = 5;
        int maxScansLeft = step;
        int maxScansRight = step;

        WordToken foundCity = null;
        WordToken foundStreet = null;
        WordToken foundPostCode = null;
        WordToken foundRegion = null;
        WordToken foundCounty = null;
        WordToken foundCity2 = null;

        // The anchor counts as the city unless it carries the postal-code category.
        if (cityOrPCode.getProfile().hasCategory(WordCategory.POSTAL_CODE)) {
            foundPostCode = cityOrPCode;
        } else {
            foundCity = cityOrPCode;
        }

        cityOrPCode.getProfile().setLastNameFlag(true);
        usedWords.add(cityOrPCode);

        int found = 0;

        WordToken left = cityOrPCode.getPrevious();
        WordToken right = cityOrPCode.getNext();

        int looks = 1;

        boolean leftDone = false;
        boolean rightDone = false;

        //scan until both sides are done or 5 parts are found
        while ((!rightDone || !leftDone) && found < step) {


            //check left side of cityOrPCode
            if (left != null && !leftDone) {

                //build name left
                if (!left.getProfile().isLastNameFlag()) {

                    // On the left, the order is postal code, street, city, region, county, second
                    // city. On the right, city is tested before street, so an ambiguous word tends
                    // to become a street on the left and a city on the right.
                    if (foundPostCode == null && left.getProfile().getScore(WordCategory.POSTAL_CODE) > 0) {

                        foundPostCode = left;
                        found++;
                        maxScansLeft++;
                        left.getProfile().setLastNameFlag(true);
                        usedWords.add(left);
                    } else if (foundStreet == null && left.getProfile().getScore(WordCategory.STREET) > 0) {

                        foundStreet = left;
                        found++;
                        maxScansLeft++;
                        left.getProfile().setLastNameFlag(true);
                        usedWords.add(left);
                    } else if (foundCity == null && left.getProfile().getScore(WordCategory.CITY) > 0) {

                        foundCity = left;
                        found++;
                        maxScansLeft++;
                        left.getProfile().setLastNameFlag(true);
                        usedWords.add(left);
                    } else if (foundRegion == null && left.getProfile().getScore(WordCategory.REGION) > 0) {

                        // A region word equal to the found city is not taken twice.
                        if (foundCity == null || !left.getProfile().getWord().equals(foundCity.getProfile().getWord())) {

                            foundRegion = left;
                            found++;
                            // A region or county found on the left extends the right budget, not
                            // the left one.
                            maxScansRight++;
                            left.getProfile().setLastNameFlag(true);
                            usedWords.add(left);
                        }
                    } else if (foundCounty == null && left.getProfile().getScore(WordCategory.COUNTY) > 0) {
                        if (foundCity == null || !left.getProfile().getWord().equals(foundCity.getProfile().getWord())) {

                            foundCounty = left;
                            found++;
                            maxScansRight++;
                            left.getProfile().setLastNameFlag(true);
                            usedWords.add(left);
                        }
                    } else if (foundCity != null && foundCity2 == null && left.getProfile().getScore(WordCategory.CITY) > 0 && !foundCity.getProfile().getWord().equals(left.getProfile().getWord())) {

                        foundCity2 = left;
                        found++;
                        maxScansLeft++;
                        left.getProfile().setLastNameFlag(true);
                        usedWords.add(left);
                    }

                    //extend scans for numbers
                    if (dictionary.getMarkers().isMarker(MarkerType.ADDRESS, left.getProfile().getWord())) {

                        //if we got the word street, then look for the address, way up
                        maxScansLeft += 1;
                    }
                } else {
                    //this is not fair on the words, slow down scan
                    maxScansLeft++;
                }

                // Compared with <= here, while the recovery walk uses <. Each side therefore gets
                // one more leg here for the same budget.
                if (looks <= maxScansLeft) {
                    left = left.getPrevious();
                } else {
                    leftDone = true;
                }
            } else {
                leftDone = true;
            }

            //check right side of cityOrPCode
            if (right != null && !rightDone) {

                //build name
                if (!right.getProfile().isLastNameFlag()) {

                    if (foundPostCode == null && right.getProfile().getScore(WordCategory.POSTAL_CODE) > 0) {

                        foundPostCode = right;
                        found++;
                        maxScansRight++;
                        right.getProfile().setLastNameFlag(true);
                        usedWords.add(right);
                    } else if (foundCity == null && right.getProfile().getScore(WordCategory.CITY) > 0) {

                        foundCity = right;
                        found++;
                        maxScansRight++;
                        right.getProfile().setLastNameFlag(true);
                        usedWords.add(right);
                    } else if (foundStreet == null && right.getProfile().getScore(WordCategory.STREET) > 0) {

                        foundStreet = right;
                        found++;
                        maxScansRight++;
                        right.getProfile().setLastNameFlag(true);
                        usedWords.add(right);
                    } else if (foundRegion == null && right.getProfile().getScore(WordCategory.REGION) > 0) {

                        if (foundCity == null || !right.getProfile().getWord().equals(foundCity.getProfile().getWord())) {

                            foundRegion = right;
                            found++;
                            maxScansRight++;
                            right.getProfile().setLastNameFlag(true);
                            usedWords.add(right);
                        }
                    } else if (foundCounty == null && right.getProfile().getScore(WordCategory.COUNTY) > 0) {

                        if (foundCity == null || !right.getProfile().getWord().equals(foundCity.getProfile().getWord())) {

                            foundCounty = right;
                            found++;
                            maxScansRight++;
                            right.getProfile().setLastNameFlag(true);
                            usedWords.add(right);
                        }
                    } else if (foundCity != null && foundCity2 == null && right.getProfile().getScore(WordCategory.CITY) > 0 && !foundCity.getProfile().getWord().equals(right.getProfile().getWord())) {

                        foundCity2 = right;
                        found++;
                        maxScansRight++;
                        right.getProfile().setLastNameFlag(true);
                        usedWords.add(right);
                    }

                    //extend scans for numbers
                    if (dictionary.getMarkers().isMarker(MarkerType.ADDRESS, right.getProfile().getWord())) {

                        //if we got the word street, then look for the address, way up
                        maxScansRight += 1;
                    }

                } else {
                    //this is not fair on the words, slow down scan
                    maxScansRight++;
                }

                if (looks <= maxScansRight) {
                    right = right.getNext();
                } else {
                    rightDone = true;
                }
            } else {
                rightDone = true;
            }

            looks++;
        }

        //fetch our listing
        //allow reverse
        NGram streetNumber = findNearbyAddress(foundStreet, validator, 3);

        if (streetNumber == null) {
            streetNumber = findNearbyAddress(foundCity, validator, 3);
        }

        //if nothing, look near the second city
        if (streetNumber == null) {
            streetNumber = findNearbyAddress(foundCity2, validator, 3);
        }

        AddressDto address = new AddressDto();
        // Built even when no city was found, for example with a postal-code anchor and no city
        // nearby.
        NGram city = new NGram(foundCity, 1);
        address.setCity(city);
        address.setPostalCodeFromWord(foundPostCode);
        address.setStreet(foundStreet);
        address.setBuildingNumber(streetNumber);
        address.setRegion(foundRegion);
        address.setCounty(foundCounty);
        if (foundCity2 != null) {
            address.setCity2(new NGram(foundCity2, 1));
        }

        //remove words of the second city that are hardly cities
        address.setCity2(removeWordsIf(address.getCity2(), word -> word.getProfile().getScore(WordCategory.CITY) < 0.01));

        //drop alphabetic words from the street number
        var trimmed = removeWordsIf(address.getBuildingNumber(), word -> StringUtils.isAlpha(word.getText()));

        address.setBuildingNumber(trimmed);

        return address;
    }

    /**
     * Builds an address by scanning outward from an anchor city token.
     *
     * <p>Each unused word on the left and right side of the anchor is scored by an
     * {@link AddressResolver}.  Each side starts with a budget of 5 legs, extended by the
     * resolver's score and (at most 12 times) by address markers or building words.
     *
     * <p>Stop rules:
     * <ul>
     *   <li>Left: more than 2 line-breaks or a sentence-ending separator → stop</li>
     *   <li>Second line change on the same side → stop</li>
     *   <li>Right: line gap &gt; 1 or paragraph break → stop</li>
     * </ul>
     *
     * <p>When a street but no postal code was found, a postal code written as a two-digit and a
     * three-digit word before the anchor is joined into one.
     *
     * @param anchorCity    the city token that initiated the scan
     * @param processedTerm accumulates all words claimed by this address, updated in place
     * @param info          reference data for the locale
     * @param validator     pattern validator used to locate the street number
     * @return resolved {@link AddressDto}; an empty one when the anchor is not a city
     */
    AddressDto expandAroundCity(WordToken anchorCity, Set<WordToken> processedTerm, LocationInfo info, Validator validator) {

        // Only city anchors are expanded. Any other word yields an empty address, which the
        // caller's usability check sees.
        if (!anchorCity.getProfile().hasCategory(WordCategory.CITY)) {
            log.warn("Word is not a valid city: " + anchorCity.getText());
            return new AddressDto();
        }

        // The resolver collects the scored words and the claimed set. It gets the city anchor and
        // no postal anchor.
        AddressResolver res = new AddressResolver(null, anchorCity, info, processedTerm, dictionary.getMarkers());

        // Start budget of 5 legs. scoreWord adds to it, so a side keeps walking while it keeps
        // finding address parts.
        int step = 5;
        int leg = 1;

        WordToken left = anchorCity.getPrevious();
        int currentLine = anchorCity.getLineIndex();
        boolean lineCrossed = false;
        int nums = 0;

        while (leg < step && left != null) {
            int dist = Math.abs(left.getLineIndex() - currentLine);
            int newLines = countLineBreaks(left.getTrailingSeparator(), dist);

            // Left stop rules are the same as in recovery: more than 2 line breaks or a sentence
            // end.
            if (newLines > 2 || isSentenceEnd(left.getTrailingSeparator(), left))
                break;

            if (isNewlineRun(left.getTrailingSeparator(), dist)) {
                if (lineCrossed) break;
                lineCrossed = true;
            }

            currentLine = left.getLineIndex();
            if (!left.getProfile().isLastNameFlag())
                step += res.scoreWord(left, dictionary, leg, true, anchorCity);

            // At most 12 extra legs per side come from markers or building words, which keeps the
            // walk bounded on long marker runs.
            if (nums < 12 && !left.getProfile().isLastNameFlag() && (dictionary.getMarkers().isMarker(MarkerType.ADDRESS, left.getProfile().getWord()) || isBuildingWord(left))) {
                step++;
                nums++;
            }

            left = left.getPrevious();
            leg++;
        }

        WordToken right = anchorCity.getNext();
        // The right side starts over with its own budget, line and line-change state.
        step = 5;
        leg = 1;

        currentLine = anchorCity.getLineIndex();
        lineCrossed = false;
        nums = 0;

        while (leg < step && right != null) {
            int dist = Math.abs(right.getLineIndex() - currentLine);
            // The right side stops on a line gap or paragraph break. Its only tolerance is a
            // single line change.
            if (dist > 1 || isParagraphBreak(right.getLeadingSeparator(), right.getPrevious()))
                break;

            if (crossesLine(right.getLeadingSeparator(), dist)) {
                if (lineCrossed) break;
                lineCrossed = true;
            }

            currentLine = right.getLineIndex();
            if (!right.getProfile().isLastNameFlag())
                step += res.scoreWord(right, dictionary, leg, false, anchorCity);

            if (nums < 12 && !right.getProfile().isLastNameFlag() && (dictionary.getMarkers().isMarker(MarkerType.ADDRESS, right.getProfile().getWord()) || isBuildingWord(right))) {
                step++;
                nums++;
            }

            right = right.getNext();
            leg++;
        }

        AddressDto addr = res.resolveAddress();

        NGram buildingNumber = findNearbyAddress(addr.getStreet(), validator, 3);
        if (addr.getCity() != null) {
            if (buildingNumber == null) buildingNumber = findNearbyAddress(addr.getCity().getLowestWord(), validator, 3);
            if (addr.getCity2() != null) {
                if (buildingNumber == null) buildingNumber = findNearbyAddress(addr.getCity2().getLowestWord(), validator, 3);
            }
        }
        addr.setBuildingNumber(buildingNumber);
        // Words of the street number are claimed so later anchors do not reuse them.
        if (buildingNumber != null) processedTerm.addAll(buildingNumber.getWords());

        processedTerm.add(anchorCity);

        // A street with no postal code suggests a split code before the anchor. The search starts
        // at the word just before the anchor and walks back at most 5 legs.
        if (addr.getStreet() != null && addr.getPostalCode() == null) {
            WordToken pcode = synthesizePostalCode(anchorCity.getPrevious(), 5);
            if (pcode != null) {
                addr.setPostalCodeFromWord(pcode);
                processedTerm.add(pcode);
            }
        }
        return addr;
    }

    // joins a two-digit word followed by a three-digit word into one postal code token
    private WordToken synthesizePostalCode(WordToken first, int maxLeg) {
        WordToken tk = first;
        int leg = 0;
        while (leg < maxLeg && tk != null) {
            WordToken nb = tk.getPrevious();
            if (nb != null) {
                WordToken w1 = nb, w2 = tk;
                // Both words must be free and not already postal codes, so an existing code is
                // never rebuilt.
                if (!w1.getProfile().isLastNameFlag() && !w2.getProfile().isLastNameFlag()
                        && !w1.getProfile().hasCategory(WordCategory.POSTAL_CODE) && !w2.getProfile().hasCategory(WordCategory.POSTAL_CODE)
                        && w1.getProfile().getWord().matches("\\d{2}") && w2.getProfile().getWord().matches("\\d{3}")) {
                    String code = w1.getProfile().getWord() + "~" + w2.getProfile().getWord();
                    WordToken synth = w1.merge(2);
                    synth.getProfile().setCategoryPresent(WordCategory.POSTAL_CODE, true);
                    synth.getProfile().setScore(WordCategory.POSTAL_CODE, 1.0);
                    synth.getProfile().setWord(code);
                    return synth;
                }
            }
            tk = tk.getPrevious();
            leg++;
        }
        return null;
    }

    /**
     * Same two-sided walk as expandAroundCity, but anchored on a postal code. A semicolon right
     * before the code does not stop the left walk, and a street whose text starts with a known
     * word prefix may serve as its own street number.
     */
    protected AddressDto expandAroundPostalCode(WordToken anchorPost, Set<WordToken> processedTerm, LocationInfo info, Validator validator) {

        if (!anchorPost.getProfile().hasCategory(WordCategory.POSTAL_CODE)) {
            log.warn("Word is not postal code: " + anchorPost.getText());
            return new AddressDto();
        }

        AddressResolver res = new AddressResolver(anchorPost, null, info, processedTerm, dictionary.getMarkers());

        int step = 5;
        int leg   = 1;

        WordToken left = anchorPost.getPrevious();
        int currentLine = anchorPost.getLineIndex();
        boolean lineCrossed   = false;
        int nums  = 0;

        while (leg < step && left != null) {
            int dist = Math.abs(left.getLineIndex() - currentLine);
            // The semicolon exception applies only to the token directly before the anchor.
            // Farther left, a semicolon still counts as a sentence end.
            boolean semi = leg == 1 && isSemicolonSeparator(left.getTrailingSeparator());
            int newLines  = countLineBreaks(left.getTrailingSeparator(), dist);

            if (newLines > 2 || (isSentenceEnd(left.getTrailingSeparator(), left) && !semi))
                break;

            if (isNewlineRun(left.getTrailingSeparator(), dist)) {
                if (lineCrossed) break;
                lineCrossed = true;
            }

            currentLine = left.getLineIndex();
            if (!left.getProfile().isLastNameFlag())
                step += res.scoreWord(left, dictionary, leg, true, anchorPost);

            if (nums < 12 && !left.getProfile().isLastNameFlag() && (dictionary.getMarkers().isMarker(MarkerType.ADDRESS, left.getProfile().getWord()) || isBuildingWord(left))) {
                step++;
                nums++;
            }

            left = left.getPrevious();
            leg++;
        }

        WordToken right = anchorPost.getNext();
        step = 5;
        leg  = 1;

        currentLine = anchorPost.getLineIndex();
        lineCrossed   = false;
        nums  = 0;

        while (leg < step && right != null) {
            int dist = Math.abs(right.getLineIndex() - currentLine);
            if (dist > 1 || isParagraphBreak(right.getLeadingSeparator(), right.getPrevious()))
                break;

            if (crossesLine(right.getLeadingSeparator(), dist)) {
                if (lineCrossed) break;
                lineCrossed = true;
            }

            currentLine = right.getLineIndex();
            if (!right.getProfile().isLastNameFlag())
                step += res.scoreWord(right, dictionary, leg, false, anchorPost);

            if (nums < 12 && !right.getProfile().isLastNameFlag() && (dictionary.getMarkers().isMarker(MarkerType.ADDRESS, right.getProfile().getWord()) || isBuildingWord(right))) {
                step++;
                nums++;
            }

            right = right.getNext();
            leg++;
        }

        AddressDto addr = res.resolveAddress();

        NGram buildingNumber = findNearbyAddress(addr.getStreet(), validator, 3);
        if (addr.getCity() != null) {
            if (buildingNumber == null) buildingNumber = findNearbyAddress(addr.getCity().getLowestWord(), validator, 3);
            if (addr.getCity2() != null) {
                if (buildingNumber == null) buildingNumber = findNearbyAddress(addr.getCity2().getLowestWord(), validator, 3);
            }
        }
        // If no number was found nearby, the street itself is taken as the street number when its
        // lowercase text has a leading prefix known to the resolver.
        if (buildingNumber == null && addr.getStreet() != null && addr.getStreet().getText() != null && AddressResolver.leadingWordPrefix(addr.getStreet().getText().toLowerCase(Locale.ROOT)) != null)
            buildingNumber = new NGram(addr.getStreet(),1);
        addr.setBuildingNumber(buildingNumber);
        if (buildingNumber != null) processedTerm.addAll(buildingNumber.getWords());

        // The anchor is claimed whether or not an address was resolved. The caller removes it
        // again if the address is rejected.
        processedTerm.add(anchorPost);

        return addr;
    }

    /**
     * Whitespace around the separator is ignored, so " ; " counts as a semicolon. A null separator
     * or null text is not one.
     */
    private static boolean isSemicolonSeparator(Separator sep) {
        return sep != null && sep.getContent() != null && sep.getContent().strip().equals(";");
    }
}
