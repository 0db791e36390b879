/*
 * Holds a block's label string, rejecting null; toString reveals only its length.
 */
package ai.fenvavio.documents.model;

import java.util.Objects;

public record BlockId(String value) {
	public BlockId {
		Objects.requireNonNull(value, "value");
	}

	@Override
	public String toString() {
		return "BlockId[length " + value.length() + "]";
	}
}
