/*
 * Holds one location record compactly: postal code, municipality, county and region are kept as
 * ints returned by MxString.getOrAdd and turned back into strings with MxString.get. Streets and
 * cities are sorted arrays of such ints, rebuilt into string sets on every read, and house number
 * ranges are a list of HouseRange.
 */
package com.torlavio.cerber.dictionary;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class LocationEntry implements Serializable {
    @Serial
    private static final long serialVersionUID = 2L;
    /**
     * Shared empty array for entries with no streets or cities; a zero-length array has no slots
     * to change, so all instances can point to it.
     */
    private static final int[] NO_INDICES = new int[0];
    public static final int FLAG_NONE = 0x0;
    public static final int FLAG_PO_BOX = 0x0001;
    public static final int FLAG_NOT_AN_ADDRESS = 0x0002;
    public static final int FLAG_REGULAR = 0x0004;

    private int postalCode;
    /**
     * Only the low 8 bits of what setFlags receives are kept; the FLAG_ constants all fit in them.
     */
    private byte flags;
    private int[] street = NO_INDICES;
    private int[] city = NO_INDICES;
    private int municipality;
    private int county;
    private int region;

    @Getter @Setter
    private List<HouseRange> ranges = List.of();

    public String getPostalCode() {
        return MxString.get(postalCode);
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = MxString.getOrAdd(postalCode);
    }

    public String getMunicipality() {
        return MxString.get(municipality);
    }

    public void setMunicipality(String municipality) {
        this.municipality = MxString.getOrAdd(municipality);
    }

    public String getCounty() {
        return MxString.get(county);
    }

    public void setCounty(String county) {
        this.county = MxString.getOrAdd(county);
    }

    public String getRegion() {
        return MxString.get(region);
    }

    public void setRegion(String region) {
        this.region = MxString.getOrAdd(region);
    }

    public Set<String> getStreets() {
        return getStringSet(street);
    }

    /**
     * Maps stored indices back to strings; the 0 and 1 cases return the fixed empty or singleton
     * sets, which cannot be modified, while larger arrays build a new HashSet sized at twice the
     * count.
     */
    private static Set<String> getStringSet(int[] indices) {
        if (indices.length == 0)
            return Collections.emptySet();
        if (indices.length == 1)
            return Collections.singleton(MxString.get(indices[0]));

        HashSet<String> set = new HashSet<>(indices.length*2);
        for (int index : indices) {
            set.add(MxString.get(index));
        }

        return set;
    }

    public void setStreets(Set<String> streets) {
        this.street = internSorted(streets);
    }

    public Set<String> getCities() {
        return getStringSet(city);
    }

    public void setCities(Set<String> cities) {
        this.city = internSorted(cities);
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * The cast drops bits above the byte and getFlags sign-extends, so 0x80 read back gives -128.
     */
    public void setFlags(int flags) {
        this.flags = (byte)flags;
    }

    /**
     * Turns each string into its index and sorts the array, so the same set gives the same array
     * whatever its iteration order; an empty set reuses NO_INDICES.
     */
    private static int[] internSorted(Set<String> strings) {
        if (strings.isEmpty())
            return NO_INDICES;

        int[] indices = new int[strings.size()];
        int idx = 0;
        for (String string : strings) {
            indices[idx++] = MxString.getOrAdd(string);
        }
        Arrays.sort(indices);

        return indices;
    }

    @Getter
    public static class HouseRange implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        public static final int START = 0;
        public static final int END = 2147483647;

        private final int first;
        private final int last;
        private final Type type;

        /**
         * A null bound means open: first falls to START (0) and last to END (Integer.MAX_VALUE),
         * and the type is ALL, so new HouseRange(null, 10) covers 0 to 10 with type ALL.
         */
        public HouseRange(Integer first, Integer last) {
            this.first = first == null ? START : first;
            this.last = last == null ? END : last;
            this.type = Type.ALL;
        }

        public HouseRange(Integer first, Integer last, Type type) {
            this.first = first == null ? START : first;
            this.last = last == null ? END : last;
            this.type = type;
        }

        public enum Type {
            ALL, EVEN, ODD
        }
    }
}
