package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import java.io.File;

/**
 * Thrown when a masked copy is requested for a file outside the licensed
 * anonymization scope.
 */
public class AnonymizationScopeException extends IllegalStateException {

    public AnonymizationScopeException(File source) {
        // The message names the whole file as given, path included, so the log and the notice show
        // which file fell outside the scope.
        super("File outside the licensed anonymization scope: " + source);
    }
}
