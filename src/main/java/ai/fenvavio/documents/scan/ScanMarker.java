/*
 * Declares an empty package-private marker interface with no members.
 */
package ai.fenvavio.documents.scan;

interface ScanMarker {
}
