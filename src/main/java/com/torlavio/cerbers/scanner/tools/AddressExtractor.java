package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import com.torlavio.cerber.dictionary.LocationInfo;
import com.torlavio.cerbers.scanner.dto.AddressDto;

import java.util.List;

/**
 * A language's address finder: the passes the scanner runs over the tokens, strictest first.
 * A tool without a default pass finds nothing there.
 */
public interface AddressExtractor {

    /**
     * Each pass returns the addresses it found. An empty list means none.
     */
    List<AddressDto> extractPrimary(List<WordToken> words, LocationInfo locationInfo, Validator validator);

    List<AddressDto> extractSecondary(List<WordToken> words, LocationInfo locationInfo, Validator validator);

    List<AddressDto> extractTertiary(List<WordToken> words, LocationInfo locationInfo, Validator validator);

    /**
     * Empty unless a tool overrides it, so this pass can be run for every tool.
     */
    default List<AddressDto> extractDefault(List<WordToken> words, LocationInfo locationInfo, Validator validator) {
        return List.of();
    }

    /**
     * A hook over the found addresses, for a tool to adjust them in place. It does nothing by
     * default.
     */
    default void postProcess(List<AddressDto> addresses) {
    }
}
