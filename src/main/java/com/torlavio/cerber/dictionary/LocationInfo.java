/*
 * Builds a read-only lookup index over a list of location entries, so that postal codes, streets,
 * cities, counties, regions and municipalities can be mapped to the locations that carry them and
 * back. The constructor standardizes each name, groups location indices by name, swaps names for
 * integer indices from MxString and packs the groups into sorted arrays searched with binary
 * search. Postal-code and street groups with identical contents share one slot in a pooled array,
 * while city, county, region and municipality groups sit in their own IntToArrayMap tables. Alias
 * maps resolve alternative names to base names, and raw aliases widen the string results of the
 * postal-code queries. Aliases can be written only until freeze() runs, which serialization
 * triggers, and afterwards the object accepts no alias writes.
 */
package com.torlavio.cerber.dictionary;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LocationInfo implements Serializable {
    private static final long serialVersionUID = 3L;

    /**
     * Every location set in this class holds positions in this list, so the list must not be
     * reordered or shrunk after construction; null elements are skipped when the index is built.
     */
    @Getter
    private final List<LocationEntry> locations;

    @Getter
    private final Locale locale;

    // start offset of each set in locationSetPool, followed by the total pool length
    private final int[] locationSetOffsets;
    // location indices of all deduplicated sets, concatenated
    private final int[] locationSetPool;

    // [p1, p2, ...] sorted
    private final int[] postalCodeKeys;
    // [0, 1, 1, 1, 2, 2, 1, ...]
    private final int[] postalCodeSetIds;

    // flags for postal code
    private final byte[] postalCodeFlags;

    /**
     * Street keys, sorted ascending so they can be binary searched, paired by position with the id
     * of the pooled location set for that street.
     */
    private final int[] streetKeys;
    private final int[] streetSetIds;

    /**
     * Sorted tables from a name's interned index to the sorted location indices carrying that
     * name; unlike postal codes and streets, these groups are not deduplicated into the shared
     * pool.
     */
    private final IntToArrayMap cityToLocation;
    private final IntToArrayMap countyToLocation;
    private final IntToArrayMap regionToLocation;
    private final IntToArrayMap municipalityToLocation;

    /**
     * Alias-to-base-name maps, one per category, filled by the constructor and compacted to sorted
     * arrays by freeze().
     */
    private final InternedStringMap cityAliases;
    private final InternedStringMap streetAliases;
    private final InternedStringMap countyAliases;
    private final InternedStringMap regionAliases;
    private final InternedStringMap municipalityAliases;

    // mutable in the build phase, frozen into 'rawAliases' in freeze()
    private Map<Integer, int[]> rawAliasesBuilding = new HashMap<>();
    /**
     * Null until freeze() runs; from then on raw-alias lookups read this table instead of
     * rawAliasesBuilding.
     */
    private IntToArrayMap rawAliases;

    /**
     * All three arguments are required; a null list, locale or alias map is logged and rejected
     * before any state is set.
     */
    public LocationInfo(List<LocationEntry> locations, Map<String, Map<String, Set<EntryTag>>> aliases, Locale locale) {
        if (locations == null) {
            log.error("List of locations is null in LocationInfo constructor");
            throw new IllegalArgumentException("List of locations must not be null");
        }

        if (locale == null) {
            log.error("Locale is null in LocationInfo constructor");
            throw new IllegalArgumentException("Locale must not be null");
        }

        if (aliases == null) {
            log.error("Aliases map is null in LocationInfo constructor");
            throw new IllegalArgumentException("Aliases must not be null");
        }

        this.locale = locale;
        this.locations = locations;

        this.cityAliases = new InternedStringMap();
        this.streetAliases = new InternedStringMap();
        this.municipalityAliases = new InternedStringMap();
        this.countyAliases = new InternedStringMap();
        this.regionAliases = new InternedStringMap();

        Map<String, Set<Integer>> cityLocations = new HashMap<>();  // city -> location
        Map<String, Set<Integer>> countyLocations = new HashMap<>();
        Map<String, Set<Integer>> regionLocations = new HashMap<>();
        Map<String, Set<Integer>> municipalityLocations = new HashMap<>();
        Map<String, Set<Integer>> postalCodeLocations = new HashMap<>();
        Map<String, Set<Integer>> streetLocations = new HashMap<>();
        Map<String, Integer> postalCodeFlags = new HashMap<>();

        // A location's position in the list becomes its id in every set, so skipping a null entry
        // leaves a gap in the ids instead of shifting them.
        for (int i = 0; i < locations.size(); ++i) {
            if (this.locations.get(i) == null) {
                continue;
            }

            String postalCode = WordDictionaryBuilder.standardize(this.locations.get(i).getPostalCode());
            postalCodeLocations.computeIfAbsent(postalCode, x -> new HashSet<>()).add(i);
            // Flags of all locations sharing a postal code are OR-combined, for example flags 1
            // and 4 on two locations with the same code give 5.
            postalCodeFlags.merge(postalCode, this.locations.get(i).getFlags(), (first, second) -> first | second);

            for (String city : this.locations.get(i).getCities()) {
                String standardizedCity = WordDictionaryBuilder.standardize(city);
                // City and street names that fail to standardize abort construction, whereas null
                // county, region and municipality names are dropped later with a warning in
                // IntToArrayMap.internKeys.
                if (standardizedCity == null) {
                    throw new IllegalStateException("Failed to standardize city: " + city);
                }
                cityLocations.computeIfAbsent(standardizedCity, x -> new HashSet<>()).add(i);
            }

            for (String street : this.locations.get(i).getStreets()) {
                String standardizedStreet = WordDictionaryBuilder.standardize(street);
                if (standardizedStreet == null) {
                    throw new IllegalStateException("Failed to standardize street: " + street);
                }
                streetLocations.computeIfAbsent(standardizedStreet, x -> new HashSet<>()).add(i);
            }

            countyLocations.computeIfAbsent(WordDictionaryBuilder.standardize(this.locations.get(i).getCounty()), x -> new HashSet<>()).add(i);
            regionLocations.computeIfAbsent(WordDictionaryBuilder.standardize(this.locations.get(i).getRegion()), x -> new HashSet<>()).add(i);
            municipalityLocations.computeIfAbsent(WordDictionaryBuilder.standardize(this.locations.get(i).getMunicipality()), x -> new HashSet<>()).add(i);
        }

        // keys are interned indices, so interning the location names is implicit
        cityToLocation = IntToArrayMap.internKeys(cityLocations);
        countyToLocation = IntToArrayMap.internKeys(countyLocations);
        regionToLocation = IntToArrayMap.internKeys(regionLocations);
        municipalityToLocation = IntToArrayMap.internKeys(municipalityLocations);

        // Deduplicate set locations.
        List<Set<Integer>> uniqueSets = new ArrayList<>();   // unique location sets, indexed by set id
        // Maps a set's contents to its id; it relies on the sets not being changed after
        // insertion, because they serve as hash keys.
        Map<Set<Integer>, Integer> indexMap = new HashMap<>();
        // Postal codes and streets share uniqueSets and indexMap, so a postal code and a street
        // covering exactly the same locations get one set id and one copy in the pool.
        SortedMap<Integer, Integer> postalCodeSets = internSetIds(postalCodeLocations, uniqueSets, indexMap);
        SortedMap<Integer, Integer> streetSets = internSetIds(streetLocations, uniqueSets, indexMap);

        // CSR (compressed sparse row) packing of the deduplicated set pool
        locationSetOffsets = new int[uniqueSets.size() + 1];
        // Each set's start is the running total of earlier set sizes; for sets {3, 1} and {2} the
        // offsets become [0, 2, 3].
        int total = 0;
        for (int setIdx = 0; setIdx < uniqueSets.size(); ++setIdx) {
            locationSetOffsets[setIdx] = total;
            total += uniqueSets.get(setIdx).size();
        }
        // The trailing sentinel lets every set id read its end as offsets[id + 1], with no special
        // case for the last set.
        locationSetOffsets[uniqueSets.size()] = total;

        locationSetPool = new int[total];
        for (int setIdx = 0; setIdx < uniqueSets.size(); ++setIdx) {
            // Sorting each set's slice is required because IntArraySet.contains binary searches
            // the slice; with the sets above the pool becomes [1, 3, 2].
            int[] sorted = toSortedArray(uniqueSets.get(setIdx));
            System.arraycopy(sorted, 0, locationSetPool, locationSetOffsets[setIdx], sorted.length);
        }

        // The TreeMap from internSetIds yields keys in ascending order, which keeps postalCodeKeys
        // binary searchable.
        this.postalCodeKeys = new int[postalCodeSets.size()];
        this.postalCodeSetIds = new int[postalCodeSets.size()];
        copyParallel(postalCodeSets, this.postalCodeKeys, this.postalCodeSetIds);

        // The flags array is parallel to postalCodeKeys; each interned key is turned back into its
        // string to fetch the merged flags, and a missing entry yields 0.
        this.postalCodeFlags = new byte[this.postalCodeKeys.length];
        for (int flagIdx = 0; flagIdx < this.postalCodeKeys.length; ++flagIdx) {
            Integer flagBits = postalCodeFlags.get(MxString.get(postalCodeKeys[flagIdx]));
            this.postalCodeFlags[flagIdx] = (flagBits == null) ? 0 : flagBits.byteValue();
        }

        this.streetKeys = new int[streetSets.size()];
        this.streetSetIds = new int[streetSets.size()];
        copyParallel(streetSets, this.streetKeys, this.streetSetIds);

        // This must run last, because alias registration checks base words against the city,
        // street, county, region and municipality tables built above.
        createReversedMap(aliases);
    }

    /**
     * Freezes all alias maps into their compact sorted form.
     * Writes (exclusively during the build phase) only work before this is called.
     * Called just before the object is serialized.
     */
    void freeze() {
        // Every alias map's freeze() returns early on a second call, and the raw-alias branch
        // below is guarded the same way, so calling freeze() repeatedly is harmless.
        this.cityAliases.freeze();
        this.streetAliases.freeze();
        this.countyAliases.freeze();
        this.regionAliases.freeze();
        this.municipalityAliases.freeze();
        if (this.rawAliasesBuilding != null) {
            // The TreeMap sorts the base indices so IntToArrayMap can binary search them; clearing
            // the building map afterwards makes later mergeRawAliases calls throw.
            SortedMap<Integer, int[]> sorted = new TreeMap<>(this.rawAliasesBuilding);
            this.rawAliases = new IntToArrayMap(sorted);
            this.rawAliasesBuilding = null;
        }
    }

    // Ensures freeze() is called before serialization.
    // This needs to be done because the interning of strings to integers need to be complete before serialization.
    private void writeObject(ObjectOutputStream out) throws IOException {
        freeze();
        // By this point the building maps are null, so only the compact sorted arrays are written,
        // and the live object also stays frozen after serialization.
        out.defaultWriteObject();
    }

    /**
     * Returns interned name to set id in ascending key order, appending each previously unseen
     * location set to uniqueSets with the next free id.
     */
    private static SortedMap<Integer, Integer> internSetIds(Map<String, Set<Integer>> source, List<Set<Integer>> uniqueSets, Map<Set<Integer>, Integer> indexMap) {
        SortedMap<Integer, Integer> sorted = new TreeMap<>();
        for (Map.Entry<String, Set<Integer>> entry : source.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                    continue;
            }
            // A set equal to one already seen, even from the other category, reuses that set's id.
            Integer setId = indexMap.get(entry.getValue());
            if (setId == null) {
                setId = indexMap.size();
                indexMap.put(entry.getValue(), setId);
                uniqueSets.add(entry.getValue());
            }
            sorted.put(MxString.getOrAdd(entry.getKey()), setId);
        }
        return sorted;
    }

    /**
     * The target arrays must be exactly source.size() long; entries are written in the map's
     * ascending key order.
     */
    private static void copyParallel(SortedMap<Integer, Integer> source, int[] keys, int[] values) {
        int i = 0;
        for (Map.Entry<Integer, Integer> entry : source.entrySet()) {
            keys[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }
    }

    /**
     * Unboxes the collection into a fresh array and sorts it ascending, which the binary searches
     * in IntArraySet and IntToArrayMap depend on.
     */
    private static int[] toSortedArray(Collection<Integer> values) {
        int[] ids = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            ids[i++] = value;
        }
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Each entry maps a base word to its aliases; only the alias strings (the inner map's keys)
     * are used here, and the tag sets are ignored.
     */
    private void createReversedMap(Map<String, Map<String, Set<EntryTag>>> baseToAliases) {
        if (baseToAliases == null) {
            return;
        }

        for (Map.Entry<String, Map<String, Set<EntryTag>>> entry : baseToAliases.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            String key = entry.getKey();
            Set<String> aliasSet = entry.getValue().keySet();
            // getOrAdd interns the base word even when it matches no category, because the
            // raw-alias table below is keyed by this index.
            int baseIdx = MxString.getOrAdd(key);

            // An alias is registered in a category only if its base word is a known name there,
            // and a word known in several categories gets the alias in each of them.
            if (this.cityToLocation.containsKey(baseIdx)) {
                populateAliases(key, this.cityAliases, aliasSet);
            }

            if (Arrays.binarySearch(this.streetKeys, baseIdx) >= 0) {
                populateAliases(key, this.streetAliases, aliasSet);
            }

            if (this.countyToLocation.containsKey(baseIdx)) {
                populateAliases(key, this.countyAliases, aliasSet);
            }

            if (this.regionToLocation.containsKey(baseIdx)) {
                populateAliases(key, this.regionAliases, aliasSet);
            }

            if (this.municipalityToLocation.containsKey(baseIdx)) {
                populateAliases(key, this.municipalityAliases, aliasSet);
            }

            // Raw aliases are recorded for every base word, whatever category it belongs to.
            mergeRawAliases(baseIdx, aliasSet);
        }
    }

    /**
     * Registers each alias as pointing to baseWord, skipping null aliases and the base word
     * itself; if one alias belongs to two bases, the later put replaces the earlier base.
     */
    private void populateAliases(String baseWord, Map<String, String> to, Set<String> aliases) {
        if (to == null || aliases == null) {
            return;
        }

        for (String alias : aliases) {
            if (alias == null || alias.equals(baseWord)) {
                continue;
            }

            to.put(alias, baseWord);
        }
    }

    /**
     * These getters return the live alias maps, so callers can put into them until freeze() runs,
     * and a put after that throws.
     */
    public Map<String, String> getCityAliases() {
        return this.cityAliases;
    }

    public Map<String, String> getStreetAliases() {
        return this.streetAliases;
    }

    public Map<String, String> getCountyAliases() {
        return this.countyAliases;
    }

    public Map<String, String> getRegionAliases() {
        return this.regionAliases;
    }

    public Map<String, String> getMunicipalityAliases() {
        return this.municipalityAliases;
    }

    /**
     * Get all cities for the provided postal code.
     * @param postalCode A postal code.
     * @return A set of cities. The set is guaranteed to not be null, and empty if no cities were found for the postal code.
     */
    public Set<String> getCitiesForPostalCode(String postalCode) {
        // Each public postal-code query supplies only the step that copies one entry's field into
        // the result; lookup, iteration and alias expansion happen in forPostalCode.
        return forPostalCode(postalCode, (result, entry) -> result.addAll(entry.getCities()));
    }

    public Set<String> getStreetsForPostalCode(String postalCode) {
        return forPostalCode(postalCode, (result, entry) -> result.addAll(entry.getStreets()));
    }

    public Set<String> getRegionsForPostalCode(String postalCode) {
        return forPostalCode(postalCode, (result, entry) -> result.add(entry.getRegion()));
    }

    public Set<String> getCountiesForPostalCode(String postalCode) {
        return forPostalCode(postalCode, (result, entry) -> result.add(entry.getCounty()));
    }

    public Set<String> getMunicipalitiesForPostalCode(String postalCode) {
        return forPostalCode(postalCode, (result, entry) -> result.add(entry.getMunicipality()));
    }

    /** Returns the postal-code flags as a bitmask, or {@code 0} if unknown. */
    public int getPostalCodeFlags(String postalCode) {
        if (postalCode == null || this.postalCodeFlags == null) {
            return 0;
        }

        // The code is looked up exactly as passed, so it matches only if it equals the
        // standardized form stored by the constructor; an unknown code finds no key and yields 0.
        int binarySearch = Arrays.binarySearch(this.postalCodeKeys, MxString.getIdx(postalCode));
        return binarySearch >= 0 ? this.postalCodeFlags[binarySearch] : 0;
    }

    public boolean isRegularPostalCode(String postalCode) {
        int flags = getPostalCodeFlags(postalCode);
        // Unknown codes count as regular because their flags are 0; flags 5 also count as regular
        // through bit 4, while flags 1 do not.
        return flags == 0 || (flags & 4) != 0;
    }

    public boolean isSpecialPostalCode(String postalCode) {
        // Mask 3 tests bit values 1 and 2 together, so a code passes if isPoBoxPostalCode or
        // isNonAddressPostalCode would return true for it.
        return (getPostalCodeFlags(postalCode) & 3) != 0;
    }

    public boolean isPoBoxPostalCode(String postalCode) {
        return (getPostalCodeFlags(postalCode) & 1) != 0;
    }

    public boolean isNonAddressPostalCode(String postalCode) {
        return (getPostalCodeFlags(postalCode) & 2) != 0;
    }

    /**
     * Internal helper for the getXXXForPostalCode() methods. Handles iteration of a postal code and expands the result
     * with all related aliases.
     * @param postalCode The postal code to use to find the set of locations.
     * @param consumerLambda The lambda used to add elements of location data to the result set. This is where the value
     *                       in the getXXXForPostalCode families of functions are actually handled.
     * @return A set of data items of the type requested by the user.
     */
    private Set<String> forPostalCode(String postalCode, BiConsumer<Set<String>, LocationEntry> consumerLambda) {
        if (postalCode == null) {
            return Set.of();
        }

        // A missing postal code returns an empty set right away, without calling the field-copying
        // lambda.
        int lookupSetId = lookupSetId(this.postalCodeKeys, this.postalCodeSetIds, MxString.getIdx(postalCode));
        if (lookupSetId < 0) {
            return Set.of();
        }

        final Set<String> result = new HashSet<>();
        // The set's locations occupy pool positions from offsets[id] up to, but not including,
        // offsets[id + 1].
        for (int poolIdx = locationSetOffsets[lookupSetId]; poolIdx < locationSetOffsets[lookupSetId + 1]; ++poolIdx) {
            int locationIndex = locationSetPool[poolIdx];
            if (locationIndex < 0 || locationIndex >= this.locations.size()) {
                continue;
            }

            consumerLambda.accept(result, locations.get(locationIndex));
        }

        // After the entries' own values are collected, each value's raw aliases are added as well,
        // for example a city name's raw aliases join the cities result.
        addRawAliasesOf(result);
        return result;
    }

    /**
     * Looks up raw aliases only for the words already in result; aliases added here are not
     * expanded a second time.
     */
    private void addRawAliasesOf(Set<String> result) {
        // Collected separately so that 'result' is not modified while it is iterated.
        Set<String> aliasWords = new HashSet<>();
        for (String word : result) {
            if (word == null) {
                continue;
            }

            int idx = MxString.getIdx(word);
            // A negative index means the word has no interned form, so it cannot have raw aliases
            // and is skipped.
            int[] ids = idx >= 0 ? rawAliasesLookup(idx) : null;
            if (ids == null) {
                continue;
            }

            for (int id : ids) {
                aliasWords.add(MxString.get(id));
            }
        }

        result.addAll(aliasWords);
    }

    /**
     * Collects the postal-code strings of every location on the street, both by its own name and
     * by the base street name its alias points to.
     */
    public Set<String> getPostalCodesForStreet(String street) {
        if (street == null) {
            return Set.of();
        }

        Set<String> postalCodes = new HashSet<>();

        int lookupSetId = lookupSetId(this.streetKeys, this.streetSetIds, MxString.getIdx(street));
        if (lookupSetId >= 0) {
            collectPostalCodes(postalCodes, lookupSetId);
        }

        // The street alias of the given name is resolved here as well.
        if (getStreetAliases().containsKey(street)) {
            String baseStreet = getStreetAliases().get(street);
            if (baseStreet != null) {
                int lookupSetId1 = lookupSetId(this.streetKeys, this.streetSetIds, MxString.getIdx(baseStreet));
                if (lookupSetId1 >= 0) {
                    collectPostalCodes(postalCodes, lookupSetId1);
                }
            }
        }

        return postalCodes;
    }

    /**
     * Adds the raw postal-code string of each entry in the pooled set; out-of-range indices are
     * skipped, and duplicate codes collapse in the result set.
     */
    private void collectPostalCodes(Set<String> result, int setId) {
        for (int poolIdx = locationSetOffsets[setId]; poolIdx < locationSetOffsets[setId + 1]; ++poolIdx) {
            int locationIndex = locationSetPool[poolIdx];
            if (locationIndex >= 0 && locationIndex < this.locations.size()) {
                result.add(this.locations.get(locationIndex).getPostalCode());
            }
        }
    }

    /**
     * Builds a new map on each call, but its value sets are views over the shared pool rather than
     * copies.
     */
    public Map<String, Set<Integer>> getAllProperPostalCodeLocations() {
        Map<String, Set<Integer>> result = new HashMap<>();
        for (int i = 0; i < this.postalCodeKeys.length; ++i) {
            result.put(MxString.get(this.postalCodeKeys[i]), setView(this.postalCodeSetIds[i]));
        }
        return result;
    }

    public Map<String, Set<Integer>> getAllProperStreetLocations() {
        Map<String, Set<Integer>> result = new HashMap<>();
        for (int i = 0; i < this.streetKeys.length; ++i) {
            result.put(MxString.get(this.streetKeys[i]), setView(this.streetSetIds[i]));
        }
        return result;
    }

    /**
     * A proper name is a direct street key, whereas a known name also counts one that resolves
     * only through a street alias.
     */
    public boolean isProperStreetName(String name) {
        return Arrays.binarySearch(this.streetKeys, MxString.getIdx(name)) >= 0;
    }
    public boolean isKnownStreetName(String name) {
        return !getStreetToLocation(name).isEmpty();
    }

    /**
     * Returns a lazily decoding view, so no name or set is materialized until the view is read.
     */
    public Map<String, Set<Integer>> getAllProperCityLocations() {
        return unmodifiableSetView(this.cityToLocation);
    }

    public boolean isProperCityName(String name) {
        return this.cityToLocation.containsKey(MxString.getIdx(name));
    }

    public boolean isKnownCityName(String name) {
        return !getCityToLocation(name).isEmpty();
    }

    public Map<String, Set<Integer>> getAllProperCountyLocations() {
        return unmodifiableSetView(this.countyToLocation);
    }

    public boolean isProperCountyName(String name) {
        return this.countyToLocation.containsKey(MxString.getIdx(name));
    }

    public boolean isKnownCountyName(String name) {
        return !getCountyToLocation(name).isEmpty();
    }

    public Map<String, Set<Integer>> getAllProperRegionLocations() {
        return unmodifiableSetView(this.regionToLocation);
    }

    public boolean isProperRegionName(String name) {
        return this.regionToLocation.containsKey(MxString.getIdx(name));
    }

    public boolean isKnownRegionName(String name) {
        return !getRegionToLocation(name).isEmpty();
    }

    public Map<String, Set<Integer>> getAllProperMunicipalityLocations() {
        return unmodifiableSetView(this.municipalityToLocation);
    }

    public boolean isProperMunicipalityName(String name) {
        return this.municipalityToLocation.containsKey(MxString.getIdx(name));
    }

    public boolean isKnownMunicipalityName(String name) {
        return !getMunicipalityToLocation(name).isEmpty();
    }

    /**
     * Postal-code lookups do not consult any alias map.
     */
    public Set<Integer> getPostalCodeToLocation(String name) {
        int lookupSetId = lookupSetId(this.postalCodeKeys, this.postalCodeSetIds, MxString.getIdx(name));
        return lookupSetId >= 0 ? setView(lookupSetId) : Set.of();
    }

    /**
     * Streets live in the deduplicated pool, so they use the pool-based variant instead of an
     * IntToArrayMap.
     */
    public Set<Integer> getStreetToLocation(String name) {
        return toLocationX(name, this.streetKeys, this.streetSetIds, this.streetAliases);
    }

    public Set<Integer> getCityToLocation(String name) {
        return toLocation(name, this.cityToLocation, this.cityAliases);
    }

    public Set<Integer> getCountyToLocation(String name) {
        return toLocation(name, this.countyToLocation, this.countyAliases);
    }

    public Set<Integer> getRegionToLocation(String name) {
        return toLocation(name, this.regionToLocation, this.regionAliases);
    }

    public Set<Integer> getMunicipalityToLocation(String name) {
        return toLocation(name, this.municipalityToLocation, this.municipalityAliases);
    }

    /**
     * With no alias, the name's own array is wrapped as-is; with one, its own ids are merged with
     * each base name's ids, for example own {4} plus alias base "B" with {2, 4} gives {2, 4}.
     */
    private static Set<Integer> toLocation(String name, IntToArrayMap base, Map<String, String> aliases) {
        int[] ids = base.get(MxString.getIdx(name));
        String alias = aliases.get(name);

        if (alias == null) {
            return ids == null ? Set.of() : new IntArraySet(ids);
        }

        Set<Integer> result = new HashSet<>();
        addAll(result, ids);

        if (alias.startsWith("+") == false) {
            addAll(result, base.get(MxString.getIdx(alias)));
        } else {
            // An alias starting with '+' lists several base names separated by '+'.
            String[] aliasNames = alias.replaceFirst("\\+", "").split("\\+");
            for (String aliasName : aliasNames) {
                addAll(result, base.get(MxString.getIdx(aliasName)));
            }
        }

        // The empty result is replaced by Set.of(), so a name with an alias but no matching
        // locations still yields an empty set.
        return result.isEmpty() ? Set.of() : result;
    }

    /**
     * Same resolution as toLocation, reading location sets from the pool through the parallel keys
     * and set-id arrays.
     */
    private Set<Integer> toLocationX(String name, int[] keys, int[] setIds, Map<String, String> aliases) {
        int lookupSetId = lookupSetId(keys, setIds, MxString.getIdx(name));
        String alias = aliases.get(name);

        if (alias == null) {
            return lookupSetId >= 0 ? setView(lookupSetId) : Set.of();
        }

        Set<Integer> result = new HashSet<>();
        if (lookupSetId >= 0) {
            addAllFromPool(result, lookupSetId);
        }

        if (alias.startsWith("+") == false) {
            int lookupSetId1 = lookupSetId(keys, setIds, MxString.getIdx(alias));
            if (lookupSetId1 >= 0) {
                addAllFromPool(result, lookupSetId1);
            }
        } else {
            // An alias starting with '+' lists several base names separated by '+'.
            String[] aliasNames = alias.replaceFirst("\\+", "").split("\\+");
            for (String aliasName : aliasNames) {
                int lookupSetId1 = lookupSetId(keys, setIds, MxString.getIdx(aliasName));
                if (lookupSetId1 >= 0) {
                    addAllFromPool(result, lookupSetId1);
                }
            }
        }

        return result.isEmpty() ? Set.of() : result;
    }

    /**
     * A null array adds nothing, so base names that are missing from the table are tolerated.
     */
    private static void addAll(Set<Integer> target, int[] values) {
        if (values != null) {
            for (int value : values) {
                target.add(value);
            }
        }
    }

    /**
     * Copies one pooled set's range into target; duplicates across several sets collapse in the
     * set.
     */
    private void addAllFromPool(Set<Integer> target, int setId) {
        for (int poolIdx = locationSetOffsets[setId]; poolIdx < locationSetOffsets[setId + 1]; ++poolIdx) {
            target.add(locationSetPool[poolIdx]);
        }
    }

    /**
     * Writes go to rawAliasesBuilding, so this works only before freeze(); afterwards
     * mergeRawAliases throws UnsupportedOperationException.
     */
    public void addRawAliases(String word, Set<String> aliases) {
        if (word == null) {
            log.error("Word is null in addRawAliases()");
            throw new IllegalArgumentException("Word must not be null");
        }

        if (aliases == null) {
            log.error("Aliases set is null in addRawAliases()");
            throw new IllegalArgumentException("Aliases must not be null");
        }

        mergeRawAliases(MxString.getOrAdd(word), aliases);
    }

    public Set<String> getRawAliases(String word) {
        if (word == null) {
            log.error("Word is null in getRawAliases()");
            throw new IllegalArgumentException("Word must not be null");
        }

        // Works both before and after freeze() because rawAliasesLookup picks whichever table is
        // active.
        int idx = MxString.getIdx(word);
        int[] ids = idx >= 0 ? rawAliasesLookup(idx) : null;
        if (ids == null) {
            return Set.of();
        }

        // The capacity is sized from the alias count to avoid rehashing while the strings are
        // decoded.
        Set<String> aliasWords = new HashSet<>(ids.length * 2);
        for (int id : ids) {
            aliasWords.add(MxString.get(id));
        }
        return aliasWords;
    }

    /**
     * Reads the building map until freeze() clears it, and the frozen IntToArrayMap after that.
     */
    private int[] rawAliasesLookup(int baseIdx) {
        return this.rawAliasesBuilding != null ? this.rawAliasesBuilding.get(baseIdx) : this.rawAliases.get(baseIdx);
    }

    /**
     * Interns each non-null alias, sorts the ids and merges them into any array already stored for
     * the base word, keeping every stored array sorted and free of duplicates.
     */
    private void mergeRawAliases(int baseIdx, Set<String> aliasWords) {
        if (this.rawAliasesBuilding == null) {
            throw new UnsupportedOperationException("LocationInfo is frozen; raw aliases can only be added during the build phase");
        }

        int[] aliasIds = new int[aliasWords.size()];
        int count = 0;
        for (String alias : aliasWords) {
            if (alias == null) {
                continue;
            }
            aliasIds[count++] = MxString.getOrAdd(alias);
        }
        // A set holding only nulls stores nothing, so a base word never maps to an empty array.
        if (count == 0) {
            return;
        }
        // a set has no duplicates, so all aliasIds are distinct - sorting gives the sorted set
        int[] sortedIds = Arrays.copyOf(aliasIds, count);
        Arrays.sort(sortedIds);
        // Repeated calls for one base word accumulate aliases instead of replacing earlier ones.
        int[] existing = this.rawAliasesBuilding.get(baseIdx);
        this.rawAliasesBuilding.put(baseIdx, existing == null ? sortedIds : sortedUnion(existing, sortedIds));
    }

    /**
     * Merges two ascending arrays with distinct values into one without duplicates; for [2, 5, 9]
     * and [5, 7] it emits 2, 5 (taking the second array's 5 in the same step), 7 and 9.
     */
    private static int[] sortedUnion(int[] first, int[] second) {
        int[] merged = new int[first.length + second.length];
        int firstIdx = 0;
        int secondIdx = 0;
        int outIdx = 0;
        while (firstIdx < first.length || secondIdx < second.length) {
            int next;
            // The first array's value wins ties or takes over once the second is used up, and an
            // equal head in the second array is consumed alongside it.
            if (secondIdx >= second.length || (firstIdx < first.length && first[firstIdx] <= second[secondIdx])) {
                next = first[firstIdx++];
                if (secondIdx < second.length && second[secondIdx] == next) {
                    ++secondIdx;
                }
            } else {
                next = second[secondIdx++];
            }

            // This check drops any repeat that reaches the output despite the tie handling above.
            if (outIdx == 0 || merged[outIdx - 1] != next) {
                merged[outIdx++] = next;
            }
        }
        // The buffer is trimmed when duplicates made the union shorter, as in the example: 4
        // values written into a buffer of 5.
        return outIdx == merged.length ? merged : Arrays.copyOf(merged, outIdx);
    }

    /**
     * Returns a view over one pool slice without copying, valid because the pool is never modified
     * after construction.
     */
    private Set<Integer> setView(int setId) {
        return new IntArraySet(this.locationSetPool, this.locationSetOffsets[setId], this.locationSetOffsets[setId + 1]);
    }

    /**
     * Returns the set id paired with key, or -1 if the key is absent; keys must be sorted
     * ascending.
     */
    private static int lookupSetId(int[] keys, int[] setIds, int key) {
        int index = Arrays.binarySearch(keys, key);
        return index >= 0 ? setIds[index] : -1;
    }

    // Read-only map view keyed by the interned names, with the location indices as sets.
    private static Map<String, Set<Integer>> unmodifiableSetView(IntToArrayMap source) {
        return new AbstractMap<String, Set<Integer>>() {
            @Override
            public Set<Integer> get(Object key) {
                // Non-String keys and names with no location array return null, as Map.get does
                // for absent keys.
                if (key instanceof String s) {
                    int[] ids = source.get(MxString.getIdx(s));
                    return ids == null ? null : new IntArraySet(ids);
                }
                return null;
            }

            @Override
            public boolean containsKey(Object key) {
                return key instanceof String s && source.containsKey(MxString.getIdx(s));
            }

            @Override
            public int size() {
                return source.size();
            }

            @Override
            public Set<Map.Entry<String, Set<Integer>>> entrySet() {
                return new AbstractSet<Map.Entry<String, Set<Integer>>>() {
                    @Override
                    public int size() {
                        return source.size();
                    }

                    @Override
                    public Iterator<Map.Entry<String, Set<Integer>>> iterator() {
                        return new Iterator<Map.Entry<String, Set<Integer>>>() {
                            private int pos = 0;

                            @Override
                            public boolean hasNext() {
                                // Entries are produced in ascending interned-index order, not in
                                // name order.
                                return pos < source.size();
                            }

                            @Override
                            public Map.Entry<String, Set<Integer>> next() {
                                if (pos >= source.size()) {
                                    throw new NoSuchElementException();
                                }
                                Map.Entry<String, Set<Integer>> entry = new AbstractMap.SimpleImmutableEntry<>(MxString.get(source.keyAt(pos)), new IntArraySet(source.valueAt(pos)));
                                pos++;
                                return entry;
                            }
                        };
                    }
                };
            }
        };
    }

    /**
     * A read-only int-to-int-array map stored as a sorted key array with a parallel value array
     * and searched with binary search.
     */
    static final class IntToArrayMap implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int[] keys;
        private final int[][] values;

        /**
         * The source's ascending key order makes the keys array sorted; value arrays are stored by
         * reference, not copied.
         */
        IntToArrayMap(SortedMap<Integer, int[]> source) {
            this.keys = new int[source.size()];
            this.values = new int[source.size()][];
            int i = 0;
            for (Map.Entry<Integer, int[]> entry : source.entrySet()) {
                this.keys[i] = entry.getKey();
                this.values[i] = entry.getValue();
                i++;
            }
        }

        /**
         * Interns each non-null name and stores its location indices as a sorted array.
         */
        static IntToArrayMap internKeys(Map<String, Set<Integer>> source) {
            SortedMap<Integer, int[]> sorted = new TreeMap<>();
            for (Map.Entry<String, Set<Integer>> entry : source.entrySet()) {
                if (entry.getKey() == null) {
                    // A name that failed standardization: warn and drop the affected entries.
                    log.warn("Dropping {} locations keyed by a name that failed standardization", entry.getValue().size());
                    continue;
                }
                sorted.put(MxString.getOrAdd(entry.getKey()), toSortedArray(entry.getValue()));
            }
            return new IntToArrayMap(sorted);
        }

        /**
         * Returns null when the key is absent, which callers treat as no locations.
         */
        int[] get(int key) {
            int index = Arrays.binarySearch(this.keys, key);
            return index >= 0 ? this.values[index] : null;
        }

        boolean containsKey(int key) {
            return Arrays.binarySearch(this.keys, key) >= 0;
        }

        int size() {
            return this.keys.length;
        }

        int keyAt(int pos) {
            return this.keys[pos];
        }

        int[] valueAt(int pos) {
            return this.values[pos];
        }
    }

    /**
     * A String-to-String map that stores both sides as interned indices, held in a HashMap while
     * building and as sorted parallel arrays after freeze().
     */
    static final class InternedStringMap extends AbstractMap<String, String> implements Serializable {
        private static final long serialVersionUID = 1L;

        private Map<Integer, Integer> building = new HashMap<>();
        private int[] keys;
        private int[] values;

        /**
         * Moves the entries into key-sorted parallel arrays and drops the building map, which both
         * ends writes and makes later freeze() calls no-ops.
         */
        void freeze() {
            if (this.building == null) {
                return;
            }

            SortedMap<Integer, Integer> sorted = new TreeMap<>(this.building);
            this.keys = new int[sorted.size()];
            this.values = new int[sorted.size()];
            int idx = 0;
            for (Map.Entry<Integer, Integer> entry : sorted.entrySet()) {
                this.keys[idx] = entry.getKey();
                this.values[idx] = entry.getValue();
                idx++;
            }
            this.building = null;
        }

        private Integer lookup(Object key) {
            if (key instanceof String s) {
                int idx = MxString.getIdx(s);
                // A string with no interned index cannot be a key, so it is rejected before either
                // storage form is searched.
                if (idx < 0) {
                    return null;
                }

                if (this.building != null) {
                    return this.building.get(idx);
                }

                int index = Arrays.binarySearch(this.keys, idx);
                return index >= 0 ? this.values[index] : null;
            }
            return null;
        }

        @Override
        public String get(Object key) {
            Integer id = lookup(key);
            return id == null ? null : MxString.get(id);
        }

        @Override
        public boolean containsKey(Object key) {
            return lookup(key) != null;
        }

        /**
         * Both strings are interned, so a put can grow the shared index space; null keys and
         * values are rejected, and so is any write after freeze().
         */
        @Override
        public String put(String key, String value) {
            if (this.building == null) {
                throw new UnsupportedOperationException("LocationInfo alias maps are frozen; writes are only possible during the build phase");
            }

            Objects.requireNonNull(key, "Alias key is null");
            Objects.requireNonNull(value, "Alias value is null");

            // The previous value is decoded back into a string so put honours the Map contract of
            // returning the replaced value.
            Integer previous = this.building.put(MxString.getOrAdd(key), MxString.getOrAdd(value));
            return previous == null ? null : MxString.get(previous);
        }

        @Override
        public int size() {
            return this.building != null ? this.building.size() : this.keys.length;
        }

        /**
         * While building, this returns a detached snapshot; once frozen, it returns a lazy view
         * over the sorted arrays.
         */
        @Override
        public Set<Entry<String, String>> entrySet() {
            if (this.building != null) {
                Set<Entry<String, String>> result = new HashSet<>(this.building.size() * 2);
                for (Map.Entry<Integer, Integer> entry : this.building.entrySet()) {
                    result.add(new AbstractMap.SimpleImmutableEntry<>(MxString.get(entry.getKey()), MxString.get(entry.getValue())));
                }
                return result;
            }

            return new AbstractSet<>() {
                @Override
                public int size() {
                    return keys.length;
                }

                @Override
                public Iterator<Entry<String, String>> iterator() {
                    return new Iterator<>() {
                        private int pos = 0;

                        @Override
                        public boolean hasNext() {
                            return pos < keys.length;
                        }

                        @Override
                        public Entry<String, String> next() {
                            if (pos >= keys.length) {
                                throw new NoSuchElementException();
                            }
                            AbstractMap.SimpleImmutableEntry<String, String> entry = new AbstractMap.SimpleImmutableEntry<>(MxString.get(keys[pos]), MxString.get(values[pos]));
                            pos++;
                            return entry;
                        }
                    };
                }
            };
        }
    }

    /**
     * A read-only Integer set over a slice [from, to) of an int array; contains requires the slice
     * to be sorted ascending and free of duplicates.
     */
    static final class IntArraySet extends AbstractSet<Integer> {
        private final int[] values;
        private final int from;
        private final int to;

        IntArraySet(int[] values) {
            this(values, 0, values.length);
        }

        /**
         * The array is kept by reference, so the set reflects the underlying pool or table without
         * copying it.
         */
        IntArraySet(int[] values, int from, int to) {
            this.values = values;
            this.from = from;
            this.to = to;
        }

        @Override
        public int size() {
            return to - from;
        }

        @Override
        public boolean isEmpty() {
            return to == from;
        }

        @Override
        public boolean contains(Object o) {
            // A binary search limited to the slice, so values of neighbouring sets in the shared
            // pool are never matched.
            return (o instanceof Integer integer) && Arrays.binarySearch(this.values, this.from, this.to, integer) >= 0;
        }

        @Override
        public Iterator<Integer> iterator() {
            return new Iterator<>() {
                private int pos = from;

                @Override
                public boolean hasNext() {
                    return pos < to;
                }

                @Override
                public Integer next() {
                    if (pos >= to) {
                        throw new NoSuchElementException();
                    }
                    return values[pos++];
                }
            };
        }
    }
}
