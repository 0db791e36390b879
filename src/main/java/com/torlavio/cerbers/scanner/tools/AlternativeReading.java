package com.torlavio.cerbers.scanner.tools;

/**
 * Enum that describe alternative reading definition
 */
public enum AlternativeReading {
    /**
     * Just a word
     */
    WORD,
    /**
     * City
     */
    CITY,
    /**
     * Street
     */
    STREET,
    /**
     * Region
     */
    REGION,
    /**
     * County
     */
    COUNTY,
    /**
     * Person
     */
    PERSON
}
