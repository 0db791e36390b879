package com.torlavio.cerber.dictionary.context;

/**
 * What is known about ONE neighbouring token, quantised to a small fixed
 * vocabulary.
 */
public enum Observation {
    /**
     * Order matches WordType for the shared categories, but nothing here ties the two enums
     * together.
     */
    FIRST_NAME,
    LAST_NAME,
    STREET,
    CITY,
    REGION,
    DATE_WORD,
    NATIONALITY,
    ORGANIZATION,
    POSTAL_CODE,
    HOUSE_NUMBER,
    /** Some numeric token whose role could not be narrowed further. */
    NUMBER,
    /** A marker token. */
    MARKER,
    /** Beyond a document edge. */
    BOUNDARY,
    /** Seen, but no dictionary knowledge and no shape hit. */
    OTHER
}
