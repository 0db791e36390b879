/*
 * Groups one or more consecutive WordToken objects into an n-gram, and compares, hashes and
 * renders it by the word text of each token's ScoredWord profile. A run is built either by walking
 * the getNext links from a starting token or from a ready list. The single field is set exactly
 * when one token is held, and equals, hashCode, getText and getLastEntry branch on it. The words
 * list always holds every token, so size, first entry and display work on it alone.
 * setLastNameFlags and hasFlaggedWord act on the tokens' profiles rather than on the n-gram
 * itself.
 */
package ai.torlavio.solutions.file.scanner.seperate;

import com.torlavio.cerber.dictionary.DictionaryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

@Getter
public class NGram {
    private WordToken single;
    private final List<WordToken> words;

    /**
     * Takes up to count tokens from wordToken along getNext. A count of 1, or a start with no
     * successor, gives a one-token n-gram with single set. Otherwise the loop stops early when the
     * chain ends, so count 3 on a two-token chain yields two words. A count of zero or less with a
     * successor leaves words empty.
     */
    public NGram(WordToken wordToken, int count) {
        Objects.requireNonNull(wordToken, "Word is null");

        if (count == 1) {
            this.single = wordToken;
            this.words = List.of(this.single);
            return;
        }

        WordToken scan = wordToken;
        if (scan.getNext() == null) {
            this.single = wordToken;
            this.words = List.of(this.single);
            return;
        }

        this.words = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            this.words.add(scan);
            scan = scan.getNext();
            if (scan == null) {
                return;
            }
        }
    }

    /**
     * Copies the list, so later changes to the caller's list do not alter the n-gram. A
     * one-element list takes the single-token path, so equals and hashCode treat it like the chain
     * constructor's one-token result.
     */
    public NGram(List<WordToken> ngramWords) {
        Objects.requireNonNull(ngramWords, "Words list is null");
        if (ngramWords.isEmpty()) {
            throw new IllegalArgumentException("Words list is empty");
        }

        if (ngramWords.size() == 1) {
            this.single = ngramWords.get(0);
            this.words = List.of(this.single);
            return;
        }

        this.words = new ArrayList<>(ngramWords);
    }

    /**
     * Two n-grams are equal when their tokens' profile words match position by position, whichever
     * token objects hold them. A one-token n-gram never equals a longer one, because only one side
     * has single set.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        NGram other = (NGram)obj;
        if (this.single != null) {
            if (other.single == null) {
                return false;
            }
            return this.single.getProfile().getWord().equals(other.single.getProfile().getWord());
        }

        if (this.words != null) {
            if (other.words == null) {
                return false;
            }
            if (this.words.size() != other.words.size()) {
                return false;
            }

            for (int i = 0; i < this.words.size(); i++) {
                if (!this.words.get(i).getProfile().getWord().equals(other.words.get(i).getProfile().getWord())) {
                    return false;
                }
            }
            return true;
        }

        return Objects.equals(this.single, other.single) && Objects.equals(this.words, other.words);
    }

    @Override
    public int hashCode() {
        // The hash is built from the word text, matching equals, not from the token objects.
        if (this.single != null) {
            return Objects.hash(true, this.single.getProfile().getWord());
        }
        int hash = 1;
        for (WordToken w : this.words) {
            hash = 31 * hash + Objects.hashCode(w.getProfile().getWord());
        }
        return hash;
    }

    /**
     * True as soon as any token's profile carries the last-name flag; an empty words list yields
     * false.
     */
    public boolean hasFlaggedWord() {
        boolean flagFound = false;
        if (this.single != null) {
            flagFound = this.single.getProfile().isLastNameFlag();
        } else {
            for (WordToken w : this.words) {
                if (w.getProfile().isLastNameFlag()) {
                    flagFound = true;
                    break;
                }
            }
        }
        return flagFound;
    }

    /**
     * Delegates the joining to the first token's joinWords with the n-gram length, then swaps each
     * "~" for a space.
     */
    public String toDisplayString() {
        return this.words.get(0).joinWords(this.words.size()).replace("~", " ");
    }

    /**
     * Builds the lookup form: the profile words joined by DictionaryEntry.NGRAM_SEPARATOR, with no
     * separator before the first.
     */
    public String getText() {
        if (this.single != null) {
            return this.single.getProfile().getWord();
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.words.size(); i++) {
            if (i != 0) {
                sb.append(DictionaryEntry.NGRAM_SEPARATOR);
            }
            sb.append(this.words.get(i).getProfile().getWord());
        }
        return sb.toString();
    }

    /**
     * Index of the first token's profile, which is not necessarily the smallest index;
     * getLowestWord finds that.
     */
    public int getFirstIndex() {
        return getFirstEntry().getIndex();
    }

    public int getLastIndex() {
        return getLastEntry().getIndex();
    }

    /**
     * Scans for the token whose profile index is smallest, skipping null entries. On ties the
     * earlier token is kept, and null comes back when no non-null token exists.
     */
    public WordToken getLowestWord() {
        WordToken lowest = null;
        for (WordToken wordToken : this.words) {
            if (wordToken == null) {
                continue;
            }
            if (lowest == null || wordToken.getProfile().getIndex() < lowest.getProfile().getIndex()) {
                lowest = wordToken;
            }
        }
        return lowest;
    }

    public ScoredWord getFirstEntry() {
        return this.words.get(0).getProfile();
    }

    public ScoredWord getLastEntry() {
        if (this.single != null) {
            return this.single.getProfile();
        }
        return this.words.get(this.words.size() - 1).getProfile();
    }

    /**
     * Writes the flag onto every token's profile, which is what hasFlaggedWord later reads.
     */
    public void setLastNameFlags(boolean flag) {
        if (this.single != null) {
            this.single.getProfile().setLastNameFlag(flag);
        } else {
            this.words.forEach(w -> w.getProfile().setLastNameFlag(flag));
        }
    }

    public int getSize() {
        return this.words.size();
    }
}
