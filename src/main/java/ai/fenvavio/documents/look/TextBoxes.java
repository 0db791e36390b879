package ai.fenvavio.documents.look;

import ai.fenvavio.documents.exception.MaskingException;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * The text boxes of a model: where a box is anchored, the range of its
 * blocks and its width and height where known.
 */
public record TextBoxes(List<TextBox> textBoxes) {
	public TextBoxes {
		Objects.requireNonNull(textBoxes, "textBoxes");

		textBoxes = List.copyOf(textBoxes);
	}

	/**
	 * Where a text box stands: the point of its anchor, the range of the
	 * box's blocks, and its width and height, which are 0 or more where given.
	 */
	public record TextBox(Point anchor, BlockSpan blocks, OptionalInt width,
																												 OptionalInt height) {
		public TextBox {
			Objects.requireNonNull(anchor, "anchor");
			Objects.requireNonNull(blocks, "blocks");
			Objects.requireNonNull(width, "width");
			Objects.requireNonNull(height, "height");

			// An empty width or height counts as 0 and passes; only a given negative size is
			// refused.
			if(width.orElse(0) < 0 || height.orElse(0) < 0){
				throw new MaskingException(
						"A text box's width and height are 0 or more");
			}
		}
	}
}
