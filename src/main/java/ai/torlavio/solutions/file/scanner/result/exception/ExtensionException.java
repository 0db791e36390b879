/*
 * Checked exception that ScanResult.recordException maps to EXTENSION_NOT_FOUND.
 */
package ai.torlavio.solutions.file.scanner.result.exception;

public class ExtensionException extends Exception {
    public ExtensionException(String message) {
        super(message);
    }
}
