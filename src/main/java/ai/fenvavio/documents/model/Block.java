package ai.fenvavio.documents.model;

import java.util.List;
import java.util.Optional;

/**
 * One block of text of the read document.
 */
public final class Block implements TextSegment {
	/**
	 * Position of the block among the model's blocks.
	 */
	private final int index;

	/**
	 * Content of the block.
	 */
	private final CharSequenceView content;

	/**
	 * The model is used to look up the copies of this block by its index.
	 */
	private final DocumentModel copies;


	Block(int index, CharSequenceView content, DocumentModel copies) {
		this.index = index;
		this.content = content;
		this.copies = copies;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public int length() {
		return this.content.length();
	}

	@Override
	public int id() {
		return this.index;
	}

	public BlockId getBlockId() {
		return this.content.label();
	}

	public BlockKind getKind() {
		return this.content.kind();
	}

	public List<BlockCopy> getCopies() {
		return this.copies.unitsOfBlock(this.index);
	}

	/**
	 * The page entry of this block's content, if it has one.
	 */
	public Optional<StoredAddress.Entry> getPageEntry() {
		return this.content.locatePage();
	}

	@Override
	public int offset() {
		// The text length in UTF-16 code units, and the largest valid point index in this block.
		return this.content.length();
	}

	@Override
	public char charAt(int i) {
		return this.content.charAt(i);
	}

	@Override
	public String text() {
		return this.content.text();
	}

	@Override
	public String substring(Range range) {
		return this.content.substring(range);
	}

	@Override
	public Position locate(Range.Offset offset) {
		return this.content.tokenAt(offset.value());
	}

	@Override
	public boolean isInside(Range.Offset offset) {
		return this.content.isNamedAt(offset.value());
	}

	/**
	 * Tells whether the given offset is inside a surrogate pair.
	 * @param offset the offset to check, in UTF-16 code units.
	 * @return true if the offset is inside a high/low surrogate pair, false otherwise.
	 */
	public boolean isInsideSurrogatePair(Range.Offset offset) {
		final int index = offset.value();
		// Offsets 0 and the end are never inside a pair; otherwise the offset is inside when it
		// falls between a high and a following low surrogate.
		return index > 0 && index < this.offset()
				&& Character.isHighSurrogate(this.charAt(index - 1))
				&& Character.isLowSurrogate(this.charAt(index));
	}

	@Override
	public Range rangeOf(Range.Offset offset) {
		return this.content.lineRange(offset.value());
	}

	@Override
	public List<Anchor> tokens() {
		return this.content.tokens();
	}

	@Override
	public String toString() {
		return "Block[" + index + ", " + this.getKind() + ", length " + this.offset() + "]";
	}
}
