/*
 * Keeps one process-wide dictionary of words and phrases in static arrays, so every MxString
 * instance reads and changes the same store. getOrAdd splits a phrase on the n-gram separator and
 * interns each token as a word id through the word hash table. It then appends the id list to the
 * token pool, and the phrase's position there becomes its index. Words live either in the overflow
 * pool or, after compact(), in sorted prefix-compressed storage, and every word read goes through
 * getWordBytes or wordEqualsBytes, which choose between the two. Deserialization loads the arrays
 * and marks the store frozen, so lookups binary-search sorted phrase hashes until getOrAdd calls
 * thaw() to rebuild the hash tables.
 */
package com.torlavio.cerber.dictionary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Static word/phrase store with stable indices and prefix-compressed word
 * storage.
 *
 * <p>Design highlights:</p>
 * <ul>
 *   <li>Words and phrases are found through open-addressing hash tables while
 *       the store is mutable.</li>
 *   <li>{@link #compact()} rewrites all words into sorted, prefix-compressed
 *       storage without changing their indices.</li>
 *   <li>A deserialized store is frozen: phrases are looked up through a sorted
 *       hash array with binary search. The first {@link #getOrAdd} call thaws
 *       it and rebuilds the hash tables.</li>
 * </ul>
 */
@Slf4j
public class MxString implements Serializable {
    @Serial
    private static final long serialVersionUID = 4L;

    // ---------- Tunables ----------
    private static final int DEFAULT_CAPACITY = 16;
    /**
     * A table doubles once its entry count exceeds capacity times 0.7; a 16-slot table grows when
     * the 12th entry arrives, since 12 > 11.2.
     */
    private static final double LOAD_FACTOR = 0.7d;
    /**
     * Marks a free slot in the index tables and is what getIdx returns for an absent or null
     * phrase; real indices start at 0, so -1 never clashes with one.
     */
    private static final int EMPTY = -1;
    /**
     * Each position that is a multiple of 32 stores its word in full, so decoding any position
     * replays at most 31 suffixes after its checkpoint.
     */
    private static final int CHECKPOINT_INTERVAL = 32;

    // ---------- Word table (mutable, populated by getOrAdd) ----------
    private static long[] wordTableHashes = new long[DEFAULT_CAPACITY];
    /**
     * Maps a table slot to a word index, with EMPTY for free slots; sizes stay powers of two so
     * that "& mask" acts as modulo.
     */
    private static int[] wordTableIndices = newEmptyIndexArray(DEFAULT_CAPACITY);
    private static int wordTableSize = DEFAULT_CAPACITY;
    /**
     * Hash of each word by word index, for both compacted and overflow words; rebuildWordTable
     * re-places entries from these without rehashing strings.
     */
    private static long[] wordHashes = new long[DEFAULT_CAPACITY];

    // ---------- Word compact storage ----------
    private static int wordCount = 0;
    /**
     * Concatenated suffixes of the sorted words; position p keeps compactedPrefixLen[p] leading
     * bytes of the word before it and stores only the rest here.
     */
    private static byte[] compactedPool = new byte[0];
    private static int[] compactedPrefixLen = new int[0];
    /**
     * Holds one more entry than there are compacted words, so suffix p spans [off[p], off[p+1]);
     * the initial {0} describes an empty pool.
     */
    private static int[] compactedSuffixOffset = new int[]{0};
    /**
     * Maps a word index below compactedCount to its position in sorted order, which is what
     * decodeCompacted takes.
     */
    private static int[] wordIndexToPosition = new int[0];
    /**
     * Word indices below this value are in compacted storage; indices at or above it are in the
     * overflow pool at slot wordIdx - compactedCount.
     */
    private static int compactedCount = 0;
    /**
     * Raw UTF-8 bytes of words added since the last compact(), laid end to end; overflowOffsets
     * works like compactedSuffixOffset, with one more entry than there are overflow words.
     */
    private static byte[] overflowPool = new byte[1024];
    private static int overflowPoolLength = 0;
    private static int[] overflowOffsets = new int[DEFAULT_CAPACITY + 1];

    // ---------- Phrase table (mutable, populated by getOrAdd) ----------
    private static long[] phraseTableHashes = new long[DEFAULT_CAPACITY];
    /**
     * Same slot scheme as the word table, mapping a slot to a phrase index.
     */
    private static int[] phraseTableIndices = newEmptyIndexArray(DEFAULT_CAPACITY);
    private static int phraseTableSize = DEFAULT_CAPACITY;

    // ---------- Phrase compact storage ----------
    private static int[] tokenPool = new int[DEFAULT_CAPACITY * 4];
    private static int tokenPoolLength = 0;
    private static int[] phraseOffsets = new int[DEFAULT_CAPACITY + 1];
    /**
     * Hash of each phrase by phrase index, used by rebuildPhraseTable to re-place entries.
     */
    private static long[] phraseHashes = new long[DEFAULT_CAPACITY];
    private static int phraseCount = 0;

    // ---------- Frozen-mode phrase lookup ----------
    /** Parallel arrays, sorted by hash. Built on deserialization; dropped on thaw. */
    private static long[] sortedPhraseHashes = new long[0];
    /**
     * sortedPhraseIndex[k] is the phrase index whose hash sits at sortedPhraseHashes[k].
     */
    private static int[] sortedPhraseIndex = new int[0];

    /** Frozen state: true after deserialization until the first getOrAdd(). */
    private static boolean frozen = false;

    /**
     * Counts constructed and deserialized instances; readObject uses it to choose between loading
     * state and only checking it.
     */
    private static int numInstances = 0;

    /**
     * Only counts and logs; the store is static, so a new instance neither resets nor copies it.
     */
    public MxString() {
        addInstanceCounter();
        log.info("MxString instance #" + numInstances + " created");
    }

    // ---------- Common public API ----------

    public static int getIdx(String word) {
        // A null phrase yields EMPTY here, while getOrAdd throws on null.
        if (word == null) return EMPTY;
        // The split keeps trailing empty tokens (limit -1), as getOrAdd's does, so the same string
        // gives the same token list on both paths.
        byte[][] tokenBytes = tokenizeToBytes(word);
        long torlavioHash = TorlavioString.getTorlavioHash(word);
        return findPhrase(torlavioHash, tokenBytes);
    }

    public static String get(int idx) {
        // Checked against phraseCount rather than array length, because the arrays carry spare
        // capacity past the last phrase.
        if (idx < 0 || idx >= phraseCount) {
            throw new IndexOutOfBoundsException("Index: " + idx + ", Size: " + phraseCount);
        }
        int start = phraseOffsets[idx];
        int end = phraseOffsets[idx + 1];
        StringBuilder sb = new StringBuilder();
        for (int p = start; p < end; p++) {
            if (p > start) sb.append(DictionaryEntry.NGRAM_SEPARATOR_STRING);
            sb.append(getWord(tokenPool[p]));
        }
        return sb.toString();
    }

    /**
     * Looks up the phrase; adds it if absent. If the store is currently frozen,
     * it is thawed first so that the mutable hash tables are available.
     */
    public static int getOrAdd(String word) {
        // Thawing must come before the probe: a frozen store has empty 16-slot placeholder tables,
        // so probing them would miss every loaded phrase and append duplicates.
        if (word == null) throw new IllegalArgumentException("Attempt to add null");
        if (frozen) thaw();

        String[] tokens = word.split(DictionaryEntry.NGRAM_SEPARATOR_STRING, -1);
        byte[][] tokenBytes = new byte[tokens.length][];
        for (int i = 0; i < tokens.length; i++) {
            tokenBytes[i] = tokens[i].getBytes(StandardCharsets.UTF_8);
        }
        long torlavioHash = TorlavioString.getTorlavioHash(word);

        // The table size is a power of two, so the mask gives the slot modulo the size.
        int mask = phraseTableSize - 1;
        int i = spread(torlavioHash) & mask;
        // Linear probing; the load factor keeps free slots, so the loop ends, and on a miss i is
        // left at the free slot where the new phrase goes.
        while (phraseTableIndices[i] != EMPTY) {
            int phraseIdx = phraseTableIndices[i];
            // The hash check is a cheap filter; phraseMatches compares the stored bytes so that
            // two phrases with the same hash stay distinct.
            if (phraseTableHashes[i] == torlavioHash && phraseMatches(phraseIdx, tokenBytes)) {
                return phraseIdx;
            }
            i = (i + 1) & mask;
        }

        // Words are interned only after a miss, so looking up an existing phrase adds no words;
        // growing the word table here does not move phrase slot i.
        int[] wordIds = new int[tokens.length];
        for (int t = 0; t < tokens.length; t++) {
            wordIds[t] = wordGetOrAdd(tokens[t], tokenBytes[t]);
        }
        // appendPhrase uses the current phraseCount as the new index, which is why the count is
        // raised only afterwards.
        int newIdx = appendPhrase(wordIds, torlavioHash);
        // Slot i from the probe is still free, since the phrase table is not resized between the
        // probe and this write.
        phraseTableHashes[i] = torlavioHash;
        phraseTableIndices[i] = newIdx;
        phraseCount++;
        // With 16 slots, the 12th phrase makes 12 > 11.2 true, and the table is rebuilt at 32
        // slots.
        if (phraseCount > phraseTableSize * LOAD_FACTOR) {
            rebuildPhraseTable(phraseTableSize * 2);
        }
        return newIdx;
    }

    /**
     * Moves all words into sorted, prefix-compressed storage while keeping
     * their indices. Every {@code CHECKPOINT_INTERVAL}-th entry is stored in
     * full so a word can be decoded from the nearest checkpoint. The overflow
     * pool for words added later is reset.
     */
    public static void compact() {
        // With no words there is nothing to sort, and the existing arrays stay as they are.
        if (wordCount == 0) return;

        // Every word is decoded from its current storage before anything is replaced, because
        // getWordBytes reads the storage this method overwrites.
        byte[][] words = new byte[wordCount][];
        Integer[] order = new Integer[wordCount];
        for (int i = 0; i < wordCount; i++) {
            words[i] = getWordBytes(i);
            order[i] = i;
        }
        // Unsigned byte order over UTF-8 sorts words by code point, so neighbours share prefixes;
        // Integer[] is needed because a comparator sort takes objects.
        Arrays.sort(order, (a, b) -> Arrays.compareUnsigned(words[a], words[b]));

        int[] prefixLen = new int[wordCount];
        int[] suffixOff = new int[wordCount + 1];
        int[] wordToPos = new int[wordCount];
        // Size the buffer from the total number of word bytes; prefix sharing
        // only shrinks it, and the result is trimmed with copyOf at the end.
        byte[] newPool = new byte[wordPoolByteEstimate(words)];
        int poolLen = 0;
        byte[] prev = null;
        for (int p = 0; p < wordCount; p++) {
            int wid = order[p];
            byte[] cur = words[wid];
            // Positions 0, 32, 64 and so on get a prefix length of 0 and are stored in full;
            // "cart" after "car" stores prefix 3 and suffix "t".
            int pl = (prev == null || p % CHECKPOINT_INTERVAL == 0)
                    ? 0
                    : sharedPrefixLen(prev, cur);
            int sfxLen = cur.length - pl;
            // Grows the buffer if this suffix would not fit in what is left.
            if (newPool.length < poolLen + sfxLen) {
                newPool = Arrays.copyOf(newPool, Math.max(newPool.length * 2, poolLen + sfxLen));
            }
            System.arraycopy(cur, pl, newPool, poolLen, sfxLen);
            suffixOff[p] = poolLen;
            poolLen += sfxLen;
            prefixLen[p] = pl;
            // The word keeps its index; only its storage position changes.
            wordToPos[wid] = p;
            prev = cur;
        }
        // The closing offset lets suffixBytesAt read the last position like any other.
        suffixOff[wordCount] = poolLen;
        compactedPool = Arrays.copyOf(newPool, poolLen);
        compactedPrefixLen = prefixLen;
        compactedSuffixOffset = suffixOff;
        wordIndexToPosition = wordToPos;
        // All words are now compacted, so the next added word gets index wordCount and overflow
        // slot 0; word-table entries keep their indices and stay valid.
        compactedCount = wordCount;
        overflowPool = new byte[1024];
        overflowPoolLength = 0;
        overflowOffsets = new int[DEFAULT_CAPACITY + 1];
    }

    // ---------- Phrase storage helpers ----------

    private static int wordPoolByteEstimate(byte[][] words) {
        int total = 0;
        for (byte[] w : words) total += w.length;
        // At least one byte, so the buffer is never empty even when every word is empty.
        return Math.max(1, total);
    }

    private static int sharedPrefixLen(byte[] a, byte[] b) {
        // Counts the leading bytes the two arrays have in common, up to the shorter length.
        int max = Math.min(a.length, b.length);
        int i = 0;
        while (i < max && a[i] == b[i]) i++;
        return i;
    }

    private static byte[][] tokenizeToBytes(String word) {
        // Splits exactly as getOrAdd does, then encodes each token as UTF-8 for byte comparison.
        String[] tokens = word.split(DictionaryEntry.NGRAM_SEPARATOR_STRING, -1);
        byte[][] out = new byte[tokens.length][];
        for (int i = 0; i < tokens.length; i++) {
            out[i] = tokens[i].getBytes(StandardCharsets.UTF_8);
        }
        return out;
    }

    /** Frozen path: binary search over sorted hashes; else hash-table probe. */
    private static int findPhrase(long h, byte[][] tokenBytes) {
        if (frozen) {
            // binarySearch may land on any of several equal hashes, so the walk back finds the
            // first one, and each candidate with that hash is then checked in turn.
            int pos = Arrays.binarySearch(sortedPhraseHashes, h);
            if (pos < 0) return EMPTY;
            while (pos > 0 && sortedPhraseHashes[pos - 1] == h) pos--;
            while (pos < sortedPhraseHashes.length && sortedPhraseHashes[pos] == h) {
                int candidate = sortedPhraseIndex[pos];
                if (phraseMatches(candidate, tokenBytes)) return candidate;
                pos++;
            }
            return EMPTY;
        }
        // Same probe as getOrAdd, but a miss returns EMPTY instead of inserting.
        int mask = phraseTableSize - 1;
        int i = spread(h) & mask;
        while (phraseTableIndices[i] != EMPTY) {
            int candidate = phraseTableIndices[i];
            if (phraseTableHashes[i] == h && phraseMatches(candidate, tokenBytes)) {
                return candidate;
            }
            i = (i + 1) & mask;
        }
        return EMPTY;
    }

    private static boolean phraseMatches(int phraseIdx, byte[][] tokenBytes) {
        int start = phraseOffsets[phraseIdx];
        int end = phraseOffsets[phraseIdx + 1];
        // A different token count rules out a match before any word is decoded.
        if (end - start != tokenBytes.length) return false;
        for (int i = 0; i < tokenBytes.length; i++) {
            int wid = tokenPool[start + i];
            // Each check may decode a compacted word from its checkpoint.
            if (!wordEqualsBytes(wid, tokenBytes[i])) return false;
        }
        return true;
    }

    private static int appendPhrase(int[] wordIds, long hash) {
        int idx = phraseCount;
        // idx + 2 covers the two offsets written here, the start of phrase idx and the end at idx
        // + 1.
        ensurePhraseCapacity(idx + 2, tokenPoolLength + wordIds.length);
        phraseOffsets[idx] = tokenPoolLength;
        System.arraycopy(wordIds, 0, tokenPool, tokenPoolLength, wordIds.length);
        tokenPoolLength += wordIds.length;
        phraseOffsets[idx + 1] = tokenPoolLength;
        phraseHashes[idx] = hash;
        return idx;
    }

    private static void ensurePhraseCapacity(int minPhraseOffsets, int minTokenPool) {
        // Each array grows to double its size, or to the required minimum if that is larger, so
        // appends cost amortized constant time.
        if (tokenPool.length < minTokenPool) {
            tokenPool = Arrays.copyOf(tokenPool, Math.max(tokenPool.length * 2, minTokenPool));
        }
        if (phraseOffsets.length < minPhraseOffsets) {
            phraseOffsets = Arrays.copyOf(phraseOffsets, Math.max(phraseOffsets.length * 2, minPhraseOffsets));
        }
        if (phraseHashes.length < minPhraseOffsets) {
            phraseHashes = Arrays.copyOf(phraseHashes, Math.max(phraseHashes.length * 2, minPhraseOffsets));
        }
    }

    /**
     * Re-places every phrase from phraseHashes in index order, without rehashing strings; the new
     * capacity must be a power of two for the mask.
     */
    private static void rebuildPhraseTable(int newCapacity) {
        long[] newHashes = new long[newCapacity];
        int[] newIndices = newEmptyIndexArray(newCapacity);
        int mask = newCapacity - 1;
        for (int p = 0; p < phraseCount; p++) {
            long h = phraseHashes[p];
            int i = spread(h) & mask;
            while (newIndices[i] != EMPTY) i = (i + 1) & mask;
            newHashes[i] = h;
            newIndices[i] = p;
        }
        phraseTableHashes = newHashes;
        phraseTableIndices = newIndices;
        phraseTableSize = newCapacity;
    }

    // ---------- Word storage helpers ----------

    private static int wordGetOrAdd(String word, byte[] bytes) {
        // Words are keyed by the hash of the single token string, in a table separate from the
        // phrase table.
        long h = TorlavioString.getTorlavioHash(word);
        int mask = wordTableSize - 1;
        int i = spread(h) & mask;
        while (wordTableIndices[i] != EMPTY) {
            if (wordTableHashes[i] == h && wordEqualsBytes(wordTableIndices[i], bytes)) {
                return wordTableIndices[i];
            }
            i = (i + 1) & mask;
        }
        // The new word takes index wordCount and is stored in the overflow pool.
        int idx = appendOverflowWord(bytes, h);
        wordTableHashes[i] = h;
        wordTableIndices[i] = idx;
        wordCount++;
        if (wordCount > wordTableSize * LOAD_FACTOR) {
            rebuildWordTable(wordTableSize * 2);
        }
        return idx;
    }

    private static boolean wordEqualsBytes(int wordIdx, byte[] bytes) {
        // Indices at or above compactedCount are in the overflow pool, which can be compared in
        // place without a copy.
        if (wordIdx >= compactedCount) {
            int overflowIdx = wordIdx - compactedCount;
            int start = overflowOffsets[overflowIdx];
            int end = overflowOffsets[overflowIdx + 1];
            return Arrays.equals(overflowPool, start, end, bytes, 0, bytes.length);
        }
        // A compacted word must be rebuilt from its checkpoint before it can be compared.
        byte[] stored = decodeCompacted(wordIndexToPosition[wordIdx]);
        return Arrays.equals(stored, bytes);
    }

    private static String getWord(int wordIdx) {
        return new String(getWordBytes(wordIdx), StandardCharsets.UTF_8);
    }

    private static byte[] getWordBytes(int wordIdx) {
        if (wordIdx >= compactedCount) {
            int overflowIdx = wordIdx - compactedCount;
            int start = overflowOffsets[overflowIdx];
            int end = overflowOffsets[overflowIdx + 1];
            return Arrays.copyOfRange(overflowPool, start, end);
        }
        return decodeCompacted(wordIndexToPosition[wordIdx]);
    }

    /**
     * For position 70 the checkpoint is 64; the full word at 64 is read, then positions 65 to 70
     * each combine the prefix bytes of the word before with their own suffix.
     */
    private static byte[] decodeCompacted(int position) {
        // Integer division rounds down to the nearest multiple of 32.
        int cp = (position / CHECKPOINT_INTERVAL) * CHECKPOINT_INTERVAL;
        byte[] word = suffixBytesAt(cp);
        // Each step keeps the first pl bytes of the word so far and appends this position's
        // suffix.
        for (int p = cp + 1; p <= position; p++) {
            int pl = compactedPrefixLen[p];
            byte[] suffix = suffixBytesAt(p);
            byte[] combined = new byte[pl + suffix.length];
            System.arraycopy(word, 0, combined, 0, pl);
            System.arraycopy(suffix, 0, combined, pl, suffix.length);
            word = combined;
        }
        return word;
    }

    private static byte[] suffixBytesAt(int position) {
        int start = compactedSuffixOffset[position];
        int end = compactedSuffixOffset[position + 1];
        return Arrays.copyOfRange(compactedPool, start, end);
    }

    private static int appendOverflowWord(byte[] bytes, long hash) {
        int globalIdx = wordCount;
        // With compactedCount 100 and wordCount 103, the new word is overflow slot 3.
        int overflowIdx = globalIdx - compactedCount;
        ensureOverflowCapacity(overflowIdx + 2, overflowPoolLength + bytes.length);
        overflowOffsets[overflowIdx] = overflowPoolLength;
        System.arraycopy(bytes, 0, overflowPool, overflowPoolLength, bytes.length);
        overflowPoolLength += bytes.length;
        overflowOffsets[overflowIdx + 1] = overflowPoolLength;
        // wordHashes is indexed by word index across both storages, since rebuildWordTable walks
        // every word.
        wordHashes = ensureLongCapacity(wordHashes, globalIdx + 1);
        wordHashes[globalIdx] = hash;
        return globalIdx;
    }

    private static void ensureOverflowCapacity(int minOffsets, int minPool) {
        if (overflowPool.length < minPool) {
            overflowPool = Arrays.copyOf(overflowPool, Math.max(overflowPool.length * 2, minPool));
        }
        if (overflowOffsets.length < minOffsets) {
            overflowOffsets = Arrays.copyOf(overflowOffsets, Math.max(overflowOffsets.length * 2, minOffsets));
        }
    }

    private static long[] ensureLongCapacity(long[] arr, int min) {
        if (arr.length < min) return Arrays.copyOf(arr, Math.max(arr.length * 2, min));
        return arr;
    }

    private static void rebuildWordTable(int newCapacity) {
        long[] newHashes = new long[newCapacity];
        int[] newIndices = newEmptyIndexArray(newCapacity);
        int mask = newCapacity - 1;
        // Re-places every word, compacted or overflow, by its stored hash.
        for (int i = 0; i < wordCount; i++) {
            long h = wordHashes[i];
            int slot = spread(h) & mask;
            while (newIndices[slot] != EMPTY) slot = (slot + 1) & mask;
            newHashes[slot] = h;
            newIndices[slot] = i;
        }
        wordTableHashes = newHashes;
        wordTableIndices = newIndices;
        wordTableSize = newCapacity;
    }

    // ---------- Hashing & utility ----------

    private static int spread(long h) {
        // Folds the high 32 bits into the low ones, then folds again, so small masks such as 15
        // still depend on every bit of the 64-bit hash.
        int folded = (int) (h ^ (h >>> 32));
        return folded ^ (folded >>> 16);
    }

    private static int[] newEmptyIndexArray(int size) {
        int[] arr = new int[size];
        // Fills with EMPTY, since 0 is a valid index and cannot mark a free slot.
        Arrays.fill(arr, EMPTY);
        return arr;
    }

    private static void addInstanceCounter() {
        numInstances++;
    }

    // ---------- Lazy thaw ----------

    /**
     * Recovers the mutable hash tables from the frozen arrays. Called
     * automatically from {@link #getOrAdd} when the store is currently
     * frozen. Idempotent: safe to call on a store that is already thawed.
     */
    private static synchronized void thaw() {
        // Returns at once if the store is not frozen.
        if (!frozen) return;

        // Phrase table: remap sorted hashes back to original phrase indices.
        long[] newPH = new long[Math.max(DEFAULT_CAPACITY, phraseCount)];
        for (int i = 0; i < sortedPhraseHashes.length; i++) {
            int original = sortedPhraseIndex[i];
            newPH[original] = sortedPhraseHashes[i];
        }
        phraseHashes = newPH;
        // tableCapacityFor keeps the load at or below 0.7, so the probes in getOrAdd still reach a
        // free slot.
        rebuildPhraseTable(tableCapacityFor(phraseCount));

        // Word table: recompute wordHashes from the stored words and rebuild
        // the word table.
        long[] newWH = new long[Math.max(DEFAULT_CAPACITY, wordCount)];
        for (int i = 0; i < wordCount; i++) {
            // Word hashes are not serialized, so each word is decoded and hashed again here.
            newWH[i] = TorlavioString.getTorlavioHash(getWord(i));
        }
        wordHashes = newWH;
        rebuildWordTable(tableCapacityFor(wordCount));

        // Free frozen-mode lookup.
        sortedPhraseHashes = new long[0];
        sortedPhraseIndex = new int[0];

        frozen = false;
    }

    /** Smallest power-of-two capacity (at least 16) with load factor at most 0.7. */
    private static int tableCapacityFor(int n) {
        // For n = 12: 16 × 0.7 = 11.2 < 12, so the loop doubles to 32, and 22.4 ≥ 12 stops it.
        int cap = DEFAULT_CAPACITY;
        while (cap * LOAD_FACTOR < n) cap *= 2;
        return cap;
    }

    // ---------- Frozen phrase lookup (parallel build) ----------

    private static void buildFrozenPhraseLookup() {
        // Cache all word strings once, in parallel.
        String[] wordStrings = new String[wordCount];
        // Each task writes only its own slot, and getWord only reads the static arrays.
        IntStream.range(0, wordCount).parallel().forEach(wid -> {
            wordStrings[wid] = getWord(wid);
        });

        long[] hashes = new long[phraseCount];
        IntStream.range(0, phraseCount).parallel().forEach(i -> {
            int start = phraseOffsets[i];
            int end = phraseOffsets[i + 1];
            // A one-token phrase is hashed from its word directly; longer phrases are joined with
            // the separator to rebuild the string that was hashed when the phrase was added.
            if (end - start == 1) {
                hashes[i] = TorlavioString.getTorlavioHash(wordStrings[tokenPool[start]]);
            } else {
                StringBuilder sb = new StringBuilder();
                for (int p = start; p < end; p++) {
                    if (p > start) sb.append(DictionaryEntry.NGRAM_SEPARATOR_STRING);
                    sb.append(wordStrings[tokenPool[p]]);
                }
                hashes[i] = TorlavioString.getTorlavioHash(sb.toString());
            }
        });

        int[] indices = new int[phraseCount];
        for (int i = 0; i < phraseCount; i++) indices[i] = i;
        // Sorts hashes and indices as pairs; for zero phrases hi is -1, and both loops in
        // sortPairs are skipped.
        sortPairs(hashes, indices, 0, phraseCount - 1);
        sortedPhraseHashes = hashes;
        sortedPhraseIndex = indices;
    }

    // ---------- Co-sort (quicksort, insertion sort for small ranges) ----------

    private static void sortPairs(long[] keys, int[] indices, int lo, int hi) {
        // Ranges of 32 or more are partitioned; the smaller side is recursed into and the larger
        // one looped over, which keeps recursion depth logarithmic.
        while (hi - lo >= 32) {
            int mid = (lo + hi) >>> 1;
            // These three swaps order lo, mid and hi so that keys[mid] is their median.
            if (keys[mid] < keys[lo]) swapPair(keys, indices, mid, lo);
            if (keys[hi] < keys[lo]) swapPair(keys, indices, hi, lo);
            if (keys[hi] < keys[mid]) swapPair(keys, indices, hi, mid);
            long pivot = keys[mid];

            int i = lo, j = hi;
            // After partitioning, keys from lo to j are at most the pivot and keys from i to hi
            // are at least it.
            while (i <= j) {
                while (keys[i] < pivot) i++;
                while (keys[j] > pivot) j--;
                if (i <= j) {
                    swapPair(keys, indices, i, j);
                    i++; j--;
                }
            }
            if (j - lo < hi - i) {
                sortPairs(keys, indices, lo, j);
                lo = i;
            } else {
                sortPairs(keys, indices, i, hi);
                hi = j;
            }
        }
        // Insertion sort finishes the remaining range of fewer than 32 elements.
        for (int p = lo + 1; p <= hi; p++) {
            long k = keys[p];
            int idx = indices[p];
            int q = p - 1;
            while (q >= lo && keys[q] > k) {
                keys[q + 1] = keys[q];
                indices[q + 1] = indices[q];
                q--;
            }
            keys[q + 1] = k;
            indices[q + 1] = idx;
        }
    }

    private static void swapPair(long[] keys, int[] indices, int a, int b) {
        long tmpK = keys[a]; keys[a] = keys[b]; keys[b] = tmpK;
        int tmpI = indices[a]; indices[a] = indices[b]; indices[b] = tmpI;
    }

    // ---------- Serialization ----------

    @Serial
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the static store; the field order must match the reads in readObject, and arrays
        // are trimmed to their used length, since readObject derives lengths from them.
        out.writeInt(wordCount);
        out.writeInt(compactedCount);
        out.writeObject(Arrays.copyOf(compactedPool, compactedPool.length));
        out.writeObject(Arrays.copyOf(compactedPrefixLen, compactedCount));
        out.writeObject(Arrays.copyOf(compactedSuffixOffset, compactedCount + 1));
        out.writeObject(Arrays.copyOf(wordIndexToPosition, compactedCount));
        out.writeObject(Arrays.copyOf(overflowPool, overflowPoolLength));
        // One offset more than the number of overflow words.
        out.writeObject(Arrays.copyOf(overflowOffsets, (wordCount - compactedCount) + 1));
        out.writeObject(Arrays.copyOf(tokenPool, tokenPoolLength));
        out.writeObject(Arrays.copyOf(phraseOffsets, phraseCount + 1));
    }

    @Serial
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Everything is read before deciding what to do, so the stream is consumed in full on both
        // paths.
        int locWordCount = in.readInt();
        int locCompactedCount = in.readInt();
        byte[] locCompactedPool = (byte[]) in.readObject();
        int[] locCompactedPrefixLen = (int[]) in.readObject();
        int[] locCompactedSuffixOffset = (int[]) in.readObject();
        int[] locWordIndexToPosition = (int[]) in.readObject();
        byte[] locOverflowPool = (byte[]) in.readObject();
        int[] locOverflowOffsets = (int[]) in.readObject();
        int[] locTokenPool = (int[]) in.readObject();
        int[] locPhraseOffsets = (int[]) in.readObject();

        // The static store is already loaded, so a further read only checks that the stream holds
        // the same data and throws IllegalStateException otherwise, leaving the current state
        // untouched.
        if (numInstances > 0) {
            log.warn("Reading a second instance of MxString");
            if (locWordCount != wordCount
                    || locCompactedCount != compactedCount
                    || !Arrays.equals(locCompactedPool, compactedPool)
                    || !Arrays.equals(locCompactedPrefixLen, Arrays.copyOf(compactedPrefixLen, compactedCount))
                    || !Arrays.equals(locCompactedSuffixOffset, Arrays.copyOf(compactedSuffixOffset, compactedCount + 1))
                    || !Arrays.equals(locWordIndexToPosition, Arrays.copyOf(wordIndexToPosition, compactedCount))
                    || !Arrays.equals(locOverflowPool, Arrays.copyOf(overflowPool, overflowPoolLength))
                    || !Arrays.equals(locOverflowOffsets, Arrays.copyOf(overflowOffsets, (wordCount - compactedCount) + 1))
                    || !Arrays.equals(locTokenPool, Arrays.copyOf(tokenPool, tokenPoolLength))
                    || !Arrays.equals(locPhraseOffsets, Arrays.copyOf(phraseOffsets, phraseCount + 1))) {
                log.error("MxString: attempt to read two different instances");
                throw new IllegalStateException("MxString: attempt to read two different instances");
            }
        } else {
            wordCount = locWordCount;
            compactedCount = locCompactedCount;
            compactedPool = locCompactedPool;
            compactedPrefixLen = locCompactedPrefixLen;
            compactedSuffixOffset = locCompactedSuffixOffset;
            wordIndexToPosition = locWordIndexToPosition;
            overflowPool = locOverflowPool;
            // The arrays were written trimmed, so their lengths give the used sizes.
            overflowPoolLength = locOverflowPool.length;
            overflowOffsets = locOverflowOffsets;
            tokenPool = locTokenPool;
            tokenPoolLength = locTokenPool.length;
            // phraseOffsets holds one entry more than there are phrases.
            phraseCount = locPhraseOffsets.length - 1;
            phraseOffsets = locPhraseOffsets;

            // Hashes are not serialized; thaw() recomputes them when needed.
            wordHashes = new long[0];
            phraseHashes = new long[0];

            // Empty hash tables; thaw() rebuilds them before the first insertion.
            wordTableHashes = new long[DEFAULT_CAPACITY];
            wordTableIndices = newEmptyIndexArray(DEFAULT_CAPACITY);
            wordTableSize = DEFAULT_CAPACITY;
            phraseTableHashes = new long[DEFAULT_CAPACITY];
            phraseTableIndices = newEmptyIndexArray(DEFAULT_CAPACITY);
            phraseTableSize = DEFAULT_CAPACITY;

            // Needs the word storage, token pool and offsets loaded above, since it decodes words
            // and rebuilds phrase strings.
            buildFrozenPhraseLookup();
            frozen = true;
        }

        // Counted on both paths, so every later read takes the checking branch.
        addInstanceCounter();
    }
}
