package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.OrganizationDto;
import com.torlavio.cerbers.scanner.dto.PersonDto;

import java.util.List;

/**
 * Groups the tokens of a text, together with the person candidates found in it, into
 * organisation names.
 */
public interface CandidateGrouper {

    /**
     * Returns the organisation names built from the tokens. The persons and dictionary are further
     * inputs for the grouping.
     */
    List<OrganizationDto> groupCandidates(List<WordToken> tokens, List<PersonDto> persons, WordDictionary dictionary);
}
