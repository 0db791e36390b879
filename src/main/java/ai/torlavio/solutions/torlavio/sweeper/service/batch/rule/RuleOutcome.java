/*
 * The two results a review rule evaluation can produce.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch.rule;

public enum RuleOutcome {
    PASS,
    REVIEW
}
