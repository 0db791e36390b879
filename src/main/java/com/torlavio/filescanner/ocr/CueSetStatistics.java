package com.torlavio.filescanner.ocr;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Статистика набора групп ключевых слов (cue) для шаблона.
 *
 * @param cueSetTemplate  шаблон, для которого собран набор
 * @param cueGroups       группы ключевых слов; группа срабатывает, если встретилось любое её слово
 * @param positiveHits    число срабатываний на документах своего класса
 * @param positiveTotal   число документов своего класса
 * @param backgroundHits  число срабатываний на чужих документах
 * @param backgroundTotal число чужих документов
 */
public record CueSetStatistics(String cueSetTemplate, List<List<String>> cueGroups, int positiveHits, int positiveTotal,
                               int backgroundHits, int backgroundTotal) {
    /**
     * Псевдосчёт сглаживания, чтобы частоты не обращались в ноль.
     */
    private static final double PSEUDO_COUNT = 0.5;

    public CueSetStatistics {
        Objects.requireNonNull(cueSetTemplate, "Cue set template is null");
        cueGroups = List.copyOf(Objects.requireNonNull(cueGroups, "Cue groups are null"));
    }

    /**
     * Число групп.
     */
    public int groupCount() {
        return cueGroups.size();
    }

    /**
     * Сглаженная частота срабатывания на документах своего класса.
     */
    public double positiveRate() {
        // Smoothing keeps the rate strictly between 0 and 1 whenever hits do not exceed the total.
        // Example: 0 of 10 gives 0.5/11 ≈ 0.045.
        return (positiveHits + PSEUDO_COUNT) / (positiveTotal + 1.0);
    }

    /**
     * Сглаженная частота срабатывания на чужих документах.
     */
    public double backgroundRate() {
        return (backgroundHits + PSEUDO_COUNT) / (backgroundTotal + 1.0);
    }

    /**
     * Сколько групп встретились среди слов.
     */
    public int countMatchedGroups(Collection<String> words) {
        int matched = 0;
        for (List<String> group : cueGroups) {
            for (String cue : group) {
                // A group counts once, however many of its cues match.
                if (TextMatcher.containsTerm(words, cue)) {
                    matched++;
                    break;
                }
            }
        }
        return matched;
    }

    /**
     * Логарифм отношения правдоподобия своего класса к фону, когда из {@link #groupCount()} групп
     * сработали {@code matchedGroups}.
     *
     * @param matchedGroups число сработавших групп (см. {@link #countMatchedGroups})
     */
    public double cueLogOdds(int matchedGroups) {
        // matchedGroups is not checked against groupCount, so a larger value makes unmatchedGroups
        // negative.
        int unmatchedGroups = groupCount() - matchedGroups;
        // The log-probability of the observed counts under the class's rate. The binomial
        // coefficient is the same on both sides and cancels in the difference.
        double marker = matchedGroups * Math.log(positiveRate()) + unmatchedGroups * Math.log(1 - positiveRate());
        double filler = matchedGroups * Math.log(backgroundRate()) + unmatchedGroups * Math.log(1 - backgroundRate());
        return marker - filler;
    }

    @Override
    public String toString() {
        return cueSetTemplate + "-cues[" + groupCount() + " groups, q=" + String.format("%.3f", positiveRate())
                + ", bg=" + String.format("%.5f", backgroundRate()) + "]";
    }
}
