package ai.fenvavio.documents.model;

import ai.fenvavio.documents.internal.store.XmlNode;

/**
 * Where a block's text comes from: a store reference and a position.
 */
public final class BlockSource{
	/**
	 * The store reference.
	 */
	private final XmlNode store;

	/**
	 * The position of the block.
	 */
	private final int position;

	private BlockSource(XmlNode store, int position) {
		this.store = store;
		this.position = position;
	}

	/**
	 * A source with no store reference.
	 * @param position the position.
	 * @return the source.
	 */
	public static BlockSource at(int position){
		// Uses the empty node when the block has no store reference.
		return new BlockSource(XmlNode.EMPTY, position);
	}

	/**
	 * A source with a named store reference.
	 * @param boundary the name of the reference.
	 * @param position the position.
	 * @return the source.
	 */
	public static BlockSource atNamed(String boundary, int position){
		// The name is held as a text node.
		return new BlockSource(new XmlNode.XmlText(boundary), position);
	}

	/**
	 * A source with a store reference made of two values.
	 * @param rangeLabel the identifier of the range.
	 * @param position   the position.
	 * @param boundary   the second value of the reference.
	 * @return the source.
	 */
	public static BlockSource atRanged(String rangeLabel, int position, String boundary) {
		// The two values are held as one attribute node, name first then boundary.
		return new BlockSource(new XmlNode.XmlAttribute(rangeLabel, boundary), position);
	}

	XmlNode getStore() {
		return store;
	}

	int getPosition() {
		return position;
	}
}
