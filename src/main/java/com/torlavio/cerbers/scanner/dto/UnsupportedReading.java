/*
 * Readings recorded on an OrganizationDto, unioned when instances are merged.
 */
package com.torlavio.cerbers.scanner.dto;

public enum UnsupportedReading {
    EVERYDAY_PHRASE,
    TERRITORY,
    SPLIT_WORD,
    REPRESENTATIVE,
    EVERYDAY_WORD
}
