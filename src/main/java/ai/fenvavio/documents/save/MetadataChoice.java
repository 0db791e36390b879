package ai.fenvavio.documents.save;

/**
 * Whether a save keeps or removes the document's metadata.
 */
public enum MetadataChoice {
	/**
	 * The save keeps the metadata.
	 */
	KEEP,
	REMOVE
}
