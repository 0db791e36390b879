package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;

import java.util.Objects;

/**
 * A page break: a position, the empty range it stands at, and its kind.
 */
public record PageBreak(int position, Range at, Kind kind) {
	public PageBreak{
		Objects.requireNonNull(at, "at");
		Objects.requireNonNull(kind, "kind");
		// Only an empty range is allowed, so the break sits between characters and covers none.
		if(at.start() != at.end()){
			throw new MaskingException("A page break stands between two characters, not over them");
		}
	}

	/**
	 * Where a page break comes from.
	 */
	public enum Kind {
		PAGE,
		BEFORE_PARAGRAPH,
		RECORDED
	}
}
