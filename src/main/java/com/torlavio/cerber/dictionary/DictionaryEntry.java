/*
 * Describes one dictionary word: a long hash of its validated phrase, the score types it belongs
 * to with one float score each, tag and special-flag bitmasks, and optional per-type alias
 * entries. Scores sit in a packed array with one slot per set type bit, ordered by bit position,
 * which setScore and getScore reach through packedIndex. getScore and checkType fall back one
 * level to the alias for the requested type.
 */
package com.torlavio.cerber.dictionary;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Entry to the dictionary. Describes the belonging of a word (name, city, street, etc). Also keeps weighted scores of
 * the word.
 */
@Slf4j
public class DictionaryEntry implements java.io.Serializable {
    private static final long serialVersionUID = 8L;
    public static final Character NGRAM_SEPARATOR = '~';
    public static final String NGRAM_SEPARATOR_STRING = String.valueOf(NGRAM_SEPARATOR);
    /**
     * Accepts only letters and digits, with the n-gram separator allowed inside but not as the
     * first or last character; an empty string also matches, which is why validate rejects it
     * first.
     */
    private static final Pattern VALID_PATTERN = Pattern.compile("^(?![" + NGRAM_SEPARATOR_STRING + "])[\\p{L}\\p{N}" + NGRAM_SEPARATOR_STRING + "]*(?<![" + NGRAM_SEPARATOR_STRING + "])$");
    private int typeFlag;
    private int tags;
    @Getter
    private boolean isStartOfNgram;
    @Getter
    @Setter
    private boolean isCityWithStreets;
    // Don't change order - score order depends on type flag order (nth bit in bitmap = nth lowest 1 bit in typeflag)
    private float[] scores = new float[0];
    @Getter
    private final long phrase;
    private EnumMap<ScoreType, DictionaryEntry> aliases = null;
    private int specialFlags = 0;
    final static int ABBREVIATION = 1;

    private int packedIndex(ScoreType type) {
        // Counts the type bits set below this type's bit. Example: with FIRST_NAME (1), CITY (8)
        // and WORD (64) set, WORD's index is bitCount(73 & 63) = 2, so its score is scores[2].
        return Integer.bitCount(typeFlag & (type.getFlag() - 1));
    }

    DictionaryEntry(final String phrase, final ScoreType type, final float score) {
        this(phrase);
        setScore(type, score);
        // A zero score for a real type is rejected unless the entry carries the NONE flag, which
        // setScore sets when NONE is the given type.
        if (!isType(ScoreType.NONE) && getScore(type, true) == 0) {
            throw new IllegalStateException("Something seriously wrong with constructor for phrase " + phrase);
        }
    }

    private DictionaryEntry(final String phrase) {
        if (validate(phrase)) {
            this.phrase = TorlavioString.getTorlavioHash(phrase);
            initialize();
        } else {
            throw new IllegalArgumentException("Invalid word: " + phrase);
        }
    }

    void setIsStartOfNgram(boolean isStart) {
        this.isStartOfNgram = isStart;
    }

    public Map<ScoreType, DictionaryEntry> getAliases() {
        if (aliases == null) {
            return Map.of();
        }
        // Returns a copy, so callers cannot change this entry's aliases; with none, an immutable
        // empty map.
        return new EnumMap<>(aliases);
    }

    void addAlias(ScoreType type, DictionaryEntry alias) {
        Objects.requireNonNull(type, "Type is null");
        Objects.requireNonNull(alias, "Alias is null");
        if (aliases == null) {
            aliases = new EnumMap<>(ScoreType.class);
        }
        aliases.put(type, alias);
    }

    private void initialize() {
        this.isStartOfNgram = false;
        this.isCityWithStreets = false;
    }

    public boolean checkType(ScoreType type) {
        return checkType(type, false);
    }

    private boolean checkType(ScoreType type, boolean mineOnly) {
        boolean flag = isType(type);
        if (!flag && !mineOnly && aliases != null && aliases.containsKey(type)) {
            // The alias is checked with mineOnly set, so only its own flag counts and alias chains
            // are never followed beyond one step.
            flag = aliases.get(type).checkType(type, true);
        }
        return flag;
    }

    private boolean isType(ScoreType type) {
        return (typeFlag & type.getFlag()) != 0;
    }

    public void setTypeFlag(ScoreType type) {
        typeFlag |= type.getFlag();
    }

    /**
     * Get score for a phrase. If score for this phrase does not exist, returns 0. Method will get an alias with highest score
     * for a given word type. If no exact word type has been found, return 0.
     *
     * @param type word type
     * @return score
     */
    public float getScore(ScoreType type) {
        return getScore(type, false);
    }

    public float getScore(ScoreType type, boolean mineOnly) {
        var score = isType(type) ? scores[packedIndex(type)] : 0f;
        if (!mineOnly && aliases != null) {
            var aliasEntry = aliases.get(type);
            if (aliasEntry != null) {
                // The larger of the entry's own score and the alias's own score wins; 0 means
                // neither has the type.
                score = Math.max(score, aliasEntry.getScore(type, true));
            }
        }
        return score;
    }

    public void setScore(ScoreType type, float score) {
        var idx = packedIndex(type);
        if (isType(type)) {
            // Replacing
            scores[idx] = score;
        } else {
            // Adding
            float[] newScores = new float[scores.length + 1];
            // Inserts at idx so the array stays in bit order. Example: adding STREET (4) to an
            // entry with FIRST_NAME and CITY gives idx 1, turning [fn, city] into [fn, street,
            // city].
            java.lang.System.arraycopy(scores, 0, newScores, 0, idx);
            newScores[idx] = score;
            java.lang.System.arraycopy(scores, idx, newScores, idx + 1, scores.length - idx);
            scores = newScores;
            // The flag is set only after idx was computed from the old flags, keeping one slot per
            // set bit.
            setTypeFlag(type);
        }
    }

    public static boolean validate(final String phrase) {
        if (phrase == null || phrase.isEmpty()) {
            return false;
        }
        // Strip combining diacritical marks
        final String cleaned = phrase.replace("\u0307", "").replace("\u0308", "").replace("\u030B", "");
        return VALID_PATTERN.matcher(cleaned).matches();
    }


    public void setSpecialFlag(int flag) {
        specialFlags |= flag;
    }

    public boolean getSpecialFlag(int flag) {
        return (specialFlags & flag) == flag;
    }

    public void addTag(EntryTag tag) {
        tags |= tag.getFlag();
    }

    public boolean hasTag(int aliasTag) {
        return (tags & aliasTag) == aliasTag;
    }

    public Set<EntryTag> getTags() {
        EnumSet<EntryTag> tagSet = EnumSet.noneOf(EntryTag.class);
        for (EntryTag tag : EntryTag.values()) {
            if ((tags & tag.getFlag()) != 0) {
                tagSet.add(tag);
            }
        }
        return tagSet;
    }

    public enum ScoreType {
        FIRST_NAME(1 << 0),
        LAST_NAME(1 << 1),
        STREET(1 << 2),
        CITY(1 << 3),
        POSTAL_CODE(1 << 4),
        REGION(1 << 5),
        WORD(1 << 6),
        FAMOUS_LAST_NAME(1 << 7),
        COUNTY(1 << 8),
        NONE(1 << 10),
        JURISDICTION(1 << 12),
        SECRET(1 << 13),
        ORGANIZATION(1 << 14),
        NATIONALITY(1 << 15);
        @Getter
        private final int flag;

        ScoreType(int type) {
            this.flag = type;
        }
    }
}
