package ai.fenvavio.documents.model;

import java.util.Objects;

/**
 * A field that shows a page number or a document statistic: a position, its range and
 * its kind.
 */
public record PageField(int position, Range range, Kind kind) {
	/**
	 * Position and range are not checked against each other or against any block here.
	 */
	public PageField {
		Objects.requireNonNull(range, "range");
		Objects.requireNonNull(kind, "kind");
	}

	/**
	 * What a field shows.
	 */
	public enum Kind {
		/** The current page number. */
		PAGE_NUMBER,
		/** The number of pages of the document. */
		PAGE_COUNT,
		/** The number of pages of the section. */
		SECTION_PAGE_COUNT,
		/** The number of words of the document. */
		WORD_COUNT,
		/** The number of characters of the document. */
		CHARACTER_COUNT,
		/** The editing time of the document. */
		EDITING_TIME,
		/** The revision number of the document. */
		REVISION_NUMBER,
		/** The size of the file. */
		FILE_SIZE,
		/** Any other statistic. */
		OTHER_STATISTIC
	}
}
