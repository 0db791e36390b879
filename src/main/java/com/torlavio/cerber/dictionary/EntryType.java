package com.torlavio.cerber.dictionary;

import com.torlavio.cerber.dictionary.DictionaryEntry.ScoreType;

/**
 * Describes the base entry type.
 */
public enum EntryType {
    NONE, // Does not exist
    FIRST_NAME, // Typical first name
    LAST_NAME, // Typical last name
    FAMOUS_LAST_NAME, // Well known, historically important last name
    STREET_NAME, // Street name
    CITY, // Name of town or city
    POSTAL_CODE, // Valid ZIP code
    REGION, // Region (i.e. state, province, country)
    COUNTY, // County name
    WORD; // Any other valid non-numeric word

    /**
     * Converts an entry type to the matching score type
     * 
     * @param entryType
     *            entry type
     * @return score type
     */
    static public ScoreType entryTypeToScoreType(EntryType entryType) {
        return switch (entryType) {
            case NONE -> ScoreType.NONE;
            case FIRST_NAME -> ScoreType.FIRST_NAME;
            case LAST_NAME -> ScoreType.LAST_NAME;
            case FAMOUS_LAST_NAME -> ScoreType.FAMOUS_LAST_NAME;
            case STREET_NAME -> ScoreType.STREET;
            case CITY -> ScoreType.CITY;
            case POSTAL_CODE -> ScoreType.POSTAL_CODE;
            case REGION -> ScoreType.REGION;
            case COUNTY -> ScoreType.COUNTY;
            case WORD -> ScoreType.WORD;
        };
    }
}
