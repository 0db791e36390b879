package ai.fenvavio.documents.look;

import ai.fenvavio.documents.exception.MaskingException;

/**
 * A point in the text: a block ordinal and a character index in that block.
 */
public record Point(int blockOrdinal, int index) implements Comparable {

	public Point {
		// Both parts are 0 or more, so a point can never name a negative block or character.
		if(blockOrdinal < 0 || index < 0){
			throw new MaskingException(
					"A point's block ordinal and index are 0 or more");
		}
	}

	/**
	 * Compares two points by their block ordinal, then by their index.
	 * @return the number how the two points compare.
	 */
	public int compareOrder(Point other) {
		// Orders points the way text reads: block first, then the index within the block; for
		// example block 2 index 0 sorts after block 1 index 40.
		final int blocks = Integer.compare(this.blockOrdinal, other.blockOrdinal);

		return blocks != 0 ? blocks : Integer.compare(this.index, other.index);
	}

	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException when handed anything that is not a Point.
		return compareOrder((Point)o);
	}
}
