package com.torlavio.cerber.dictionary;

import java.io.Serializable;
import java.util.Set;

import lombok.Getter;

/**
 * Additional information which can be associated with a dictionary entry.
 * <p>
 * Note: dictionary entries can be associated with more than one tag.
 */
public enum EntryTag implements Serializable {
    NOUN_NOM(1 << 0),
    NOUN_GEN(1 << 2),
    NOUN_DAT(1 << 3),
    NOUN_ACC(1 << 4),
    NOUN_INST(1 << 5),
    NOUN_LOC(1 << 6),
    NOUN_VOC(1 << 7),
    NOUN_SG(1 << 8),
    NOUN_PL(1 << 9),
    NOUN_UNKNOWN(1 << 10),
    ABBREV(1 << 11),
    ERROR_OCR(1 << 12),
    GENDER_MALE(1 << 13),
    GENDER_FEMALE(1 << 14),
    ADJ(1 << 15);

    @Getter
    private final int flag;

    EntryTag(int flag) {
        this.flag = flag;
    }

    /**
     * A null set and null members are skipped, so an empty or null input gives 0.
     */
    public static int toMask(Set<EntryTag> tags) {
        int mask = 0;
        if (tags != null) {
            for (EntryTag t : tags) {
                if (t != null) mask |= t.flag;
            }
        }
        return mask;
    }
}
