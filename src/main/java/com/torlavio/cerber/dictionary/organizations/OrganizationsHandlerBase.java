package com.torlavio.cerber.dictionary.organizations;

import com.torlavio.cerber.dictionary.DictArrayCodec;
import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.MxString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/** Organization records indexed by keyword, discriminator and full name.
 During the build phase the indices are plain mutable maps. {@link #freeze()} turns them into
 read-only lookup arrays: sorted keys + offsets for the keyword groups and for the
 keyword \u2192 discriminator secondary index, alias key/value arrays, a sorted full-name index
 with its row permutation, and column arrays holding the record fields.
 {@link #finalizeFullNameIndex} builds the full-name lookup index (sorted fullNameIndex + rows).
 {@link #find} is the keyword/alias lookup; {@link #findByName} the name-based one.
 <br>
 Serialization always freezes first; column values are written shifted by +1.
 */
public class OrganizationsHandlerBase implements Serializable
{
    private static final long serialVersionUID = 4L;

    public static final int SECONDARY_INDEX_THRESHOLD = 500;

    /** keyword index \u2192 records. Converted by freeze into the frozen arrays. */
    private transient Map<Integer, List<OrgRecord>> byKeywordBuilding;
    /** keyword index \u2192 (discriminator index \u2192 records). Converted by freeze into the frozen arrays. */
    private transient Map<Integer, Map<Integer, List<OrgRecord>>> secondaryIndexBuilding;
    /** Alternate keyword index \u2192 canonical keyword index. Converted by freeze into the frozen arrays. */
    private transient Map<Integer, Integer> keywordAliasesBuilding;
    /** Alternate discriminator index \u2192 canonical discriminator index. Converted by freeze into the frozen arrays. */
    private transient Map<Integer, Integer> discriminatorAliasesBuilding;
    /** Sorted full-name indices, parallel to recordsByFullNameBuilding. */
    private transient int[] fullNameIndexBuilding;
    /** Records sorted by fullNameIndex. */
    private transient OrgRecord[] recordsByFullNameBuilding;

    private transient int[] colKeyword;
    private transient int[] colDetail;
    private transient int[] colLocation;
    private transient int[] colPrimaryDiscriminator;
    private transient int[] colFullName;
    private transient byte[] colLegalForms;

    private transient int[] kwKeys;
    private transient int[] kwOffsets;
    private transient int[] secKwKeys;
    private transient int[] secInnerOffsets;
    private transient int[] secDiscKeys;
    private transient int[] secDiscOffsets;
    private transient int[] secRecordIds;
    private transient int[] aliasKeys;
    private transient int[] aliasValues;
    private transient int[] discAliasKeys;
    private transient int[] discAliasValues;
    private transient int[] fullNameKeys;
    private transient int[] fullNameRows;


    public OrganizationsHandlerBase()
    {
        this.byKeywordBuilding = new HashMap<>();
        this.secondaryIndexBuilding = new HashMap<>();
        this.keywordAliasesBuilding = new HashMap<>();
        this.discriminatorAliasesBuilding = new HashMap<>();
        this.fullNameIndexBuilding = new int[0];
        this.recordsByFullNameBuilding = new OrgRecord[0];
    }

    /** Copy-constructor: while building, shallow-copies the index maps. On a frozen source it
     shares the arrays (a frozen instance is immutable). */
    public OrganizationsHandlerBase(OrganizationsHandlerBase source)
    {
        // A frozen instance is never mutated, so its arrays are shared rather than copied.
        if (source.isFrozen())
        {
            this.colKeyword = source.colKeyword;
            this.colDetail = source.colDetail;
            this.colLocation = source.colLocation;
            this.colPrimaryDiscriminator = source.colPrimaryDiscriminator;
            this.colFullName = source.colFullName;
            this.colLegalForms = source.colLegalForms;
            this.kwKeys = source.kwKeys;
            this.kwOffsets = source.kwOffsets;
            this.secKwKeys = source.secKwKeys;
            this.secInnerOffsets = source.secInnerOffsets;
            this.secDiscKeys = source.secDiscKeys;
            this.secDiscOffsets = source.secDiscOffsets;
            this.secRecordIds = source.secRecordIds;
            this.aliasKeys = source.aliasKeys;
            this.aliasValues = source.aliasValues;
            this.discAliasKeys = source.discAliasKeys;
            this.discAliasValues = source.discAliasValues;
            this.fullNameKeys = source.fullNameKeys;
            this.fullNameRows = source.fullNameRows;
        }
        else
        {
            // Only the outer maps are copied; the record lists and inner discriminator maps stay
            // shared with the source, so adding to them through either instance is visible to
            // both.
            this.byKeywordBuilding = new HashMap<>(source.byKeywordBuilding);
            this.secondaryIndexBuilding = new HashMap<>(source.secondaryIndexBuilding);
            this.keywordAliasesBuilding = new HashMap<>(source.keywordAliasesBuilding);
            this.discriminatorAliasesBuilding = new HashMap<>(source.discriminatorAliasesBuilding);
            // These arrays are shared, not copied; finalizeFullNameIndex replaces them instead of
            // writing into them, so later rebuilds on either copy do not affect the other.
            this.fullNameIndexBuilding = source.fullNameIndexBuilding;
            this.recordsByFullNameBuilding = source.recordsByFullNameBuilding;
        }
    }


    /** True after {@link #freeze()} (serialization / load); the mutable indices only exist in the build phase. */
    boolean isFrozen()
    {
        return this.byKeywordBuilding == null;
    }

    private void requireBuildPhase()
    {
        if (isFrozen())
        {
            throw new IllegalStateException("OrganizationsHandlerBase is frozen (serialized or loaded); the mutable indices only exist during the build phase — use find()/findByName()");
        }
    }

    /** keyword index \u2192 records. */
    public Map<Integer, List<OrgRecord>> getByKeyword()
    {
        requireBuildPhase();
        return this.byKeywordBuilding;
    }

    /** keyword index \u2192 (primaryDiscriminator index \u2192 records) secondary index. */
    public Map<Integer, Map<Integer, List<OrgRecord>>> getSecondaryIndex()
    {
        requireBuildPhase();
        return this.secondaryIndexBuilding;
    }

    /** alternate keyword variant index \u2192 canonical index. */
    public Map<Integer, Integer> getKeywordAliases()
    {
        requireBuildPhase();
        return this.keywordAliasesBuilding;
    }

    /** alternate discriminator index \u2192 canonical index. */
    public Map<Integer, Integer> getDiscriminatorAliases()
    {
        requireBuildPhase();
        return this.discriminatorAliasesBuilding;
    }

    /** Builds the full-name lookup from the given records: sorted fullNameIndex + the record per index. */
    public void finalizeFullNameIndex(Collection<OrgRecord> records)
    {
        requireBuildPhase();
        // For records sharing a fullNameIndex only the last one of each run is kept.
        OrgRecord[] sorted = records.stream().sorted(Comparator.comparingInt(OrgRecord::fullNameIndex))
                .toArray(OrgRecord[]::new);
        List<OrgRecord> unique = new ArrayList<>(sorted.length);
        for (int i = 0; i < sorted.length; i++)
        {
            // Keeps sorted[i] only when the next element has a different fullNameIndex; the sort
            // is stable, so of records sharing an index the last one in the input's iteration
            // order wins. Example: indices 3,3,5 keep the second 3 and the 5.
            if (i + 1 >= sorted.length || sorted[i + 1].fullNameIndex() != sorted[i].fullNameIndex())
            {
                unique.add(sorted[i]);
            }
        }
        recordsByFullNameBuilding = unique.toArray(new OrgRecord[0]);
        fullNameIndexBuilding = new int[recordsByFullNameBuilding.length];
        for (int i = 0; i < recordsByFullNameBuilding.length; i++)
        {
            fullNameIndexBuilding[i] = recordsByFullNameBuilding[i].fullNameIndex();
        }
    }

    /** All organizations in fullNameIndex order: in the build phase the finalized list; in the
     frozen phase a view over the {@link #fullNameRows} permutation. */
    public List<OrgRecord> getAllRecords()
    {
        if (!isFrozen())
        {
            return Arrays.asList(this.recordsByFullNameBuilding);
        }
        // A live view that rebuilds each record from the columns on every get; entries are equal
        // by value, not the same objects passed in during the build.
        return new AbstractList<>()
        {
            @Override
            public OrgRecord get(int z)
            {
                // fullNameRows is parallel to the sorted fullNameKeys, so list order follows
                // fullNameIndex.
                return recordAt(fullNameRows[z]);
            }

            @Override
            public int size()
            {
                return fullNameRows.length;
            }
        };
    }

    /** All organizations under one keyword (or alias). */
    public List<OrgRecord> find(String keyword)
    {
        int idx = MxString.getIdx(keyword);

        if (idx < 0)
        {
            return List.of();
        }

        if (isFrozen())
        {
            int row = Arrays.binarySearch(this.kwKeys, idx);
            if (row < 0)
            {
                int aliasRow = Arrays.binarySearch(this.aliasKeys, idx);
                // An alias maps to a canonical key that is looked up again in kwKeys; a canonical
                // key without its own group yields an empty result.
                row = aliasRow >= 0 ? Arrays.binarySearch(this.kwKeys, this.aliasValues[aliasRow]) : -1;
            }
            return row >= 0 ? rowRange(this.kwOffsets[row], this.kwOffsets[row + 1]) : List.of();
        }

        List<OrgRecord> list = this.byKeywordBuilding.get(idx);

        if (list == null)
        {
            Integer canonical = this.keywordAliasesBuilding.get(idx);
            list = canonical != null ? this.byKeywordBuilding.get(canonical) : null;
        }

        return list != null ? Collections.unmodifiableList(list) : List.of();
    }

    /** Organizations under a keyword (or alias) that match a discriminator: keywords with a
     secondary index are looked up by discriminator index; others are filtered from the keyword
     list by primary discriminator or whole-token match in the detail. */
    public List<OrgRecord> find(String keyword, String discriminatorToken)
    {
        int idx = MxString.getIdx(keyword);

        if (idx < 0)
        {
            return List.of();
        }

        if (isFrozen())
        {
            return this.findFrozen(idx, discriminatorToken);
        }

        // A keyword with its own group is used as is, even if it is also listed as an alias; only
        // otherwise is the alias map consulted, falling back to idx.
        int key = this.byKeywordBuilding.containsKey(idx) ? idx : this.keywordAliasesBuilding.getOrDefault(idx, idx);
        String token = this.canonicalizeDiscriminatorBuilding(discriminatorToken);
        Map<Integer, List<OrgRecord>> discGroups = this.secondaryIndexBuilding.get(key);

        if (discGroups != null)
        {
            // Only a token with an interned index can be a discriminator key (see findFrozen).
            int tokenIdx = MxString.getIdx(token);
            List<OrgRecord> list = tokenIdx >= 0 ? discGroups.get(tokenIdx) : null;
            return list != null ? Collections.unmodifiableList(list) : List.of();
        }

        List<OrgRecord> all = this.byKeywordBuilding.get(key);

        if (all == null)
        {
            return List.of();
        }

        // Filtering happens on the canonicalized token, so an alternate discriminator spelling
        // matches records stored under the canonical one.
        return all.stream().filter(r -> matchesDiscriminator(r, token)).toList();
    }

    /** Maps a discriminator token to its canonical form via {@link #getDiscriminatorAliases()};
     unknown tokens are returned as-is. */
    private String canonicalizeDiscriminatorBuilding(String token)
    {
        int idx = MxString.getIdx(token);

        if (idx < 0)
        {
            return token;
        }

        Integer canonical = this.discriminatorAliasesBuilding.get(idx);
        return canonical != null ? MxString.get(canonical) : token;
    }

    private List<OrgRecord> findFrozen(int idx, String discriminatorToken)
    {
        int row = Arrays.binarySearch(this.kwKeys, idx);
        int key = idx;
        if (row < 0)
        {
            int aliasRow = Arrays.binarySearch(this.aliasKeys, idx);
            if (aliasRow >= 0)
            {
                key = this.aliasValues[aliasRow];
                row = Arrays.binarySearch(this.kwKeys, key);
            }
        }

        // A token without an interned index cannot be a secondary key; it is still usable for the scan.
        int discIdx = MxString.getIdx(discriminatorToken);
        int canonicalDiscIdx = discIdx;
        if (discIdx >= 0)
        {
            int discAliasRow = Arrays.binarySearch(this.discAliasKeys, discIdx);
            if (discAliasRow >= 0)
            {
                canonicalDiscIdx = this.discAliasValues[discAliasRow];
            }
        }

        int kwRow = Arrays.binarySearch(this.secKwKeys, key);

        // When the keyword has a secondary index the answer comes from it alone; the detail scan
        // below is never used for such keywords, matching the build-phase branch.
        if (kwRow >= 0)
        {
            // A token with no interned index cannot match any discriminator key, so the result is
            // empty rather than a scan.
            if (canonicalDiscIdx < 0)
            {
                return List.of();
            }

            // Searches only the slice [secInnerOffsets[kwRow], secInnerOffsets[kwRow+1]) of
            // secDiscKeys; each keyword's discriminator keys are sorted within that slice (TreeMap
            // in freezeSecondaryIndex), not across the whole array.
            int discRow = Arrays.binarySearch(this.secDiscKeys, this.secInnerOffsets[kwRow], this.secInnerOffsets[kwRow + 1], canonicalDiscIdx);
            return discRow >= 0 ? rowIdRange(this.secDiscOffsets[discRow], this.secDiscOffsets[discRow + 1]) : List.of();
        }

        if (row < 0)
        {
            return List.of();
        }

        // A canonical index maps back to its string so the scan compares against the
        // alias-resolved spelling; an uninterned token is compared as given.
        String token = canonicalDiscIdx >= 0 ? MxString.get(canonicalDiscIdx) : discriminatorToken;
        List<OrgRecord> out = new ArrayList<>();

        for (int i = this.kwOffsets[row]; i < this.kwOffsets[row + 1]; i++)
        {
            OrgRecord record = recordAt(i);
            if (matchesDiscriminator(record, token))
            {
                out.add(record);
            }
        }

        // The scan result is copied into an immutable list; the other frozen paths return lazy
        // views that rebuild an OrgRecord from the columns on every get.
        return List.copyOf(out);
    }

    /** Finds the record by its full name. */
    public Optional<OrgRecord> findByName(String fullName)
    {
        int idx = MxString.getIdx(fullName);

        if (idx < 0)
        {
            return Optional.empty();
        }

        if (isFrozen())
        {
            int row = Arrays.binarySearch(this.fullNameKeys, idx);
            return row >= 0 ? Optional.of(recordAt(this.fullNameRows[row])) : Optional.empty();
        }

        int row = Arrays.binarySearch(this.fullNameIndexBuilding, idx);
        return row >= 0 ? Optional.of(this.recordsByFullNameBuilding[row]) : Optional.empty();
    }

    private static boolean matchesDiscriminator(OrgRecord record, String token)
    {
        // Either the primary discriminator or a whole token of the detail.
        return token.equals(record.primaryDiscriminator())
            || (record.detail() != null && containsWholeToken(record.detail(), token));
    }

    /** Whether the token occurs in detail as a whole NGRAM_SEPARATOR_STRING-separated element. */
    static boolean containsWholeToken(String detail, String token)
    {
        // Checks four placements so that a token only matches whole separator-bounded elements:
        // "ab" does not match inside "xabc" but does match "ab", "ab<sep>x", "x<sep>ab" and
        // "x<sep>ab<sep>y".
        return detail.equals(token)
            || detail.startsWith(token + DictionaryEntry.NGRAM_SEPARATOR_STRING)
            || detail.endsWith(DictionaryEntry.NGRAM_SEPARATOR_STRING + token)
            || detail.contains(DictionaryEntry.NGRAM_SEPARATOR_STRING + token + DictionaryEntry.NGRAM_SEPARATOR_STRING);
    }

    void freeze()
    {
        if (isFrozen())
        {
            return;
        }

        // keyword group \u2192 column rows + offsets
        this.kwKeys = sortedKeys(this.byKeywordBuilding.keySet());
        this.kwOffsets = new int[this.kwKeys.length + 1];
        List<OrgRecord> records = new ArrayList<>();
        // Row id per record, keyed by identity.
        IdentityHashMap<OrgRecord, Integer> rowIds = new IdentityHashMap<>();
        for (int k = 0; k < this.kwKeys.length; k++)
        {
            this.kwOffsets[k] = records.size();
            for (OrgRecord record : this.byKeywordBuilding.get(this.kwKeys[k]))
            {
                // A record listed under several keywords gets one id, its first row; later
                // occurrences still add rows, so the keyword groups stay contiguous but the
                // columns may hold the same record more than once.
                rowIds.putIfAbsent(record, records.size());   // A record's id is its first row.
                records.add(record);
            }
        }
        this.kwOffsets[this.kwKeys.length] = records.size();

        // Must run after the keyword loop and before the column fill: it reuses rowIds and may
        // append rows, and the columns are sized from the final records list.
        freezeSecondaryIndex(records, rowIds);

        // aliases
        SortedMap<Integer, Integer> aliases = new TreeMap<>(this.keywordAliasesBuilding);
        this.aliasKeys = new int[aliases.size()];
        this.aliasValues = new int[aliases.size()];
        int pos = 0;
        for (Map.Entry<Integer, Integer> e : aliases.entrySet())
        {
            this.aliasKeys[pos] = e.getKey();
            this.aliasValues[pos] = e.getValue();
            pos++;
        }

        SortedMap<Integer, Integer> discAliases = new TreeMap<>(this.discriminatorAliasesBuilding);
        this.discAliasKeys = new int[discAliases.size()];
        this.discAliasValues = new int[discAliases.size()];
        pos = 0;
        for (Map.Entry<Integer, Integer> e : discAliases.entrySet())
        {
            this.discAliasKeys[pos] = e.getKey();
            this.discAliasValues[pos] = e.getValue();
            pos++;
        }

        // fullName: sorted keys + parallel row permutation
        this.fullNameKeys = this.fullNameIndexBuilding;
        this.fullNameRows = new int[this.recordsByFullNameBuilding.length];
        for (int r = 0; r < this.recordsByFullNameBuilding.length; r++)
        {
            this.fullNameRows[r] = rowIdOf(this.recordsByFullNameBuilding[r], records, rowIds);
        }

        // Column distribution.
        int size = records.size();
        this.colKeyword = new int[size];
        this.colDetail = new int[size];
        this.colLocation = new int[size];
        this.colPrimaryDiscriminator = new int[size];
        this.colFullName = new int[size];
        this.colLegalForms = new byte[size];

        for (int c = 0; c < size; c++)
        {
            OrgRecord record = records.get(c);
            this.colKeyword[c] = record.keywordIndex();
            this.colDetail[c] = record.detailIndex();
            this.colLocation[c] = record.locationIndex();
            this.colPrimaryDiscriminator[c] = record.primaryDiscriminatorIndex();
            this.colFullName[c] = record.fullNameIndex();
            this.colLegalForms[c] = record.legalFormsMask();
        }

        // Nulling byKeywordBuilding is what makes isFrozen() true, so this must stay after every
        // frozen array is assigned.
        this.byKeywordBuilding = null;
        this.secondaryIndexBuilding = null;
        this.keywordAliasesBuilding = null;
        this.discriminatorAliasesBuilding = null;
        this.fullNameIndexBuilding = null;
        this.recordsByFullNameBuilding = null;
    }

    private void freezeSecondaryIndex(List<OrgRecord> rows, IdentityHashMap<OrgRecord, Integer> rowIds)
    {
        // Flattens keyword \u2192 discriminator \u2192 records into sorted keys and offset arrays.
        this.secKwKeys = sortedKeys(this.secondaryIndexBuilding.keySet());

        int groupCount = 0;
        int recordCount = 0;
        for (Map<Integer, List<OrgRecord>> byDisc : this.secondaryIndexBuilding.values())
        {
            groupCount += byDisc.size();
            for (List<OrgRecord> group : byDisc.values())
            {
                recordCount += group.size();
            }
        }

        this.secInnerOffsets = new int[this.secKwKeys.length + 1];
        this.secDiscKeys = new int[groupCount];
        this.secDiscOffsets = new int[groupCount + 1];
        this.secRecordIds = new int[recordCount];

        int g = 0;
        int r = 0;
        for (int k = 0; k < this.secKwKeys.length; k++)
        {
            this.secInnerOffsets[k] = g;
            // TreeMap orders the discriminator keys so each keyword's slice of secDiscKeys is
            // sorted for the ranged binarySearch.
            Map<Integer, List<OrgRecord>> byDisc = new TreeMap<>(this.secondaryIndexBuilding.get(this.secKwKeys[k]));
            for (Map.Entry<Integer, List<OrgRecord>> e : byDisc.entrySet())
            {
                this.secDiscKeys[g] = e.getKey();
                this.secDiscOffsets[g] = r;
                for (OrgRecord record : e.getValue())
                {
                    this.secRecordIds[r++] = rowIdOf(record, rows, rowIds);
                }
                g++;
            }
        }

        this.secInnerOffsets[this.secKwKeys.length] = g;
        // Closing sentinels let the lookups always read offsets[i + 1]; an empty index gives
        // one-element offset arrays holding 0.
        this.secDiscOffsets[groupCount] = r;
    }

    private static int rowIdOf(OrgRecord record, List<OrgRecord> rows, IdentityHashMap<OrgRecord, Integer> rowIds)
    {
        // Records reachable only through the secondary index or the full-name index, and not
        // through any keyword group, are appended here as extra rows past kwOffsets' last entry,
        // so the column arrays can be longer than the keyword groups cover.
        return rowIds.computeIfAbsent(record, k ->
        {
            int id = rows.size();
            rows.add(k);
            return id;
        });
    }

    private static int[] sortedKeys(Set<Integer> keys)
    {
        int[] out = new int[keys.size()];
        int i = 0;
        for (int key : keys) out[i++] = key;
        Arrays.sort(out);
        return out;
    }

    private OrgRecord recordAt(int z)
    {
        return new OrgRecord(this.colKeyword[z], this.colDetail[z], this.colLegalForms[z],
            this.colLocation[z], this.colPrimaryDiscriminator[z], this.colFullName[z]);
    }

    private List<OrgRecord> rowRange(int from, int to)
    {
        return new AbstractList<>()
        {
            @Override
            public OrgRecord get(int z)
            {
                // Bounds are checked against the slice size; without this an index past the range
                // would read a neighbouring group's rows instead of failing.
                Objects.checkIndex(z, to - from);
                return recordAt(from + z);
            }

            @Override
            public int size()
            {
                return to - from;
            }
        };
    }

    private List<OrgRecord> rowIdRange(int from, int to)
    {
        return new AbstractList<>()
        {
            @Override
            public OrgRecord get(int z)
            {
                Objects.checkIndex(z, to - from);
                return recordAt(secRecordIds[from + z]);
            }

            @Override
            public int size()
            {
                return to - from;
            }
        };
    }


    // Serialization always freezes first; a loaded instance is frozen.

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Freezes this instance itself, so after serializing it the build-phase getters throw.
        freeze();
        out.defaultWriteObject();

        // Column indices may be -1 (absent); shifted by +1 so they are written non-negative.
        DictArrayCodec.writePackedInts(out, plusOne(this.colKeyword));
        DictArrayCodec.writePackedInts(out, plusOne(this.colDetail));
        DictArrayCodec.writePackedInts(out, plusOne(this.colLocation));
        DictArrayCodec.writePackedInts(out, plusOne(this.colPrimaryDiscriminator));
        DictArrayCodec.writePackedInts(out, plusOne(this.colFullName));

        // Written and read in the same order as the packed arrays; reader and writer must change
        // together.
        out.writeObject(this.colLegalForms);

        DictArrayCodec.writeSortedInts(out, this.kwKeys);
        DictArrayCodec.writePackedInts(out, this.kwOffsets);
        DictArrayCodec.writeSortedInts(out, this.secKwKeys);
        DictArrayCodec.writePackedInts(out, this.secInnerOffsets);
        DictArrayCodec.writePackedInts(out, this.secDiscKeys);
        DictArrayCodec.writePackedInts(out, this.secDiscOffsets);
        DictArrayCodec.writePackedInts(out, this.secRecordIds);
        DictArrayCodec.writeSortedInts(out, this.aliasKeys);
        DictArrayCodec.writePackedInts(out, this.aliasValues);
        DictArrayCodec.writeSortedInts(out, this.discAliasKeys);
        DictArrayCodec.writePackedInts(out, this.discAliasValues);
        DictArrayCodec.writeSortedInts(out, this.fullNameKeys);
        DictArrayCodec.writePackedInts(out, this.fullNameRows);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        this.colKeyword = minusOne(DictArrayCodec.readPackedInts(in));
        this.colDetail = minusOne(DictArrayCodec.readPackedInts(in));
        this.colLocation = minusOne(DictArrayCodec.readPackedInts(in));
        this.colPrimaryDiscriminator = minusOne(DictArrayCodec.readPackedInts(in));
        this.colFullName = minusOne(DictArrayCodec.readPackedInts(in));

        this.colLegalForms = (byte[]) in.readObject();

        this.kwKeys = DictArrayCodec.readSortedInts(in);
        this.kwOffsets = DictArrayCodec.readPackedInts(in);
        this.secKwKeys = DictArrayCodec.readSortedInts(in);
        this.secInnerOffsets = DictArrayCodec.readPackedInts(in);
        this.secDiscKeys = DictArrayCodec.readPackedInts(in);
        this.secDiscOffsets = DictArrayCodec.readPackedInts(in);
        this.secRecordIds = DictArrayCodec.readPackedInts(in);
        this.aliasKeys = DictArrayCodec.readSortedInts(in);
        this.aliasValues = DictArrayCodec.readPackedInts(in);
        this.discAliasKeys = DictArrayCodec.readSortedInts(in);
        this.discAliasValues = DictArrayCodec.readPackedInts(in);
        this.fullNameKeys = DictArrayCodec.readSortedInts(in);
        this.fullNameRows = DictArrayCodec.readPackedInts(in);
    }

    private static int[] plusOne(int[] a)
    {
        // Returns a new array so the live columns keep their -1 values after writing.
        int[] out = new int[a.length];
        for (int i = 0; i < a.length; i++)
        {
            out[i] = a[i] + 1;
        }
        return out;
    }

    private static int[] minusOne(int[] a)
    {
        // Decrements in place; the array just read is not shared, so no copy is needed.
        for (int i = 0; i < a.length; i++)
        {
            a[i]--;
        }
        return a;
    }
}
