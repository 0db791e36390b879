package ai.torlavio.solutions.torlavio.sweeper.entity.project;

/** Every file is reviewed before it leaves, the strictest rule and the safest. */
public record AlwaysReviewRule() implements ReviewRule {

    @Override
    public String displayName() {
        // Polish label shown to the user; the description below carries the same rule in full.
        return "Zawsze do przeglądu";
    }

    @Override
    public String description() {
        return "Każdy plik ogląda człowiek, zanim wyjdzie — najbezpieczniejsze i najwolniejsze.";
    }

    @Override
    public boolean skipsHumanReview() {
        // False, so every file waits for a person; no file leaves by the automatic path under this
        // rule.
        return false;
    }

}
