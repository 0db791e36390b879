package ai.fenvavio.documents.model;

/**
 * How blocks of one kind are handled.
 */
public enum KindHandling{
	/**
	 * The text is scanned.
	 */
	SCANNED,
	/**
	 * The text is scanned and removed, kept with the metadata.
	 */
	SCANNED_REMOVED_WITH_METADATA,
	/**
	 * The text is scanned, but removed rather than masked.
	 */
	REMOVED_INSTEAD_OF_MASKED,
	/**
	 * The text is not scanned but kept as metadata.
	 */
	KEPT_AS_METADATA,
	/**
	 * The kind is refused.
	 */
	REFUSED;

	/**
	 * @return true if the text of this kind is scanned.
	 */
	public boolean isScanned() {
		// Every scanned handling reads the text; KEPT_AS_METADATA and REFUSED never scan.
		return this == SCANNED
				|| this == SCANNED_REMOVED_WITH_METADATA
				|| this == REMOVED_INSTEAD_OF_MASKED;
	}

	/**
	 * @return true if the text of this kind goes with the metadata.
	 */
	public boolean isMetadata() {
		// SCANNED_REMOVED_WITH_METADATA is both scanned and metadata.
		return this == SCANNED_REMOVED_WITH_METADATA || this == KEPT_AS_METADATA;
	}

}
