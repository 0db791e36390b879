/*
 * Closed set of two cases: a prefix/suffix pair, or an unnamed file.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

public sealed interface FileNameCheck {
    record PrefixSuffix(String prefix, String suffix) implements FileNameCheck {}
    record UnnamedFile() implements FileNameCheck {}
}
