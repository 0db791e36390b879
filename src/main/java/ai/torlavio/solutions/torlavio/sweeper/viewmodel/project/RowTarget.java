/*
 * A row target: either a primary path or a secondary value.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

public sealed interface RowTarget {
    record PrimaryTarget(String path) implements RowTarget {}
    record SecondaryTarget(String value) implements RowTarget {}
}
