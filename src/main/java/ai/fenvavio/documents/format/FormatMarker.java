package ai.fenvavio.documents.format;

/**
 * A package-private marker interface.
 */
interface FormatMarker {
}
