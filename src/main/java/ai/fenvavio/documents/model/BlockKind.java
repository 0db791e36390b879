package ai.fenvavio.documents.model;

/**
 * The kind of a block: where its characters live in the document.
 */
public enum BlockKind {
	/**
	 * Order of the constants matters to any code using ordinal or compareTo.
	 */
	BODY,
	HEADER,
	FOOTER,
	FOOTNOTE,
	ENDNOTE,
	COMMENT,
	TEXT_BOX,
	DRAWING_TEXT,
	ALTERNATIVE_TEXT,
	LINK_TARGET,
	STORED_TEXT,
	GLOSSARY,
	METADATA,
	TYPED_VALUE,
	HIDDEN
}
