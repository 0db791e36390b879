/*
 * Immutable record grouping five values for one file: a primary action, retry target, row target,
 * file-name check and reprocess option.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

public record FileActions(FilePrimaryAction primaryAction,
                          RetryTarget retry,
                          RowTarget target,
                          FileNameCheck check,
                          RetryOption reprocess) {}
