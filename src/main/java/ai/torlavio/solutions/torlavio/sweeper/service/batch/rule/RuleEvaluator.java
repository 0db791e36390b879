/*
 * Maps a document and its project's review rule to PASS or REVIEW. evaluate tries the
 * pending-annotation shortcut first, then picks a branch by the concrete rule class. Both
 * annotation queries share one traversal that streams every hit of every page and hands each hit's
 * content to the predicate for its kind, box or text. No fields are kept, so one instance can
 * serve any number of calls.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch.rule;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.AlwaysReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.LowConfidenceReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.NeverReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;

import java.util.function.Predicate;

/**
 * Evaluates a single document against a project's single
 * {@link ReviewRule}. Stateless.
 *
 * <p>Short-circuit: when {@code applyGdprShortcut} is true,
 * {@code lowScoreThreshold} is zero and the document has no pending
 * annotations, it is PASS regardless of rule.
 */
public class RuleEvaluator {

    public RuleOutcome evaluate(DocumentEntity entity,
                                 ReviewRule rule,
                                 boolean applyGdprShortcut,
                                 int lowScoreThreshold) {
        // The shortcut runs before the rule is looked at, so it overrides even AlwaysReviewRule.
        // It passes when every box annotation is declared or REJECTED and every text annotation is
        // REJECTED, and also when the document has no hits at all.
        if (applyGdprShortcut && lowScoreThreshold == 0 && !hasPendingAnnotation(entity)) {
            return RuleOutcome.PASS;
        }
        if (rule instanceof AlwaysReviewRule) {
            return RuleOutcome.REVIEW;
        }
        if (rule instanceof LowConfidenceReviewRule) {
            // For this rule any positive threshold forces REVIEW without looking at annotations;
            // with zero or a negative threshold, a single INDETERMINATE annotation of either kind
            // is enough for REVIEW.
            boolean review = lowScoreThreshold > 0
                    || hasIndeterminateAnnotation(entity);
            return review ? RuleOutcome.REVIEW : RuleOutcome.PASS;
        }
        if (rule instanceof NeverReviewRule) {
            return RuleOutcome.PASS;
        }
        // A ReviewRule subtype not matched above fails loudly here instead of getting a default
        // outcome, so each new rule type needs its own branch.
        throw new IllegalStateException("Unhandled review rule: "
                + rule.getClass().getName());
    }

    /** True when any page hit carries at least one annotation that is
     *  not REJECTED (box annotations must also not be declared). */
    private static boolean hasPendingAnnotation(DocumentEntity entity) {
        return anyAnnotationMatches(entity,
                annotation -> !annotation.isDeclared() && annotation.getState() != BoxState.REJECTED,
                annotation -> annotation.getState() != BoxState.REJECTED);
    }

    /** True when any page hit has an annotation in the INDETERMINATE state. */
    private static boolean hasIndeterminateAnnotation(DocumentEntity entity) {
        return anyAnnotationMatches(entity,
                annotation -> annotation.getState() == BoxState.INDETERMINATE,
                annotation -> annotation.getState() == BoxState.INDETERMINATE);
    }

    private static boolean anyAnnotationMatches(
            DocumentEntity entity,
            Predicate<BoxAnnotation> boxPredicate,
            Predicate<TextPositionAnnotation> textPredicate) {
        // anyMatch stops at the first matching hit; a document with no pages or no hits yields
        // false.
        return entity.getPages().stream()
                .flatMap(p -> p.getHits().stream())
                .map(HitGroup::getContent)
                .anyMatch(content -> contentMatches(content,
                        boxPredicate, textPredicate));
    }

    /**
     * The warnings are suppressed for the pattern matches on the raw content types below.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean contentMatches(
            HitContent<?> content,
            Predicate<BoxAnnotation> boxPredicate,
            Predicate<TextPositionAnnotation> textPredicate) {
        if (content instanceof BoxHitContent bc) {
            return bc.annotations().stream().anyMatch(boxPredicate);
        }
        if (content instanceof TextHitContent tc) {
            return tc.annotations().stream().anyMatch(textPredicate);
        }
        // Content that is neither box nor text never matches, so it neither blocks the shortcut
        // nor triggers review.
        return false;
    }
}
