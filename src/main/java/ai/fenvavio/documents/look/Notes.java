package ai.fenvavio.documents.look;

import java.util.List;
import java.util.Objects;

/**
 * The notes of a model: for each note the point of its mark, the range of
 * its blocks and whether its mark is a custom mark.
 */
public record Notes(List<Note> notes) {
	public Notes {
		Objects.requireNonNull(notes, "notes");

		// Copied so the list cannot change after construction and holds no nulls.
		notes = List.copyOf(notes);
	}

	/**
	 * Where a note stands: the point of its mark, the range of the note's
	 * blocks, and whether its reference sets {@code w:customMarkFollows}.
	 */
	public record Note(Point mark, BlockSpan blocks, boolean customMark) {
		public Note {
			Objects.requireNonNull(mark, "mark");
			Objects.requireNonNull(blocks, "blocks");
		}
	}
}
