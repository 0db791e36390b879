package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import java.util.List;
import java.util.OptionalInt;

/**
 * One row of a document view. {@link #index()} is the position of the row;
 * {@link #ids()} lists the blocks it shows.
 */
public sealed interface ViewRow
	permits ViewRow.TextRow, ViewRow.TableRow, ViewRow.FrameRow, ViewRow.EmptyRow {

	int index();

	List<Integer> ids();

	/** The same row at another position. */
	ViewRow withIndex(int index);

	/** Where the text of a row comes from. */
	enum Role {BODY, HEADER, FOOTER, NOTE, COMMENT, TEXT_BOX}

	/** A row showing a single block. */
	record TextRow(int index, int line, Role role) implements ViewRow {

		@Override public List<Integer> ids() {
			// A text row shows exactly the one block given by line.
			return List.of(line);
		}

		public boolean isHeaderOrFooter() {
			return role == Role.HEADER || role == Role.FOOTER;
		}

		public TextRow copyAt(final int index) {
			// Every field except the position is kept, so moving a row leaves its content
			// untouched.
			return new TextRow(index, this.line, this.role);
		}

		@Override public ViewRow withIndex(final int index) {
			return copyAt(index);
		}
	}

	/** A table row made of column spans. */
	record TableRow(int index, int startLine, int endLine, int columnCount, List<Span> spans, int alphabetCount)
		implements ViewRow {

		public TableRow {
			// The spans are copied, so the row keeps its own list whatever the caller does
			// afterward.
			spans = List.copyOf(spans);
		}

		@Override public List<Integer> ids() {
			// The ids come from the spans in order, so a table row shows every block of each
			// column span.
			return spans.stream().flatMap(s -> s.ids().stream()).toList();
		}

		public TableRow copyAt(final int index) {
			return new TableRow(index, this.startLine, this.endLine, this.columnCount, this.spans, this.alphabetCount);
		}

		@Override public ViewRow withIndex(final int index) {
			return copyAt(index);
		}
	}

	/** A span of columns in a table row, with the blocks it shows. */
	record Span(int start, int end, List<Integer> ids) {

		public Span {
			ids = List.copyOf(ids);
		}
	}

	/** The kind of a frame. */
	enum FrameKind {TEXT_BOX, CHART, DIAGRAM}

	/** A text box, chart or diagram, with the blocks it shows. */
	record FrameRow(int index, FrameKind kind, List<Integer> ids, OptionalInt firstLine, OptionalInt lastLine)
		implements ViewRow {

		public FrameRow {
			ids = List.copyOf(ids);
		}

		public FrameRow copyAt(final int index) {
			// The id list is shared with the copy; it is already immutable, so sharing it is
			// harmless.
			return new FrameRow(index, this.kind, this.ids, this.firstLine, this.lastLine);
		}

		@Override public ViewRow withIndex(final int index) {
			return copyAt(index);
		}
	}

	/** A row that shows no blocks. */
	record EmptyRow(int index) implements ViewRow {

		@Override public List<Integer> ids() {
			// An empty row has no ids, so nothing can claim it.
			return List.of();
		}

		public EmptyRow copyAt(final int index) {
			return new EmptyRow(index);
		}

		@Override public ViewRow withIndex(final int index) {
			return copyAt(index);
		}
	}
}
