package ai.fenvavio.documents.internal.store;

/** Which ceiling {@link ModelFull} hit. */
public enum ModelLimit {
	/** A count reached DocumentLimits.getMaxTextChars. */
	BLOCKS,
	/** A block's text would grow past DocumentLimits.getMaxXmlChars characters. */
	BLOCK_CHARACTERS,
}
