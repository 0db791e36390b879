/*
 * Runs one pass of address and person detection over a token list, growing the three
 * caller-supplied result lists in place. Tokens whose profile carries the last-name flag, the flag
 * that AddressDto.markAll sets, are dropped first. The remaining tokens are relinked and reindexed
 * before any extractor sees them. Addresses are then extracted and annotated against the grown
 * lists, and only after that are person names, parent names and birthplaces matched on the same
 * filtered tokens.
 */
package com.torlavio.cerbers.scanner.address;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;

import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.addressing.TokenAnnotator;
import com.torlavio.cerbers.scanner.dto.AddressDto;
import com.torlavio.cerbers.scanner.dto.PersonDto;
import com.torlavio.cerbers.scanner.patterns.BirthplaceExtractor;
import com.torlavio.cerbers.scanner.patterns.GivenNameDetector;
import com.torlavio.cerbers.scanner.patterns.ParentNameScanner;
import com.torlavio.cerbers.scanner.tools.AddressExtractor;
import com.torlavio.cerbers.scanner.tools.DictionaryMatcher;
import com.torlavio.cerbers.service.TokenValidators;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AddressAssembler {

	/**
	 * Within this method, addresses, persons and parentNames are only appended to and never
	 * cleared, so repeated calls with the same lists accumulate results, and immutable lists fail
	 * at addAll.
	 */
	public static void assemble(final List<AddressDto> addresses, final List<PersonDto> persons, final List<PersonDto> parentNames, final List<WordToken> words, final Validator validator, final AddressExtractor addressExtractor, final WordDictionary wordDictionary) {
		TokenAnnotator.annotateAddressTokens(addresses, persons, parentNames, words);

		// The filter builds a new list, so the caller's words list keeps its length while the
		// steps below work on the reduced copy.
		final List<WordToken> filteredWords = new ArrayList<>();
		words.forEach(word -> {
			if (!word.getProfile().isLastNameFlag()) {
				filteredWords.add(word);
			}
		});

		// These three steps run after filtering and before extraction, so the extractors receive
		// the reduced, relinked sequence rather than the original one.
		TokenValidators.linkLineBreaks(filteredWords);
		TokenValidators.assignIndexes(filteredWords);
		TokenValidators.linkTokens(filteredWords);

		// Primary results are appended before secondary ones, so the two kinds keep this order in
		// addresses.
		final List<AddressDto> specificAddressDtos = addressExtractor.extractPrimary(filteredWords, wordDictionary.getLocationInfo(), validator);
		final List<AddressDto> genericAddressDtos = addressExtractor.extractSecondary(filteredWords, wordDictionary.getLocationInfo(), validator);

		addresses.addAll(specificAddressDtos);
		addresses.addAll(genericAddressDtos);

		// This second annotation sees the filtered tokens plus the newly extracted addresses;
		// birthplace addresses appended at the end come after it and are not part of this call.
		TokenAnnotator.annotateAddressTokens(addresses, persons, parentNames, filteredWords);

		final var personNamesDtos = DictionaryMatcher.matchPersonNames(filteredWords, wordDictionary);

		final List<PersonDto> firstNames = DictionaryMatcher.matchFirstNames(filteredWords, wordDictionary);

		final List<PersonDto> possibleLastNames = DictionaryMatcher.matchSurnames(filteredWords, wordDictionary);

		final List<PersonDto> possibleFullNames = DictionaryMatcher.matchPersonPairs(filteredWords, wordDictionary);

		// Results from the four dictionary matchers and the given-name detector are appended
		// without removing duplicates between them.
		persons.addAll(personNamesDtos);
		persons.addAll(firstNames);
		persons.addAll(possibleLastNames);
		persons.addAll(possibleFullNames);

		final List<PersonDto> possibleFullNames2 = GivenNameDetector.findGivenNames(filteredWords, wordDictionary);
		persons.addAll(possibleFullNames2);

		final List<PersonDto> parentNameDbos = ParentNameScanner.detectParentNames(filteredWords, wordDictionary);
		parentNames.addAll(parentNameDbos);

		// Birthplace matches are stored as addresses, not as persons.
		final List<AddressDto> postaInfo = BirthplaceExtractor.extractBirthplaces(wordDictionary, filteredWords);

		addresses.addAll(postaInfo);
	}
}
