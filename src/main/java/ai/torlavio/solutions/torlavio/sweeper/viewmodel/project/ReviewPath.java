package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;

/**
 * Konfiguracja przeglądu: wyniki trafiają do weryfikacji przez człowieka albo ją pomijają.
 */
public sealed interface ReviewPath permits ReviewPath.RequireReview, ReviewPath.SkipReview {

    /** Wyniki wymagają weryfikacji przez człowieka. */
    record RequireReview(ReviewRule rule) implements ReviewPath {
    }

    /** Wyniki pomijają weryfikację przez człowieka. */
    record SkipReview(ReviewRule rule) implements ReviewPath {
    }

    /**
     * Brak reguły oznacza obowiązkowy przegląd.
     */
    static ReviewPath forRule(ReviewRule rule) {
        // A null rule, or one that does not skip review, leads to RequireReview, so review is the
        // default.
        return rule != null && rule.skipsHumanReview()
                ? new SkipReview(rule)
                : new RequireReview(rule);
    }
}
