package ai.torlavio.solutions.file.scanner;

import com.torlavio.cerber.dictionary.DictionaryEntry;

/**
 * Decides whether a word should be flagged as a person's first name.
 *
 * <p>A first-name score at or above {@link #minScore} is believed outright. A weaker first-name
 * score still counts as a name, unless the entry also carries a word score of at least
 * {@link #wordVeto}, in which case the grammatical word wins.
 *
 * <p>Both thresholds are exposed as system properties so they can be tuned without recompiling.
 */
public final class NameFlags {
    private NameFlags() { }

    /** A first-name score at or above this outweighs the grammatical clue outright ("certainly a name"). */
    public static final double minScore = Double.parseDouble(System.getProperty("torlavio.nameflags.min", "1e-5"));

    /** A word score at or above this vetoes a first-name score below {@link #minScore}. */
    public static final double wordVeto = Double.parseDouble(System.getProperty("torlavio.nameflags.wordVeto", "0.01"));

    /**
     * Whether {@code entry} is a first name.
     *
     * @param entry the dictionary entry, or {@code null} when the word is not in the dictionary;
     *              then this returns false.
     */
    public static boolean isFirstName(DictionaryEntry entry) {
        // A missing entry and an entry with no first-name score both read as "not a name", so a
        // null dictionary lookup never throws here.
        if (entry == null || !entry.checkType(DictionaryEntry.ScoreType.FIRST_NAME)) {
            // not in the dictionary, or no first-name score at all
            return false;
        }
        double firstName = entry.getScore(DictionaryEntry.ScoreType.FIRST_NAME);
        // With the default 1e-5, a first-name score of 2e-5 is a name even if the word score is
        // 0.5.
        if (firstName >= minScore) {
            return true;
        }
        // a real name claim, but a weak one: it stands only if there is no grammatical word to veto it
        return !(entry.checkType(DictionaryEntry.ScoreType.WORD) && entry.getScore(DictionaryEntry.ScoreType.WORD) >= wordVeto);
    }
}
