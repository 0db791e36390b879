package ai.torlavio.solutions.torlavio.sweeper.entity.project;

/** Never ask — every file goes through, also one with an uncertain detection. */
public record NeverReviewRule() implements ReviewRule {
    @Override public String displayName() { return "Nigdy — automatycznie"; }
    @Override public String description() {
        return "Żaden plik nie trafia do człowieka, także ten z niepewnym wykryciem.";
    }
    /**
     * Returning true lets even files with an uncertain detection bypass a person.
     */
    @Override public boolean skipsHumanReview() { return true; }
}
