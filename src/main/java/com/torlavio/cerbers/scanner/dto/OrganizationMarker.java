/*
 * Per-token reasons stored in OrganizationDto, merged when names combine.
 */
package com.torlavio.cerbers.scanner.dto;

public enum OrganizationMarker {
    FUSED_TOKEN,
    LEGAL_FORM_AFTER,
    PERSON_NAME_BESIDE,
    REGISTERED_NAME_ACROSS_LINES
}
