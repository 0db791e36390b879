package com.torlavio.cerber.dictionary.context;

/**
 * Dictionary category of a word. Deliberately coarse.
 */
public enum WordType {
    /**
     * The categories mirror the dictionary-backed Observation values.
     */
    FIRST_NAME,
    LAST_NAME,
    STREET,
    CITY,
    REGION,
    DATE_WORD,
    NATIONALITY,
    ORGANIZATION,
    OTHER
}
