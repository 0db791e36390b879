/*
 * Gathers per-word search results keyed by word settings, PII paragraph scores and a running word
 * count, and turns the highest paragraph score into a result class from 0 to 3. updateResultClass
 * reads only the scores added so far, so it has to run after them; scores added later leave the
 * class stale until it is called again.
 */
package ai.torlavio.solutions.file.scanner.result.search;

import ai.torlavio.solutions.commons.scanner.settings.search.WordSettings;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PersonalSearch implements Serializable {

    @Serial
    private static final long serialVersionUID = 4177115875676474939L;

    private final Map<WordSettings, SearchResult> words;
    private final List<Double> piiParagraphScores;
    private int resultClass = 0;
    private int wordCount = 0;

    public PersonalSearch() {
        this.words = new HashMap<>();
        this.piiParagraphScores = new ArrayList<>();
        this.resultClass = 0;
    }

    public void updateResultClass() {
        // A maximum of 0.75 or more gives 3, 0.50 up to below 0.75 gives 2, 0.25 up to below 0.50
        // gives 1, and anything lower gives 0. A maximum of 0.6 gives 2, and no scores give 0.
        double maxScore = maxParagraphScore();
        if (maxScore >= 0.75) {
            this.resultClass = 3;
        } else if (maxScore < 0.75 && maxScore >= 0.50) {
            this.resultClass = 2;
        } else if (maxScore >= 0.25) {
            this.resultClass = 1;
        } else {
            this.resultClass = 0;
        }
    }

    /**
     * Dodaje wynik punktacji paragrafu PII do listy wyników.
     *
     * @param paragraphScore Wartość wyniku punktacji paragrafu.
     */
    public void addParagraphScore(final Double paragraphScore) {
        piiParagraphScores.add(paragraphScore);
    }

    /**
     * Zwraca maksymalny wynik punktacji paragrafu PII.
     *
     * @return Maksymalny wynik punktacji paragrafu.
     */
    public double maxParagraphScore() {
        double max = 0;
        for (Double score : piiParagraphScores) {
            max = Math.max(score, max);
        }
        return max;
    }

    public void addWordCount(final Integer words) {
        // A null argument fails on unboxing, and the sum wraps once it passes Integer.MAX_VALUE.
        this.wordCount += words;
    }
}
