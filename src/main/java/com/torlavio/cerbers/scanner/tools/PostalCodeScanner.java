/*
 * extractPrimary tests every token with its successor, both uppercased, as outward and inward
 * code, and builds an address for each matching pair. It then walks back from the token before the
 * outward code, over at most MAX_ADDRESS_WORDS tokens. Each of city, street and building number is
 * filled from the first token that fits it, so the token nearest the postcode wins. An address is
 * returned for every pair found, even when nothing before it fits, and extractDefault and
 * postProcess keep the interface defaults.
 */
package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.LocationInfo;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.AddressDto;
import com.torlavio.cerbers.scanner.patterns.GlobalPostalCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * British addresses anchored on a postcode ("SW1A 1AA"): the outward and inward code, and before
 * them, within MAX_ADDRESS_WORDS words, the town, the street and its building number.
 * Addresses without a postcode are left to the shared passes, so the secondary and tertiary passes
 * find none here.
 */
public class PostalCodeScanner extends BaseAddressParser {

    public PostalCodeScanner(WordDictionary dictionary) {
        super(dictionary);
    }

    @Override
    public List<AddressDto> extractPrimary(List<WordToken> words, LocationInfo locationInfo, Validator validator) {
        List<AddressDto> addresses = new ArrayList<>();
        for (WordToken word : words) {
            WordToken inward = word.getNext();
            // Only adjacent tokens are tried as a pair; a word with no next token is skipped.
            if (inward == null || !GlobalPostalCode.isUkOutwardCode(word.getText().toUpperCase(Locale.ROOT))
                    || !GlobalPostalCode.isUkInwardCode(inward.getText().toUpperCase(Locale.ROOT))) {
                continue;
            }
            AddressDto address = new AddressDto();
            address.setPostalCode(new NGram(List.of(word, inward)));
            WordToken cursor = word.getPrevious();
            // The else-if chain gives each token at most one role, in the order city, street,
            // building number. A token that is both a city and a street fills only the city,
            // unless the city is already set, in which case it can fill the street.
            for (int i = 0; i < MAX_ADDRESS_WORDS && cursor != null; i++, cursor = cursor.getPrevious()) {
                if (address.getCity() == null && cursor.getProfile().hasCategory(WordCategory.CITY)) {
                    address.setCity(new NGram(cursor, 1));
                } else if (address.getStreet() == null && cursor.getProfile().hasCategory(WordCategory.STREET)) {
                    address.setStreet(cursor);
                } else if (address.getBuildingNumber() == null && validator != null && validator.isValid(cursor.getText())) {
                    address.setBuildingNumber(new NGram(cursor, 1));
                }
            }
            logAddress(address);
            addresses.add(address);
        }
        return addresses;
    }

    @Override
    public List<AddressDto> extractSecondary(List<WordToken> words, LocationInfo locationInfo, Validator validator) {
        return List.of();
    }

    @Override
    public List<AddressDto> extractTertiary(List<WordToken> words, LocationInfo locationInfo, Validator validator) {
        return List.of();
    }
}
