package ai.fenvavio.documents.model;

import java.util.List;
import java.util.Optional;

/**
 * A copy belonging to a block of the model.
 */
public final class BlockCopy implements TextSegment {
	/**
	 * Position of the block this copy belongs to.
	 */
	private final int index;

	/**
	 * Content of the copy.
	 */
	private final CharSequenceView content;

	BlockCopy(int index, CharSequenceView content) {
		this.index = index;
		this.content = content;
	}

	@Override
	public int length() {
		return this.content.length();
	}

	@Override
	public int id() {
		return this.index;
	}

	/**
	 * The page entry of the copy's content, if it has one.
	 */
	public Optional<StoredAddress.Entry> getPageEntry() {
		return this.content.locatePage();
	}

	@Override
	public int offset() {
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
		return "BlockCopy[" + this.index + ", length " + this.offset() + "]";
	}
}
