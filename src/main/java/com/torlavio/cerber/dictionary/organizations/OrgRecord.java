package com.torlavio.cerber.dictionary.organizations;

import com.torlavio.cerber.dictionary.MxString;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * One organization keyword: the name or part of one.
 *
 * <p>Strings are interned in {@link MxString} and stored as {@code int} indices,
 * with {@code -1} meaning "absent" for the nullable ones.</p>
 */
public class OrgRecord implements Serializable {

    /**
     * Indices point into the MxString intern table, so deserialised records only make sense
     * against that same table's contents.
     */
    private static final long serialVersionUID = 2L;

    /** Absent-sentinel for the nullable indices. */
    private static final int NULL_IDX = -1;

    /** The matched word itself. */
    private final int keyword;

    /** Free-form detail; may be absent. */
    private final int detail;

    /** Bit per {@link LegalForm}, ordinal-indexed; see {@link #toMask(EnumSet)}. */
    private final byte legalFormsMask;

    /** The location part of the stored phrase; may be absent. */
    private final int location;

    /** Entity identity; may be absent. */
    private final int primaryDiscriminator;

    /** The whole stored phrase; never absent. */
    private final int fullName;

    public OrgRecord(String keyword, String detail, EnumSet<LegalForm> legalForms,
                     String location, String primaryDiscriminator, String fullName) {
        // keyword and fullName are interned without a null check, unlike the optional fields.
        this.keyword = MxString.getOrAdd(keyword);
        this.detail = detail != null ? MxString.getOrAdd(detail) : NULL_IDX;
        // A null set and an empty set both give mask 0, and legalForms() then returns an empty
        // set.
        this.legalFormsMask = toMask(legalForms);
        this.location = location != null ? MxString.getOrAdd(location) : NULL_IDX;
        this.primaryDiscriminator = primaryDiscriminator != null
                ? MxString.getOrAdd(primaryDiscriminator) : NULL_IDX;
        this.fullName = MxString.getOrAdd(fullName);
    }

    /** Takes already-interned indices and the raw mask, without re-interning. */
    OrgRecord(int keyword, int detail, byte legalFormsMask,
              int location, int primaryDiscriminator, int fullName) {
        // Indices and mask are trusted as given; there is no range or sentinel check.
        this.keyword = keyword;
        this.detail = detail;
        this.legalFormsMask = legalFormsMask;
        this.location = location;
        this.primaryDiscriminator = primaryDiscriminator;
        this.fullName = fullName;
    }

    private static byte toMask(EnumSet<LegalForm> forms) {
        byte mask = 0;
        if (forms != null) {
            for (LegalForm form : forms) {
                // The ninth constant (ordinal 8) would give 1 << 8 = 256, which the cast to byte
                // truncates to 0 and silently drops.
                mask |= (byte) (1 << form.ordinal());
            }
        }
        return mask;
    }

    public String keyword() {
        return MxString.get(keyword);
    }

    /** The interned form. */
    public int keywordIndex() {
        return keyword;
    }

    public String detail() {
        return detail == NULL_IDX ? null : MxString.get(detail);
    }

    /** The interned form, or {@code -1} when absent. */
    int detailIndex() {
        return detail;
    }

    /** Returns a fresh set each call. */
    public Set<LegalForm> legalForms() {
        EnumSet<LegalForm> forms = EnumSet.noneOf(LegalForm.class);
        LegalForm[] all = LegalForm.values();
        for (int i = 0; i < all.length; i++) {
            // Reads only the bits for existing constants, so unknown high bits are ignored.
            if ((legalFormsMask & (1 << i)) != 0) {
                forms.add(all[i]);
            }
        }
        return forms;
    }

    /** The raw mask. */
    byte legalFormsMask() {
        return legalFormsMask;
    }

    public String location() {
        return location == NULL_IDX ? null : MxString.get(location);
    }

    /** The interned form of {@link #location()}, or {@code -1} when absent. */
    int locationIndex() {
        return location;
    }

    public String primaryDiscriminator() {
        return primaryDiscriminator == NULL_IDX ? null : MxString.get(primaryDiscriminator);
    }

    /** The interned form, or {@code -1} when absent. */
    public int primaryDiscriminatorIndex() {
        return primaryDiscriminator;
    }

    public String fullName() {
        return MxString.get(fullName);
    }

    /** The interned form. */
    public int fullNameIndex() {
        return fullName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgRecord r)) {
            return false;
        }
        // Compares interned indices, so equality holds only while both records share one intern
        // table.
        return keyword == r.keyword && detail == r.detail && legalFormsMask == r.legalFormsMask
                && location == r.location && primaryDiscriminator == r.primaryDiscriminator
                && fullName == r.fullName;
    }

    @Override
    public int hashCode() {
        int h = keyword;
        h = 31 * h + detail;
        // A byte mask with bit 7 set widens to a negative int, which is harmless for hashing.
        h = 31 * h + legalFormsMask;
        h = 31 * h + location;
        h = 31 * h + primaryDiscriminator;
        h = 31 * h + fullName;
        return h;
    }
}
