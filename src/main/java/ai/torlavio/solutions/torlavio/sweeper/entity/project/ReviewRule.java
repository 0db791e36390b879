package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * When a matched span needs human review. Stored by its type name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // The type names are what files hold; renaming one makes stored projects unreadable, while
        // the class names can change freely.
        @JsonSubTypes.Type(value = AlwaysReviewRule.class, name = "ALWAYS_REVIEW"),
        @JsonSubTypes.Type(value = LowConfidenceReviewRule.class, name = "LOW_CONFIDENCE_REVIEW"),
        @JsonSubTypes.Type(value = NeverReviewRule.class, name = "NEVER_REVIEW")
})
public sealed interface ReviewRule permits AlwaysReviewRule, LowConfidenceReviewRule, NeverReviewRule {

    /** The rules offered for choice, in the order they are shown. */
    static List<ReviewRule> offered() {
        return List.of(
                new AlwaysReviewRule(),
                new LowConfidenceReviewRule(),
                new NeverReviewRule());
    }

    /** The default rule. */
    static ReviewRule defaultRule() {
        return new LowConfidenceReviewRule();
    }

    // The name shown for the rule in choices.
    String displayName();

    /** The description shown with the rule. */
    String description();

    /** True when the rule lets findings pass without human review. */
    boolean skipsHumanReview();
}
