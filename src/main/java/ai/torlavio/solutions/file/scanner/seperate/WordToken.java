package ai.torlavio.solutions.file.scanner.seperate;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.filescanner.filescan.WordCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Getter
@Slf4j
public class WordToken {

    private final String text;
    private final Separator leadingSeparator;

    private final Separator trailingSeparator;

    private final int lineIndex;

    private final int wordIndex;

    private final TextType type;

    private final Locale locale;

    @Setter
    private int sourceId = -1;

    @Setter
    private boolean compound;

    @Setter
    private boolean paragraphBreak;

    @Setter
    private int wordCount = 0;

    @Setter
    private List<WordToken> parts = null;

    @Setter
    private ScoredWord profile;

    @Setter
    private WordToken previous = null;

    @Setter
    private WordToken next = null;

    @Setter
    private String displayText;

    @Setter
    private String resolvedText;

    private final List<TextPosition> positions = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        WordToken that = (WordToken) obj;
        // Neighbour links, separators, locale and positions are left out of equality so linked
        // tokens do not recurse through each other.
        return lineIndex == that.lineIndex &&
                wordIndex == that.wordIndex &&
                sourceId == that.sourceId &&
                wordCount == that.wordCount &&
                text.equals(that.text) &&
                type == that.type &&
                Objects.equals(parts, that.parts) &&
                Objects.equals(profile, that.profile) &&
                Objects.equals(displayText, that.displayText) &&
                Objects.equals(resolvedText, that.resolvedText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, lineIndex, wordIndex, type, sourceId, wordCount, parts, profile, displayText, resolvedText);
    }

    public WordToken(final String text,
                     final Separator leadingSeparator,
                     final Separator trailingSeparator,
                     final int lineIndex, final int wordIndex,
                     final TextType type, final Locale locale) {
        Objects.requireNonNull(text, "Text cannot be null");
        this.text = text;

        this.leadingSeparator = leadingSeparator;
        this.trailingSeparator = trailingSeparator;
        this.lineIndex = lineIndex;
        this.wordIndex = wordIndex;
        this.type = type;

        this.displayText = text;
        this.resolvedText = text;

        this.locale = locale;

        // The profile key is lower-cased with the token's locale; a null locale here throws.
        this.profile = new ScoredWord(text.toLowerCase(locale));
    }


    @Override
    public String toString() {
        return text;
    }

    /**
     * Zwraca tekst `numberOfWords` kolejnych tokenów zaczynając od `this`, połączonych
     * {@link WordCollector#WORD_CONNECTOR}. Jeśli brakuje tokenów lub `numberOfWords` jest mniejsze niż 1,
     * zwraca null.
     *
     * @param numberOfWords Liczba słów do połączenia.
     * @return Połączony tekst lub null.
     */
    public String joinWords(int numberOfWords) {
        if (numberOfWords < 1) {
            return null;
        }

        StringBuilder resultText = new StringBuilder(this.toString());
        WordToken currentToken = this.getNext();

        // The loop starts at 2 because this token already supplies the first word; numberOfWords 1
        // returns just this text.
        for (int i = 2; i <= numberOfWords; i++) {
            if (currentToken == null) {
                return null;
            }

            // Łączymy słowa separatorem
            resultText.append(WordCollector.WORD_CONNECTOR).append(currentToken);

            currentToken = currentToken.getNext();
        }

        return resultText.toString();
    }

    /**
     * Wykonuje połączenie kolejnych `numberOfWords` tokenów zaczynając od `this`,
     * z zachowaniem oryginalnych separatorów (białych znaków i innych) między nimi.
     * Separator końcowy ostatniego połączonego tokenu zostanie użyty jako separator końcowy wyniku.
     *
     * @param numberOfWords Liczba słów do połączenia.
     * @return Nowo utworzony token reprezentujący połączenie
     * lub `this`, jeśli operacja nie jest możliwa (np. nie udało się połączyć wystarczającej liczby tokenów,
     * `numberOfWords` jest 0 lub ujemne).
     */
    public WordToken merge(int numberOfWords) {
        if (numberOfWords <= 0) {
            return this;
        }

        WordToken currentTokenInLoop = this;
        List<WordToken> partsList = new ArrayList<>();

        for (int i = 0; i < numberOfWords; i++) {
            if (currentTokenInLoop == null) {
                return this; // Nie udało się zebrać wystarczającej liczby tokenów
            }
            partsList.add(currentTokenInLoop);
            // Advancing stops on the last part so currentTokenInLoop ends as the final part, whose
            // trailing separator and next link the compound inherits.
            if (i < numberOfWords - 1) {
                currentTokenInLoop = currentTokenInLoop.getNext();
            }
        }

        if (partsList.size() != numberOfWords) {
            return this; // Tego nie powinno się zdarzyć przy poprawnej logice
        }
        // The compound text uses the parts' resolved text with their original separators, not the
        // raw text.
        return createCompound(numberOfWords, joinResolvedText(partsList), currentTokenInLoop, partsList, locale);
    }

    public WordToken joinWithSeparator(int numberOfWords, String separator) {
        if (numberOfWords <= 0) {
            return this;
        }

        StringBuilder textBuilder = new StringBuilder();
        List<WordToken> partsList = new ArrayList<>();

        WordToken currentTokenInLoop = this;

        for (int i = 0; i < numberOfWords; i++) {
            partsList.add(currentTokenInLoop);
            textBuilder.append(currentTokenInLoop.getText());
            if (i < numberOfWords - 1) {
                // A missing neighbour returns this unchanged instead of a shorter compound.
                if (currentTokenInLoop.getNext() == null) {
                    return this; // Nie udało się zebrać wystarczającej liczby tokenów
                }

                textBuilder.append(separator);
                currentTokenInLoop = currentTokenInLoop.getNext();
            }
        }

        return createCompound(numberOfWords, textBuilder.toString(), currentTokenInLoop, partsList, locale);
    }

    public WordToken createCompound(int numberOfWords, String text,
                                    WordToken joinedToken, List<WordToken> partsList, Locale locale) {
        WordToken compound = new WordToken(text, this.getLeadingSeparator(), joinedToken.getTrailingSeparator(),
                this.getLineIndex(), this.getWordIndex(), this.getType(), locale);
        compound.setWordCount(numberOfWords);
        // The compound flag is always set to true.
        compound.setCompound(true);
        compound.setParts(partsList);
        compound.setDisplayText(partsList.stream().map(WordToken::getText).collect(Collectors.joining(" ")));
        // The compound takes over the outer links of its span, but the neighbours still point to
        // the original parts.
        compound.setPrevious(this.getPrevious());
        compound.setNext(joinedToken.getNext());

        // The compound gets its own profile object, not shared with this token.
        compound.setProfile(new ScoredWord(text.toLowerCase(locale)));
        compound.setResolvedText(joinResolvedText(partsList));
        for (WordToken part : partsList) {
            compound.addPositions(part.getPositions());
        }

        return compound;
    }

    @NotNull
    private static String joinResolvedText(List<WordToken> partsList) {
        StringBuilder resolvedTextBuilder = new StringBuilder();

        for (int i = 0; i < partsList.size(); i++) {
            WordToken part = partsList.get(i);
            resolvedTextBuilder.append(part.getResolvedText());
            if (part.getTrailingSeparator() != null && part.getTrailingSeparator().getContent() != null
                    && (i < partsList.size() - 1)) {
                // A trailing separator followed by a later-line word gets a platform line break
                // appended to keep the line split.
                if (part.getNext() != null
                        && part.getNext().getLineIndex() > part.getLineIndex()) {
                    resolvedTextBuilder.append(part.getTrailingSeparator().getContent());
                    resolvedTextBuilder.append(System.lineSeparator());
                } else {
                    resolvedTextBuilder.append(part.getTrailingSeparator().getContent());
                }
            } else {
                if (i < partsList.size() - 1) {
                    resolvedTextBuilder.append(System.lineSeparator());
                    // Without a trailing separator the next part's leading separator follows the
                    // line break; part.getNext() is assumed non-null since parts are consecutive.
                    if (part.getTrailingSeparator() == null && part.getNext().getLeadingSeparator() != null) {
                        resolvedTextBuilder.append(part.getNext().getLeadingSeparator().getContent());
                    }
                }
            }
        }
        return resolvedTextBuilder.toString();
    }

    /**
     * Dodaje wynik punktacji słowa dla określonej kategorii.
     *
     * <p>
     * Metoda ta umożliwia dodanie wyniku punktacji słowa dla określonej kategorii.
     * </p>
     *
     * @param wordCategory Kategoria słowa.
     * @param score        Wynik punktacji słowa dla danej kategorii.
     */
    public void addCategoryScore(final WordCategory wordCategory, final double score) {
        if (profile == null) {
            profile = new ScoredWord(text);
        }
        // The profile word is reset to the raw text, replacing the lower-cased form set in the
        // constructor.
        profile.setWord(text);
        profile.setCategoryPresent(wordCategory, true);
        profile.setScore(wordCategory, score);
    }

    /**
     * Checks if the token can be split.
     * By default, it returns {@code true}, indicating that the token can be split.
     *
     * @return {@code true} if the token can be split, otherwise {@code false}.
     * @implNote Override this method in subclasses to customize the splitting behavior.
     */
    public boolean canSplit() {
        return true;
    }

    /**
     * Checks if the token can be merged.
     * By default, it returns {@code true}, indicating that the token can be merged.
     *
     * @return {@code true} if the token can be merged, otherwise {@code false}.
     * @implNote Override this method in subclasses to customize the merging behavior.
     */
    public boolean canMerge() {
        return true;
    }

    /**
     * Returns the neighbour {@code offset} words away (negative = to the left), or {@code null} past the document
     * edge.
     */
    public String neighbor(int offset) {
        WordToken target = this;
        for (int i = 0, n = Math.abs(offset); i < n; i++) {
            target = offset < 0 ? target.getPrevious() : target.getNext();
            if (target == null) {
                return null;
            }
        }
        return target.toString();
    }

    /**
     * Returns a set of source IDs associated with this token.
     * If this token is a compound token, it includes the source IDs of all its parts.
     * A source ID of {@code -1} is excluded from the set.
     *
     * @return a set of source IDs associated with this token.
     */
    public Set<Integer> getSourceIds() {
        Set<Integer> ids = new HashSet<>();
        // -1 marks a token with no source and is never reported.
        if (getSourceId() != -1) {
            ids.add(getSourceId());
        }
        if (parts != null) {
            for (WordToken part : parts) {
                if (part.getSourceId() != -1) {
                    ids.add(part.getSourceId());
                }
            }
        }
        return ids;
    }

    public void addPosition(TextPosition textPosition) {
        if (textPosition != null) {
            positions.add(textPosition);
        }
    }

    public void addPositions(Collection<TextPosition> textPositions) {
        if (textPositions != null && !textPositions.isEmpty()) {
            positions.addAll(textPositions);
        }
    }
}
