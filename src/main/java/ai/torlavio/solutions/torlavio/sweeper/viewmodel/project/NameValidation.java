/*
 * Name check result: an error message, or the accepted name with its starting review rule.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;

public sealed interface NameValidation {
    record InvalidName(String message) implements NameValidation {}
    record ValidName(String name, ReviewRule initialRule) implements NameValidation {}
}
