/*
 * Holds the dictionary-derived scoring for one lower-case word: a score and a presence flag per
 * WordCategory, kept in arrays indexed by ordinal, plus an optional per-WordType score array. The
 * dictionary constructor and merge fill both arrays from a DictionaryEntry after reset clears
 * them, and derive typed, lastNameScore and noCategory from the same entry. Callers then adjust
 * scores and flags through the setters and read them back through the accessor and map methods.
 * getBestCategory picks the highest-scoring category, prev and next link instances into a chain,
 * and RankComparator orders them by index.
 */
package ai.torlavio.solutions.file.scanner.seperate;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.context.WordType;

import ai.torlavio.solutions.file.scanner.NameFlags;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ScoredWord {
    /**
     * Presence per WordCategory, indexed by ordinal and sized to the number of categories;
     * getScoreMap reports only categories whose flag is set.
     */
    private boolean[] present;
    /**
     * Score per WordCategory by ordinal; stays 0.0 for categories the dictionary constructor does
     * not fill.
     */
    private double[] scores;
    /**
     * Stays null until the first setTypeScore call, so hasTypeScores tells whether any WordType
     * score was ever written; Lombok generates no accessors for it.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private double[] typeScores;
    private ScoredWord prev;
    private ScoredWord next;
    private String word;
    private boolean flagged;
    private int index;
    private boolean active;
    private String label;
    private boolean lastNameFlag;
    /**
     * Filled from the entry's LAST_NAME score requested with the extra true argument, and kept
     * apart from the LAST_NAME slot in scores.
     */
    private double lastNameScore = 0.0;
    private boolean marked;
    private WordCategory category;
    /**
     * True when no presence flag at all is set, including the _ORIGINAL slots. Only the dictionary
     * constructor and merge recompute it; setCategoryPresent does not.
     */
    private boolean noCategory;
    /**
     * Read-only to callers: true when the source entry reports any score type other than NONE, and
     * false for the word-only constructor.
     */
    @Setter(AccessLevel.NONE)
    private boolean typed;

    /**
     * Fills scores and presence from the entry category by category. FIRST_NAME presence comes
     * from NameFlags.isFirstName, while FIRST_NAME_ORIGINAL presence comes from the raw FIRST_NAME
     * type check, so the two may differ. The _ORIGINAL scores snapshot the first- and last-name
     * scores, so later setScore calls on FIRST_NAME or LAST_NAME leave them intact. A null entry
     * throws NullPointerException inside hasAnyType.
     */
    public ScoredWord(DictionaryEntry dictionaryEntry, String word) {
        validateWord(word);
        this.present = new boolean[WordCategory.values().length];
        this.scores = new double[WordCategory.values().length];
        this.reset();
        this.word = word;
        this.typed = hasAnyType(dictionaryEntry);
        this.scores[WordCategory.WORD.ordinal()] = dictionaryEntry.getScore(DictionaryEntry.ScoreType.WORD);
        this.scores[WordCategory.FIRST_NAME.ordinal()] = dictionaryEntry.getScore(DictionaryEntry.ScoreType.FIRST_NAME);
        this.scores[WordCategory.LAST_NAME.ordinal()] = dictionaryEntry.getScore(DictionaryEntry.ScoreType.LAST_NAME);
        this.scores[WordCategory.STREET.ordinal()] = dictionaryEntry.getScore(DictionaryEntry.ScoreType.STREET);
        this.scores[WordCategory.CITY.ordinal()] = dictionaryEntry.getScore(DictionaryEntry.ScoreType.CITY);
        this.scores[WordCategory.POSTAL_CODE.ordinal()] = dictionaryEntry.getScore(DictionaryEntry.ScoreType.POSTAL_CODE);
        this.scores[WordCategory.REGION.ordinal()] = dictionaryEntry.getScore(DictionaryEntry.ScoreType.REGION);
        this.scores[WordCategory.COUNTY.ordinal()] = dictionaryEntry.getScore(DictionaryEntry.ScoreType.COUNTY);
        this.scores[WordCategory.ORGANIZATION.ordinal()] = dictionaryEntry.getScore(DictionaryEntry.ScoreType.ORGANIZATION);
        this.present[WordCategory.WORD.ordinal()] = dictionaryEntry.checkType(DictionaryEntry.ScoreType.WORD);
        this.present[WordCategory.FIRST_NAME.ordinal()] = NameFlags.isFirstName(dictionaryEntry);
        this.present[WordCategory.LAST_NAME.ordinal()] = dictionaryEntry.checkType(DictionaryEntry.ScoreType.LAST_NAME);
        this.present[WordCategory.STREET.ordinal()] = dictionaryEntry.checkType(DictionaryEntry.ScoreType.STREET);
        this.present[WordCategory.CITY.ordinal()] = dictionaryEntry.checkType(DictionaryEntry.ScoreType.CITY);
        this.present[WordCategory.POSTAL_CODE.ordinal()] = dictionaryEntry.checkType(DictionaryEntry.ScoreType.POSTAL_CODE);
        this.present[WordCategory.REGION.ordinal()] = dictionaryEntry.checkType(DictionaryEntry.ScoreType.REGION);
        this.present[WordCategory.COUNTY.ordinal()] = dictionaryEntry.checkType(DictionaryEntry.ScoreType.COUNTY);
        this.present[WordCategory.ORGANIZATION.ordinal()] = dictionaryEntry.checkType(DictionaryEntry.ScoreType.ORGANIZATION);
        this.scores[WordCategory.FIRST_NAME_ORIGINAL.ordinal()] = this.scores[WordCategory.FIRST_NAME.ordinal()];
        this.scores[WordCategory.LAST_NAME_ORIGINAL.ordinal()] = this.scores[WordCategory.LAST_NAME.ordinal()];
        this.present[WordCategory.FIRST_NAME_ORIGINAL.ordinal()] = dictionaryEntry.checkType(DictionaryEntry.ScoreType.FIRST_NAME);
        this.present[WordCategory.LAST_NAME_ORIGINAL.ordinal()] = this.present[WordCategory.LAST_NAME.ordinal()];
        this.lastNameFlag = false;
        this.lastNameScore = dictionaryEntry.getScore(DictionaryEntry.ScoreType.LAST_NAME, true);
        this.noCategory = true;
        // Any set flag, including the copied _ORIGINAL ones, clears noCategory; e.g. an entry with
        // only a CITY type leaves noCategory false.
        for (boolean has : this.present) {
            if (has) {
                this.noCategory = false;
                break;
            }
        }
    }

    /**
     * Uses the decimal text of index as the word, e.g. 42 becomes "42", which passes validation
     * because digits have no case; the index field itself is not set here and stays 0.
     */
    public ScoredWord(DictionaryEntry dictionaryEntry, int index) {
        this(dictionaryEntry, String.valueOf(index));
    }

    /**
     * Word-only instance: every category is absent with score 0.0, typed is false, noCategory is
     * true and there are no type scores.
     */
    public ScoredWord(String word) {
        validateWord(word);
        this.present = new boolean[WordCategory.values().length];
        this.scores = new double[WordCategory.values().length];
        this.reset();
        this.word = word;
    }

    /**
     * Rejects null with NullPointerException, blank text with IllegalStateException, and any text
     * that changes under root-locale lower-casing with IllegalArgumentException; e.g. "anna"
     * passes but "Anna" fails.
     */
    private void validateWord(String word) {
        Objects.requireNonNull(word, "Word is null");
        if (word.isBlank()) {
            throw new IllegalStateException("Word is blank");
        }
        if (!word.equals(word.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Word should be normalized: " + word);
        }
    }

    public void setScore(WordCategory wordCategory, double score) {
        this.scores[wordCategory.ordinal()] = score;
    }

    public double getScore(WordCategory wordCategory) {
        return this.scores[wordCategory.ordinal()];
    }

    public boolean hasCategory(WordCategory wordCategory) {
        return this.present[wordCategory.ordinal()];
    }

    public void setCategoryPresent(WordCategory wordCategory, boolean present) {
        this.present[wordCategory.ordinal()] = present;
    }

    public boolean hasTypeScores() {
        return this.typeScores != null;
    }

    /**
     * Returns 0.0 for every type until setTypeScore has been called once.
     */
    public double getTypeScore(WordType wordType) {
        return this.typeScores == null ? 0.0 : this.typeScores[wordType.ordinal()];
    }

    /**
     * Allocates a zeroed array sized to WordType on the first write, so the other types read 0.0
     * afterwards.
     */
    public void setTypeScore(WordType wordType, double score) {
        if (this.typeScores == null) {
            this.typeScores = new double[WordType.values().length];
        }
        this.typeScores[wordType.ordinal()] = score;
    }

    /**
     * Clears presence, scores, typed and type scores. It leaves word, index, links, label and the
     * other flag fields untouched, and the two arrays must already be allocated.
     */
    private void reset() {
        this.noCategory = true;
        this.typed = false;
        this.typeScores = null;
        for (WordCategory category : WordCategory.values()) {
            this.present[category.ordinal()] = false;
            this.scores[category.ordinal()] = 0.0;
        }
    }

    /**
     * True on the first score type other than NONE that the entry reports; false when it reports
     * none.
     */
    private static boolean hasAnyType(DictionaryEntry dictionaryEntry) {
        for (DictionaryEntry.ScoreType type : DictionaryEntry.ScoreType.values()) {
            if (type == DictionaryEntry.ScoreType.NONE) continue;
            if (dictionaryEntry.checkType(type)) return true;
        }
        return false;
    }

    /**
     * Only categories with their presence flag set appear, in enum order, so a score set through
     * setScore on an absent category is left out.
     */
    public Map<WordCategory, Double> getScoreMap() {
        EnumMap<WordCategory, Double> values = new EnumMap<>(WordCategory.class);
        for (WordCategory category : WordCategory.values()) {
            if (!this.hasCategory(category)) continue;
            values.put(category, this.getScore(category));
        }
        return values;
    }

    /**
     * Reports every category as true or false, unlike getScoreMap.
     */
    public Map<WordCategory, Boolean> getCategoryMap() {
        EnumMap<WordCategory, Boolean> values = new EnumMap<>(WordCategory.class);
        for (WordCategory category : WordCategory.values()) {
            values.put(category, this.hasCategory(category));
        }
        return values;
    }

    /**
     * Rebuilds the instance from a new entry. Because reset runs first, each Math.max compares the
     * entry score with 0.0: 0.4 stays 0.4, and a negative score becomes 0.0. Each presence OR
     * likewise reduces to the entry's own flag. The _ORIGINAL scores are recopied from the new
     * first- and last-name scores, while their presence flags keep the false left by reset.
     * lastNameFlag is cleared and noCategory is recomputed as in the constructor.
     */
    public void merge(DictionaryEntry dictionaryEntry, String word) {
        Objects.requireNonNull(dictionaryEntry, "Dictionary entry is null");

        this.reset();

        this.word = word;
        this.typed = hasAnyType(dictionaryEntry);

        this.setScore(WordCategory.WORD, Math.max(this.getScore(WordCategory.WORD), dictionaryEntry.getScore(DictionaryEntry.ScoreType.WORD)));
        this.setScore(WordCategory.FIRST_NAME, Math.max(this.getScore(WordCategory.FIRST_NAME), dictionaryEntry.getScore(DictionaryEntry.ScoreType.FIRST_NAME)));
        this.setScore(WordCategory.LAST_NAME, Math.max(this.getScore(WordCategory.LAST_NAME), dictionaryEntry.getScore(DictionaryEntry.ScoreType.LAST_NAME)));
        this.setScore(WordCategory.STREET, Math.max(this.getScore(WordCategory.STREET), dictionaryEntry.getScore(DictionaryEntry.ScoreType.STREET)));
        this.setScore(WordCategory.CITY, Math.max(this.getScore(WordCategory.CITY), dictionaryEntry.getScore(DictionaryEntry.ScoreType.CITY)));
        this.setScore(WordCategory.POSTAL_CODE, Math.max(this.getScore(WordCategory.POSTAL_CODE), dictionaryEntry.getScore(DictionaryEntry.ScoreType.POSTAL_CODE)));
        this.setScore(WordCategory.REGION, Math.max(this.getScore(WordCategory.REGION), dictionaryEntry.getScore(DictionaryEntry.ScoreType.REGION)));
        this.setScore(WordCategory.COUNTY, Math.max(this.getScore(WordCategory.COUNTY), dictionaryEntry.getScore(DictionaryEntry.ScoreType.COUNTY)));
        this.setScore(WordCategory.POSTAL_CODE, Math.max(this.getScore(WordCategory.POSTAL_CODE), dictionaryEntry.getScore(DictionaryEntry.ScoreType.POSTAL_CODE)));
        this.setScore(WordCategory.ORGANIZATION, Math.max(this.getScore(WordCategory.ORGANIZATION), dictionaryEntry.getScore(DictionaryEntry.ScoreType.ORGANIZATION)));

        this.setScore(WordCategory.FIRST_NAME_ORIGINAL, this.getScore(WordCategory.FIRST_NAME));
        this.setScore(WordCategory.LAST_NAME_ORIGINAL, this.getScore(WordCategory.LAST_NAME));

        this.setCategoryPresent(WordCategory.WORD, this.hasCategory(WordCategory.WORD) || dictionaryEntry.checkType(DictionaryEntry.ScoreType.WORD));
        this.setCategoryPresent(WordCategory.FIRST_NAME, this.hasCategory(WordCategory.FIRST_NAME) || NameFlags.isFirstName(dictionaryEntry));
        this.setCategoryPresent(WordCategory.LAST_NAME, this.hasCategory(WordCategory.LAST_NAME) || dictionaryEntry.checkType(DictionaryEntry.ScoreType.LAST_NAME));
        this.setCategoryPresent(WordCategory.STREET, this.hasCategory(WordCategory.STREET) || dictionaryEntry.checkType(DictionaryEntry.ScoreType.STREET));
        this.setCategoryPresent(WordCategory.CITY, this.hasCategory(WordCategory.CITY) || dictionaryEntry.checkType(DictionaryEntry.ScoreType.CITY));
        this.setCategoryPresent(WordCategory.POSTAL_CODE, this.hasCategory(WordCategory.POSTAL_CODE) || dictionaryEntry.checkType(DictionaryEntry.ScoreType.POSTAL_CODE));
        this.setCategoryPresent(WordCategory.REGION, this.hasCategory(WordCategory.REGION) || dictionaryEntry.checkType(DictionaryEntry.ScoreType.REGION));
        this.setCategoryPresent(WordCategory.COUNTY, this.hasCategory(WordCategory.COUNTY) || dictionaryEntry.checkType(DictionaryEntry.ScoreType.COUNTY));
        this.setCategoryPresent(WordCategory.POSTAL_CODE, this.hasCategory(WordCategory.POSTAL_CODE) || dictionaryEntry.checkType(DictionaryEntry.ScoreType.POSTAL_CODE));
        this.setCategoryPresent(WordCategory.ORGANIZATION, this.hasCategory(WordCategory.ORGANIZATION) || dictionaryEntry.checkType(DictionaryEntry.ScoreType.ORGANIZATION));

        this.lastNameFlag = false;
        this.lastNameScore = dictionaryEntry.getScore(DictionaryEntry.ScoreType.LAST_NAME, true);
        this.noCategory = true;
        for (boolean has : this.present) {
            if (has) {
                this.noCategory = false;
                break;
            }
        }
    }

    /**
     * Returns the category with the strictly highest score, skipping NAME and both _ORIGINAL slots
     * and ignoring presence flags. Starting from WORD at 0.0 means WORD wins when no score exceeds
     * zero, and ties keep the earlier category in enum order; e.g. WORD 0.3 and CITY 0.8 give
     * CITY.
     */
    public WordCategory getBestCategory() {
        WordCategory bestCategory = WordCategory.WORD;
        double topScore = 0.0D;
        for (WordCategory wordCat : WordCategory.values()) {
            if (wordCat.equals(WordCategory.NAME) ||
                    wordCat.equals(WordCategory.LAST_NAME_ORIGINAL) ||
                    wordCat.equals(WordCategory.FIRST_NAME_ORIGINAL)) {
                continue;
            }

            double iScore = getScore(wordCat);
            if (iScore > topScore) {
                topScore = iScore;
                bestCategory = wordCat;
            }
        }
        return bestCategory;
    }

    /**
     * Orders entries by ascending index; compareRank exposes the same comparison directly.
     */
    public static class RankComparator implements Comparator<ScoredWord> {
        public int compareRank(ScoredWord entry, ScoredWord entry2) {
            return Integer.compare(entry.getIndex(), entry2.getIndex());
        }

        @Override
        public int compare(ScoredWord entry, ScoredWord entry2) {
            return compareRank(entry, entry2);
        }
    }
}
