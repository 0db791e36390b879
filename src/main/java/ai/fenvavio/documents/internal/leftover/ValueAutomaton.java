package ai.fenvavio.documents.internal.leftover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Aho-Corasick automaton over plain values with a packed long-keyed transition map.
final class ValueAutomaton {

    // Sentinels.
    private static final int ROOT_STATE = 0;
    /**
     * Returned by the transition map for an absent edge and used to end the output-link chain.
     */
    private static final int NO_STATE = -1;

    // Compact storage shared by the builder and the scanner.
    private final LongIntMap transitions;
    /**
     * Failure link per state: the longest proper suffix of the state's string that is also a trie
     * state; the root keeps 0.
     */
    private final int[] failure;
    /**
     * Nearest state along the failure chain that has outputs, or NO_STATE; lets the scan skip
     * output-less suffix states.
     */
    private final int[] outputLink;
    /**
     * Pattern indices ending exactly at each state; several patterns with the same value share one
     * state and all appear here.
     */
    private final int[][] outputs;
    private final String[] patterns;
    private final int[] patternLengths;

    // Prevent external instantiation; construct via a builder.
    private ValueAutomaton(Builder builder) {
        // Every state gets one depths entry, so its size is the state count.
        int stateCount = builder.depths.size();
        this.transitions = builder.transitions;
        this.patterns = builder.patternNames.toArray(new String[0]);
        this.patternLengths = builder.patternLengths.stream().mapToInt(Integer::intValue).toArray();
        this.outputs = new int[stateCount][];
        for (int state = 0; state < stateCount; state++) {
            List<Integer> ids = builder.outputIds.get(state);
            // States with no terminal pattern share the one empty array instead of allocating
            // their own.
            this.outputs[state] = ids == null ? NO_OUTPUTS : ids.stream().mapToInt(Integer::intValue).toArray();
        }
        this.failure = new int[stateCount];
        this.outputLink = new int[stateCount];
        // Must run after outputs is filled, because output links test outputs of the failure
        // states.
        buildLinks(builder);
    }

    private static final int[] NO_OUTPUTS = new int[0];

    // Create an empty builder for this scanner.
    static Builder builder() {
        return new Builder();
    }

    // Report every match ending at each position as (start, endExclusive, patternName), polling cancellation per character.
    void scan(CharSequence text, CancelPoll cancel, MatchListener listener) {
        int state = ROOT_STATE;
        for (int position = 0; position < text.length(); position++) {
            // Polled once per character, so even long texts with no matches can be cancelled.
            cancel.tick();
            state = nextState(state, text.charAt(position));
            // Start at this state if it has outputs, else at its output link, then follow the output links.
            int hit = outputs[state].length > 0 ? state : outputLink[state];
            while (hit != NO_STATE) {
                for (int patternIndex : outputs[hit]) {
                    // Example: a pattern of length 3 ending at position 5 gives start 3 and
                    // endExclusive 6.
                    int start = position + 1 - patternLengths[patternIndex];
                    listener.at(start, position + 1, patterns[patternIndex]);
                }
                hit = outputLink[hit];
            }
        }
    }

    // Callback receiving one hit as half-open [start, endExclusive) bounds plus the pattern name.
    interface MatchListener {
        void at(int start, int endExclusive, String patternName);
    }

    /**
     * Follows failure links until some state has an edge for the character; the root without that
     * edge absorbs it, so this never returns NO_STATE.
     */
    private int nextState(int state, char codePoint) {
        int current = state;
        while (true) {
            int next = transitions.get(current, codePoint);
            if (next != NO_STATE) {
                return next;
            }
            if (current == ROOT_STATE) {
                return ROOT_STATE;
            }
            current = failure[current];
        }
    }

    // Build failure and output links, handling the states in order of depth.
    private void buildLinks(Builder builder) {
        // Must be filled before the loop, since a state can read the output link of a shallower
        // failure state.
        Arrays.fill(outputLink, NO_STATE);
        Integer[] statesByDepth = new Integer[failure.length];
        Arrays.setAll(statesByDepth, index -> index);
        // Sorting by depth guarantees that a parent's failure link, and every shallower link, is
        // set before a child is handled.
        Arrays.sort(statesByDepth, (left, right) -> Integer.compare(builder.depths.get(left), builder.depths.get(right)));
        for (int state : statesByDepth) {
            if (state == ROOT_STATE) {
                continue;
            }
            // Depth-1 states fail to the root; deeper ones extend the parent's failure with the
            // state's own character.
            failure[state] = builder.depths.get(state) == 1 ? ROOT_STATE
                    : nextState(failure[builder.parents.get(state)], builder.chars.get(state));
            outputLink[state] = outputs[failure[state]].length > 0 ? failure[state] : outputLink[failure[state]];
        }
    }

    @Override
    public String toString() {
        return "ValueAutomaton[" + patterns.length + " patterns]";
    }

    // Two-pass builder: add every pattern, then build the immutable searcher.
    static final class Builder {
        // Goto transition map over (state, codePoint) to next state.
        private final LongIntMap transitions = new LongIntMap();
        // Per-state trie facts indexed by state id (0 is the root).
        private final List<Integer> depths = new ArrayList<>(List.of(0));
        /**
         * The root has no parent or incoming character; these placeholders keep the per-state
         * lists aligned by state id.
         */
        private final List<Integer> parents = new ArrayList<>(List.of(NO_STATE));
        private final List<Character> chars = new ArrayList<>(List.of('\0'));
        // Pattern-terminal output ids and the patterns themselves.
        private final List<List<Integer>> outputIds = new ArrayList<>();
        private final List<String> patternNames = new ArrayList<>();
        private final List<Integer> patternLengths = new ArrayList<>();

        private Builder() {
            // Slot for the root, so outputIds stays indexed by state id like depths, parents and
            // chars.
            outputIds.add(null);
        }

        // Add a pattern value plus the name reported for its matches; empty patterns are ignored.
        Builder addPattern(String value, String replacement) {
            // An empty pattern would end at the root and match at every position with zero length.
            if (value.isEmpty()) {
                return this;
            }
            int state = ROOT_STATE;
            for (int position = 0; position < value.length(); position++) {
                state = nextState(state, value.charAt(position));
            }
            if (outputIds.get(state) == null) {
                outputIds.set(state, new ArrayList<>());
            }
            // The pattern index is the next free position in patternNames, so the three pattern
            // lists stay aligned.
            outputIds.get(state).add(patternNames.size());
            patternNames.add(replacement);
            patternLengths.add(value.length());
            return this;
        }

        private int nextState(int state, char codePoint) {
            int next = transitions.get(state, codePoint);
            if (next == NO_STATE) {
                // New state ids are handed out in creation order; the next id is the current state
                // count.
                next = depths.size();
                transitions.put(state, codePoint, next);
                depths.add(depths.get(state) + 1);
                parents.add(state);
                chars.add(codePoint);
                // Keeps outputIds the same length as depths for every new state.
                outputIds.add(null);
            }
            return next;
        }

        // Build the immutable automaton once every pattern is added.
        ValueAutomaton build() {
            return new ValueAutomaton(this);
        }
    }

    // Open-addressing long-to-int map keyed (state << 16 | codePoint) using Knuth's hash and a power-of-two table grown at
    // load factor 1/2.
    private static final class LongIntMap {
        private static final int INITIAL_CAPACITY = 64;
        /**
         * -1 can never be a packed key because states and chars are non-negative.
         */
        private static final long EMPTY_KEY = -1L;
        // Pack the parent state above the code point so distinct (state, codePoint) pairs never collide as longs.
        private static final int SHIFT = 16;
        // 64-bit golden-ratio multiplier of Knuth's multiplicative hash.
        private static final long HASH_MULTIPLIER = 0x9E3779B97F4A7C15L;
        // The upper 32 bits of the hashed key select the slot.
        private static final int HASH_SHIFT = 32;

        private long[] keys;
        private int[] values;
        private int size;

        LongIntMap() {
            keys = newKeys(INITIAL_CAPACITY);
            values = new int[INITIAL_CAPACITY];
        }

        private static long[] newKeys(int capacity) {
            long[] slots = new long[capacity];
            Arrays.fill(slots, EMPTY_KEY);
            return slots;
        }

        private static long packKey(int state, char codePoint) {
            return (((long) state) << SHIFT) | codePoint;
        }

        // Knuth's multiplicative hash with linear probing to the first empty-or-matching slot.
        private int probe(long key, long[] table) {
            int mask = table.length - 1;
            // Multiplying spreads the packed bits; the mask works because capacity stays a power
            // of two.
            int slot = (int) ((key * HASH_MULTIPLIER) >>> HASH_SHIFT) & mask;
            // Terminates only because the table is kept at most half full, so an empty slot always
            // exists.
            while (table[slot] != EMPTY_KEY && table[slot] != key) {
                slot = (slot + 1) & mask;
            }
            return slot;
        }

        int get(int state, char codePoint) {
            long key = packKey(state, codePoint);
            int slot = probe(key, keys);
            return keys[slot] == key ? values[slot] : NO_STATE;
        }

        void put(int state, char codePoint, int value) {
            // Grows before inserting once size would exceed half the table; 32 entries fit the
            // initial 64 slots.
            if ((size + 1) * 2 > keys.length) {
                grow();
            }
            long key = packKey(state, codePoint);
            int slot = probe(key, keys);
            // Overwriting an existing key still increments size; the builder only puts absent
            // keys.
            keys[slot] = key;
            values[slot] = value;
            size++;
        }

        private void grow() {
            long[] oldKeys = keys;
            int[] oldValues = values;
            keys = newKeys(oldKeys.length * 2);
            values = new int[oldKeys.length * 2];
            // Keys are rehashed into the doubled table because the slot depends on the mask.
            for (int slot = 0; slot < oldKeys.length; slot++) {
                if (oldKeys[slot] != EMPTY_KEY) {
                    int target = probe(oldKeys[slot], keys);
                    keys[target] = oldKeys[slot];
                    values[target] = oldValues[slot];
                }
            }
        }
    }
}
