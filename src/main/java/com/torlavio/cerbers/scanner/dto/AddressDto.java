/*
 * Holds one candidate address as fixed slots: single tokens for street, region and county, and
 * token sequences for postal code, two cities, building number, street name, country and country
 * code, each slot indexed by its enum's ordinal. Every setter and swapCities recomputes the
 * covered position range and the tokens at its two ends, so getSortKey, coversWord and the markers
 * follow each change. markAll flags every held token as a last name, the flag AddressAssembler
 * uses to drop tokens before extraction.
 */
package com.torlavio.cerbers.scanner.dto;

import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddressDto {

    /**
     * Sized in the constructor from the enum lengths; slot i belongs to the constant with ordinal
     * i, so adding a constant adds a slot and reordering constants moves existing slots.
     */
    final private WordToken[] words;
    final private NGram[] sequences;
    private ScoredWord startMarker;
    public ScoredWord getStartMarker() {
        return startMarker;
    }
    public ScoredWord getEndMarker() {
        return endMarker;
    }
    private ScoredWord endMarker;

    /**
     * Both stay 0 until the first setter runs; after updateBounds with every slot empty,
     * minPosition is Integer.MAX_VALUE and maxPosition is Integer.MIN_VALUE.
     */
    private int minPosition;
    private int maxPosition;

    public WordToken[] getWords() {
        return words;
    }

    public NGram[] getSequences() {
        return sequences;
    }

    public int getMinPosition() {
        return minPosition;
    }

    public int getMaxPosition() {
        return maxPosition;
    }

    /**
     * Orders addresses by their first and then their last covered position; two addresses over
     * the same range share a key.
     */
    public long getSortKey() {
        // For example, min 3 and max 7 give 3 << 32 = 12884901888, OR 7 = 12884901895; the mask
        // keeps a negative maxPosition from filling the high half through sign extension.
        return ((long) minPosition << 32) | (maxPosition & 0xFFFFFFFFL);
    }


    public WordToken getStreet(){
        return words[WordType.STREET.ordinal()];
    }

    public WordToken getRegion(){
        return words[WordType.REGION.ordinal()];
    }

    public WordToken getCounty(){
        return words[WordType.COUNTY.ordinal()];
    }

    public NGram getPostalCode() {
        return sequences[SequenceType.POSTAL_CODE.ordinal()];
    }

    public NGram getCity() {
        return sequences[SequenceType.CITY.ordinal()];
    }

    public NGram getCity2() {
        return sequences[SequenceType.CITY2.ordinal()];
    }

    public NGram getBuildingNumber() {
        return sequences[SequenceType.BUILDING_NUMBER.ordinal()];
    }

    public NGram getStreetName() {
        return sequences[SequenceType.STREET_NAME.ordinal()];
    }

    public NGram getCountry() {
        return sequences[SequenceType.COUNTRY.ordinal()];
    }

    public NGram getCountryCode() {
        return sequences[SequenceType.COUNTRY_CODE.ordinal()];
    }


    // setters
    public void setPostalCode(NGram ncode) {
        sequences[SequenceType.POSTAL_CODE.ordinal()] = ncode;
        updateBounds();
    }
    public void setPostalCodeFromWord(WordToken wordCode) {
        // A null token clears the slot; otherwise the token is wrapped in a one-element sequence.
        setPostalCode(wordCode == null ? null : new NGram(List.of(wordCode)));
    }
    public void setCity(NGram city) {
        sequences[SequenceType.CITY.ordinal()] = city;
        updateBounds();
    }

    public void setStreet(WordToken street) {
        words[WordType.STREET.ordinal()] = street;
        updateBounds();
    }

    public void setRegion(WordToken region) {
        words[WordType.REGION.ordinal()] = region;
        updateBounds();
    }
    public void setCounty(WordToken county) {
        words[WordType.COUNTY.ordinal()] = county;
        updateBounds();
    }
    public void setBuildingNumber(final NGram buildingNumber) {
        sequences[SequenceType.BUILDING_NUMBER.ordinal()] = buildingNumber;
        updateBounds();
    }

    public void setStreetName(final NGram streetName) {
        sequences[SequenceType.STREET_NAME.ordinal()] = streetName;
        updateBounds();
    }

    public void setCountry(NGram country) {
        sequences[SequenceType.COUNTRY.ordinal()] = country;
        updateBounds();
    }

    public void setCountryCode(NGram countryCode) {
        sequences[SequenceType.COUNTRY_CODE.ordinal()] = countryCode;
        updateBounds();
    }

    public void setCity2(NGram city2) {
        sequences[SequenceType.CITY2.ordinal()] = city2;
        updateBounds();
    }

    // -------------- helper --------------

    public void updateBounds() {
        // Resetting first means cleared slots stop affecting the range; an address with no parts
        // ends with min greater than max and both markers null.
        minPosition = Integer.MAX_VALUE;
        maxPosition = Integer.MIN_VALUE;
        startMarker = null;
        endMarker = null;

        // single token
        for (int i=0; i<WordType.values().length; i++) {
            if (words[i] == null) continue;
            minPosition = Math.min(minPosition, words[i].getProfile().getIndex());
            maxPosition = Math.max(maxPosition, words[i].getProfile().getIndex());
        }
        for (int i=0; i<SequenceType.values().length; i++) {
            if (sequences[i] == null) continue;
            minPosition = Math.min(minPosition, sequences[i].getFirstIndex());
            maxPosition = Math.max(maxPosition, sequences[i].getLastIndex());
        }

        // markers
        for (int i=0; i<WordType.values().length; i++) {
            if (words[i] == null) continue;
            if (words[i].getProfile().getIndex() == minPosition)
                startMarker = words[i].getProfile();
            if (words[i].getProfile().getIndex() == maxPosition)
                endMarker = words[i].getProfile();
        }
        for (int i=0; i<SequenceType.values().length; i++) {
            if (sequences[i] == null) continue;
            if (sequences[i].getFirstIndex() == minPosition)
                startMarker = sequences[i].getFirstEntry();
            if (sequences[i].getLastIndex() == maxPosition)
                endMarker = sequences[i].getLastEntry();
        }
    }

    /**
     * Word slots are flagged through their profile and sequences through setLastNameFlags; empty
     * slots are skipped.
     */
    public void markAll() {
        for (int i=0; i<WordType.values().length; i++) {
            if (words[i] == null) continue;
            words[i].getProfile().setLastNameFlag(true);
        }
        for (int i=0; i<SequenceType.values().length; i++) {
            if (sequences[i] == null) continue;
            sequences[i].setLastNameFlags(true);
        }
    }

    /**
     * Only the range is tested, not slot membership: for a range of 3 to 7, a token at index 5
     * counts as covered even if no slot holds it. When no slot is set, min exceeds max and no
     * index is covered.
     */
    public boolean coversWord(WordToken word) {
        int wordIndex = word.getProfile().getIndex();
        return wordIndex >= minPosition && wordIndex <= maxPosition;
    }

    /**
     * Collecting into a HashSet drops a token that appears in more than one slot and does not keep
     * slot order.
     */
    public Set<WordToken> getAllWords() {
        Set<WordToken> allWords = new HashSet<>();
        for (WordToken w : words) {
            if (w != null)
                allWords.add(w);
        }
        for (NGram sequence : sequences) {
            if (sequence != null)
                allWords.addAll(sequence.getWords());
        }
        return allWords;
    }

    /**
     * The covered range stays the same after the swap, but updateBounds still runs because
     * tie-breaking between the two city slots can change which entry becomes a marker.
     */
    public void swapCities() {
        NGram tmpPlace = sequences[SequenceType.CITY.ordinal()];
        sequences[SequenceType.CITY.ordinal()] = sequences[SequenceType.CITY2.ordinal()];
        sequences[SequenceType.CITY2.ordinal()] = tmpPlace;

        // refresh bounds
        updateBounds();
    }

    public AddressDto() {
        words = new WordToken[WordType.values().length];
        sequences = new NGram[SequenceType.values().length];
    }

    @Override
    public String toString() {
        // Only city, city2, street, postal code, county and building number are printed; city and
        // number text appears only when getSingle returns a token.
        return "AddressDto: {"+ " [" + minPosition + "-" + maxPosition + "] "+
                (getCity() != null ? "city: " + (getCity().getSingle() != null ? getCity().getSingle().getText() : "") + " [" + getCity().getFirstIndex() + "]" : "") +
                (getCity2() != null ? ", city2: " + (getCity2().getSingle() != null ? getCity2().getSingle().getText() : "") + " [" + getCity2().getFirstIndex() + "]" : "") +
                (getStreet() != null ? ", street: " + (getStreet().getText() != null ? getStreet().getText() : "") + " [" + (getStreet().getProfile() != null ? getStreet().getProfile().getIndex() : "null") + "]" : "") +
                (getPostalCode() != null ? ", postal: " + getPostalCode().getText()  + " [" + getPostalCode().getFirstIndex() + "]" : "") +
                (getCounty() != null ? ", county: " + getCounty() + " [" + (getCounty().getProfile() != null ? getCounty().getProfile().getIndex() : "null") + "]" : "") +
                (getBuildingNumber() != null ? ", number: " + (getBuildingNumber().getSingle() != null ? getBuildingNumber().getSingle().getText() : "") + " [" + getBuildingNumber().getFirstIndex() + "]" : "") +
                "}";
    }

    // for use as index in array
    enum WordType {
        STREET,
        REGION,
        COUNTY
    }

    enum SequenceType {
        POSTAL_CODE,
        CITY,
        CITY2,
        BUILDING_NUMBER,
        STREET_NAME,
        COUNTRY,
        COUNTRY_CODE
    }

}
