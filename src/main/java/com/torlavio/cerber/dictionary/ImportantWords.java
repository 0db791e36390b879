package com.torlavio.cerber.dictionary;

/**
 * Conventional list of word views for convenience.
 */
public enum ImportantWords {
    WORDS_TO_DELETE,
    WORDS_OF_BIRTH,
    WORDS_OF_MONTH,
    POPULAR_WORDS,
    PUBLIC_EMAIL,
    PUBLIC_TAX_ID,
    PUBLIC_PHONE_NUMBER,
    WORDS_OF_COUNTRY,
    ORGANIZATION_SHORT_NAMES,
    ORGANIZATION_SUB_UNIT_HEADS,
    ORGANIZATION_OFFICE_HEADS,
    ORGANIZATION_OFFICE_PROFESSIONS,
    GLUED_STREET_TYPES,  // fused street-type+name words
    GLOBAL_TOWNS,        // town/locality names for place detection
    YEAR_ABBREVIATIONS,  // short forms that introduce a numeric year
    YEAR_WORDS,          // words meaning "year"
    PLACE_OF_BIRTH_STOP_WORDS, // words that end a birth-place token stream
    LOCATIVE_PREPOSITIONS, // locative prepositions that introduce a place
    PLACE_CUE_PHRASES_BEFORE, // place-context phrases before the name
    PLACE_CUE_PHRASES_AFTER,  // place-context phrases after the name
    DATE_INTRODUCERS, // words that introduce a date/year context
    REFLEXIVE_PARTICLES, // reflexive/passive verbal particles
    ORGANIZATION_STATUS_PHRASES, // phrases describing an organization status
    FIELD_LABELS, // bare form labels
    ;
}
