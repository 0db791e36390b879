package ai.fenvavio.documents.format.handler;

/** A package-private marker interface. */
interface OpaqueMarker {
}
