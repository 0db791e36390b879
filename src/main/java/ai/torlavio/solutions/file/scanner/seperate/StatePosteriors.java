package ai.torlavio.solutions.file.scanner.seperate;

import com.torlavio.cerber.dictionary.context.WordType;

import java.util.List;
import java.util.Objects;

import lombok.Getter;

public final class StatePosteriors {

    @Getter
    private static final List<WordType> wordTypes = List.of(WordType.values());

    private StatePosteriors() {
    }

    /**
     * Stores the posterior as the word's type scores. The two vectors are matched by position, so a model that
     * reports a different number of states than probabilities fails here.
     */
    public static void applyPosteriors(ScoredWord scoredWord, List<WordType> states, double[] posterior) {
        Objects.requireNonNull(scoredWord, "Word of interest is null");
        Objects.requireNonNull(states, "States are null");
        Objects.requireNonNull(posterior, "Posterior is null");
        // A length mismatch is rejected before any score is written, so the word is never left
        // partly updated.
        if (states.size() != posterior.length) {
            throw new IllegalArgumentException("Model reports " + states.size()
                    + " states but " + posterior.length + " probabilities");
        }
        for (int i = 0; i < posterior.length; i++) {
            scoredWord.setTypeScore(states.get(i), posterior[i]);
        }
    }
}
