package com.torlavio.cerber.dictionary.context;

import com.torlavio.cerber.dictionary.MarkerType;

import java.util.Set;

/**
 * Families of high-confidence markers. A receptive-field zone answers to one of
 * these rather than to a specific {@link MarkerType}.
 */
public enum MarkerClass {
    NONE,
    NAME,
    ADDRESS,
    ORG,
    ID,
    CONTACT,
    FINANCIAL,
    NATIONALITY;

    /** Real classes, i.e. everything but {@link #NONE}. */
    public static final MarkerClass[] REAL_CLASSES = {NAME, ADDRESS, ORG, ID, CONTACT, FINANCIAL, NATIONALITY};

    /**
     * The switch has no default, so a new MarkerType constant must be mapped here before the
     * switch compiles again.
     */
    public static MarkerClass of(MarkerType type) {
        return switch (type) {
            case NAME, NAME_LASTNAME, NAME_FIRSTNAME, NAME_PARENT -> NAME;
            case ADDRESS, ADDRESS_BUILDING, ADDRESS_STREET, ADDRESS_QUALIFIER -> ADDRESS;
            case LEGAL_FORM, COMPANY_REGISTER_ID, BUSINESS_STATISTICAL_ID, ORGANIZATION -> ORG;
            case NATIONAL_ID, TAX_ID, PASSPORT, DRIVING_LICENSE, MORTGAGE_REGISTER, VIN, LICENCE_PLATE -> ID;
            case EMAIL, PHONE_NUMBER -> CONTACT;
            case IBAN, PAYMENT_CARD -> FINANCIAL;
            case NATIONALITY -> NATIONALITY;
        };
    }

    /**
     * The single class for a set of marker types: the one with the lowest
     * ordinal wins, {@link #NONE} for an empty set. Derived from
     * {@link #of(MarkerType)}.
     */
    public static MarkerClass strongest(Set<MarkerType> types) {
        // Declaration order is the priority: NAME beats ADDRESS, which beats ORG, and so on.
        // Reordering the constants changes which class wins.
        MarkerClass best = NONE;
        for (MarkerType type : types) {
            MarkerClass candidate = of(type);
            // NONE is never a candidate from of(), so the first type always replaces it even
            // though NONE has the lowest ordinal.
            if (best == NONE || candidate.ordinal() < best.ordinal()) {
                best = candidate;
            }
        }
        return best;
    }
}
