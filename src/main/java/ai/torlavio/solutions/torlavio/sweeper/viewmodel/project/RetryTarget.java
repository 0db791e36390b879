/*
 * Either no retry target, or one carrying a label.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

public sealed interface RetryTarget {
    record NoRetryTarget() implements RetryTarget {}
    record NamedRetryTarget(String label) implements RetryTarget {}
}
