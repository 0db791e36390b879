/*
 * Kinds of marker that MarkerRepo groups strings by; each constant keys one set in its markers map
 * and one slot per marker in its markerMap.
 */
package com.torlavio.cerber.dictionary;

public enum MarkerType {
    ADDRESS,
    ADDRESS_BUILDING,
    ADDRESS_STREET,
    ADDRESS_QUALIFIER,
    NAME,
    NAME_LASTNAME,
    NAME_FIRSTNAME,
    EMAIL,
    IBAN,
    PAYMENT_CARD,
    VIN,
    LICENCE_PLATE,
    DRIVING_LICENSE,
    MORTGAGE_REGISTER,
    PASSPORT,
    NATIONAL_ID,
    PHONE_NUMBER,
    TAX_ID,
    COMPANY_REGISTER_ID,
    BUSINESS_STATISTICAL_ID,
    LEGAL_FORM,
    ORGANIZATION,
    NATIONALITY,
    NAME_PARENT
}
