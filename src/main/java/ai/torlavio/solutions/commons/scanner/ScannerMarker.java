/*
 * Empty interface with no members, so implementing it adds no behavior.
 */
package ai.torlavio.solutions.commons.scanner;

public interface ScannerMarker {
}
