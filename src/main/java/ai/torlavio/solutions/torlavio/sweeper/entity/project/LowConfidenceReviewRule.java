package ai.torlavio.solutions.torlavio.sweeper.entity.project;

/** Only files with at least one uncertain finding reach a person; the rest
 *  are anonymized automatically. */
public record LowConfidenceReviewRule() implements ReviewRule {

    @Override
    public String displayName() {
        // Polish label; the description that follows states the rule in full.
        return "Tylko niepewne";
    }

    @Override
    public String description() {
        return "Do przeglądu trafiają pliki, w których choć jedno wykrycie jest niepewne; pozostałe pliki są automatycznie anonimizowane.";
    }

    @Override
    public boolean skipsHumanReview() {
        // False, so uncertain files still go to a person; the automatic path covers only files
        // with no uncertain finding.
        return false;
    }

}
