package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import java.util.List;

/**
 * One group of off-page rows.
 *
 * @param group the section the rows belong to
 * @param rows  the rows of this group
 */
public record OffPageGroup(Group group, List<Row> rows) {

	/** The sections of off-page rows. */
	public enum Group { PROPERTIES, FIELD_CODES, LINKS, OTHER }

	/** The kind of an off-page row. */
	public enum RowKind {
		/** Document property. */
		PROPERTY,
		/** Target of a link. */
		LINK_TARGET,
		/** Glossary entry. */
		GLOSSARY,
		/** Alternative text. */
		ALTERNATIVE_TEXT,
		/** Header or footer that is not referenced. */
		UNUSED_HEADER_OR_FOOTER,
		/** Field code. */
		FIELD_CODE,
		/** Watermark text. */
		WATERMARK,
		/** Choice of a drop-down. */
		DROP_DOWN_CHOICE,
		/** Any other off-page text. */
		OTHER_TEXT
	}

	/** One off-page row: the block it shows and its kind. */
	public record Row(int index, RowKind kind) {
	}

	/** Copies the rows into an immutable list. */
	public OffPageGroup {
		// The copy keeps later changes to the caller's list out of the group; it also rejects null
		// rows.
		rows = List.copyOf(rows);
	}
}
