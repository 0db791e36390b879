package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.look.BlockSpan;
import ai.fenvavio.documents.look.Comments;
import ai.fenvavio.documents.look.Notes;
import ai.fenvavio.documents.look.Point;
import ai.fenvavio.documents.look.TextBoxes;

import java.util.Set;

/**
 * Checks that the notes, comments and text boxes of a model's look refer to blocks and
 * points the model has.
 */
final class LookReferences {
	private final DocumentModel model;

	private LookReferences(DocumentModel model) {
		this.model = model;
	}

	/**
	 * Throws on the first bad reference found: notes first, then comments, then text boxes.
	 */
	static void check(DocumentModel model) {
		final LookReferences refs = new LookReferences(model);

		refs.checkNotes(model.getLook().getNotes());
		refs.checkComments(model.getLook().getComments());
		refs.checkTextBoxes(model.getLook().getTextBoxes());
	}

	private void checkNotes(Notes notes) {
		for(Notes.Note note : notes.notes()){
			// The span must lie within the model and start at a block of the item's kind before
			// its mark is checked.
			checkBlockRef(note.blocks(), Item.NOTE);

			// The mark stands before the note's own blocks.
			checkPointRef(note.mark(), Item.NOTE);
			checkPointWithinBlock(note.mark(), note.blocks(), Item.NOTE);
		}
	}

	private void checkComments(Comments comments) {
		for(Comments.Comment comment : comments.comments()) {
			checkBlockRef(comment.blocks(), Item.COMMENT);
			// A comment has both its own blocks and the span it covers, and both must name blocks
			// the model has.
			checkPointRef(comment.end(), Item.COMMENT);

			// The point stands before the comment's own blocks.
			checkPointRef(comment.start(), Item.COMMENT);
			checkPointWithinBlock(comment.start(), comment.blocks(), Item.COMMENT);
		}
	}

	private void checkTextBoxes(TextBoxes textBoxes) {
		for(TextBoxes.TextBox textBox : textBoxes.textBoxes()) {
			checkBlockRef(textBox.blocks(), Item.TEXT_BOX);

			// The anchor stands before the text box's own blocks.
			checkPointRef(textBox.anchor(), Item.TEXT_BOX);
			checkPointWithinBlock(textBox.anchor(), textBox.blocks(), Item.TEXT_BOX);
		}
	}

	private void checkBlockRef(BlockSpan span, Item item) {
		// Only the end is tested against the block count, and start is then read from the model.
		if(span.end() >= this.model.blockCount()){
			throw error(item, "names a block the model does not have");
		}
		// Only the first block's kind is checked; later blocks of the span may be of any kind.
		if(!item.firstBlockKinds.contains(this.model.getBlock(span.start()).getKind())){
			throw error(item, "starts at a block of another kind");
		}
	}

	private void checkPointRef(Point point, Item item) {
		if(point.blockOrdinal() >= this.model.blockCount()){
			throw error(item, "stands at a block the model does not have");
		}
		// A point may sit at the very end of its block, one past the last character, but not
		// beyond it.
		final Block block = this.model.getBlock(point.blockOrdinal());
		// The end is valid, and a surrogate pair cannot be split either.
		if(point.index() > block.offset()
				|| block.isInsideSurrogatePair(new Range.Offset(point.index()))){
			throw error(item, "stands at a point its block's text does not have");
		}
	}

	private static void checkPointWithinBlock(Point point, BlockSpan span, Item item) {
		// The mark must come in an earlier block than the item's first block; a mark in the same
		// block is refused.
		if(point.blockOrdinal() >= span.start()){
			throw error(item, "stands in or after its own blocks");
		}
	}

	private static MaskingException error(Item item, String problem) {
		return new MaskingException("A " + item.label + " of the look " + problem);
	}

	/**
	 * The items of the look that refer into the model, and the kinds their first block may have.
	 */
	private enum Item {
		/**
		 * A note may start at either a footnote or an endnote block, whatever its endnote flag
		 * says.
		 */
		NOTE("note", Set.of(BlockKind.FOOTNOTE, BlockKind.ENDNOTE)),
		COMMENT("comment", Set.of(BlockKind.COMMENT)),
		TEXT_BOX("text box", Set.of(BlockKind.TEXT_BOX));

		/** The label used in error messages. */
		private final String label;

		/** The kinds the first block of the item's blocks may have. */
		private final Set<BlockKind> firstBlockKinds;

		Item(String label, Set<BlockKind> firstBlockKinds) {
			this.label = label;
			this.firstBlockKinds = firstBlockKinds;
		}
	}
}
