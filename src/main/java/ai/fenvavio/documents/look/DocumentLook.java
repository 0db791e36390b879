package ai.fenvavio.documents.look;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The look of a document: pages, paragraphs, tables, images, notes, comments,
 * text boxes, off-page content and drawings.
 */
public record DocumentLook(Pages pages,
						   Paragraphs paragraphs,
						   Tables tables,
						   Images images,
						   Notes notes,
						   Comments comments,
						   TextBoxes textBoxes,
						   List<OffPage> offPage,
						   Drawings drawings) {
	public DocumentLook {
		Objects.requireNonNull(pages, "pages");
		Objects.requireNonNull(paragraphs, "paragraphs");
		Objects.requireNonNull(tables, "tables");
		Objects.requireNonNull(images, "images");
		Objects.requireNonNull(notes, "notes");
		Objects.requireNonNull(comments, "comments");
		Objects.requireNonNull(textBoxes, "textBoxes");
		Objects.requireNonNull(offPage, "offPage");
		Objects.requireNonNull(drawings, "drawings");

		// The list is copied so later changes to the caller's list, such as the builder's own,
		// never reach the record; the copy also refuses null elements.
		offPage = List.copyOf(offPage);
	}

	/**
	 * A look with no sections, paragraphs, tables or other items, no title page and the default
	 * paragraph style.
	 */
	public static DocumentLook empty(){
		return new Builder().build();
	}

	/**
	 * Builds a {@link DocumentLook} piece by piece.
	 */
	public static final class Builder {
		/**
		 * Each list keeps the order items were added in; build hands the lists on and the records
		 * copy them.
		 */
		private final List<Pages.Section> pages = new ArrayList<>();
		private final List<Paragraphs.Look> paragraphs = new ArrayList<>();
		private final List<Paragraphs.ListNumber> cells = new ArrayList<>();
		private final List<Tables.BlockCell> blockCells = new ArrayList<>();
		private final List<Tables.Grid> grids = new ArrayList<>();
		private final List<Tables.CellLook> cellLooks = new ArrayList<>();
		private final List<Tables.HeaderRow> headerRows = new ArrayList<>();
		private final List<Images.ImagePlace> imagePlaces = new ArrayList<>();
		/**
		 * Keyed by part name so that a picture part added twice is kept once; the linked map keeps
		 * first-added order.
		 */
		private final Map<String, Images.Picture> pictures = new LinkedHashMap<>();

		private final List<Notes.Note> notes = new ArrayList<>();

		private final List<Comments.Comment> comments = new ArrayList<>();
		private final List<TextBoxes.TextBox> textBoxes = new ArrayList<>();
		private final List<OffPage> offPage = new ArrayList<>();
		private final List<Drawings.Drawing> drawings = new ArrayList<>();
		private boolean titlePage;
		/**
		 * Starts at 0 and is handed out by nextSerial, so the first call returns 0, the next 1 and
		 * so on.
		 */
		private int nextSerial;
		private Paragraphs.ParagraphStyle paragraphDefaults =
				Paragraphs.ParagraphStyle.defaults();

		public Builder addSection(Pages.Section section) {
			this.pages.add(section);
			return this;
		}

		public Builder setTitlePage(){
			this.titlePage = true;
			return this;
		}

		public Builder setParagraphDefaults(Paragraphs.ParagraphStyle style) {
			this.paragraphDefaults = style;
			return this;
		}

		public Builder addParagraph(Paragraphs.Look look) {
			this.paragraphs.add(look);
			return this;
		}

		public Builder addListNumber(Paragraphs.ListNumber number) {
			this.cells.add(number);
			return this;
		}

		/**
		 * Returns the current value and then advances it, so every call within one builder gives a
		 * distinct number.
		 */
		public int nextSerial() {
			return this.nextSerial++;
		}

		public Builder addBlockCell(Tables.BlockCell blockCell) {
			this.blockCells.add(blockCell);
			return this;
		}

		public Builder addGrid(Tables.Grid grid) {
			this.grids.add(grid);
			return this;
		}

		public Builder addCellLook(Tables.CellLook cellLook) {
			this.cellLooks.add(cellLook);
			return this;
		}

		public Builder addHeaderRow(Tables.HeaderRow headerRow) {
			this.headerRows.add(headerRow);
			return this;
		}

		public Builder addImagePlace(Images.ImagePlace place) {
			this.imagePlaces.add(place);
			return this;
		}

		public Builder addPicture(Images.Picture picture) {
			// The first picture for a part name wins; later pictures with the same part are
			// dropped even if their bytes differ.
			this.pictures.putIfAbsent(picture.getPart(), picture);
			return this;
		}

		public Builder addNote(Notes.Note note) {
			this.notes.add(Objects.requireNonNull(note, "note"));
			return this;
		}

		public Builder addComment(Comments.Comment comment) {
			Objects.requireNonNull(comment, "comment");
			// Checked against the count before this comment is added, so the size passed is the
			// index this comment will take.
			Comments.checkAnswerOrder(comment, this.comments.size());
			this.comments.add(comment);
			return this;
		}

		/** How many comments are recorded so far. */
		public int commentCount() {
			return this.comments.size();
		}

		public Builder addTextBox(TextBoxes.TextBox box) {
			this.textBoxes.add(Objects.requireNonNull(box, "box"));
			return this;
		}

		public Builder addOffPage(OffPage page) {
			this.offPage.add(page);
			return this;
		}

		public Builder addDrawing(Drawings.Drawing drawing) {
			this.drawings.add(Objects.requireNonNull(drawing, "drawing"));
			return this;
		}

		/**
		 * The builder can be built more than once; each record copies the lists, so later
		 * additions do not change a look already built.
		 */
		public DocumentLook build() {
			return new DocumentLook(
					new Pages(this.pages, this.titlePage),
					new Paragraphs(this.paragraphDefaults, this.paragraphs, this.cells),
					new Tables(this.blockCells, this.grids, this.cellLooks, this.headerRows),
					new Images(this.imagePlaces, java.util.List.copyOf(this.pictures.values())),
					new Notes(this.notes),
					new Comments(this.comments),
					new TextBoxes(this.textBoxes),
					this.offPage,
					new Drawings(this.drawings));
		}
	}

	@Override
	public String toString(){
		// Counts only, so the text of the document does not appear in logs.
		return "DocumentLook[" + pages.sections().size() + " sections, "
				+ paragraphs.looks().size() + " paragraphs, "
				+ tables.blockCells().size() + " cells, " + images.pictures().size()
				+ " pictures, " + notes.notes().size() + " notes, "
				+ comments.comments().size() + " comments, " + textBoxes.textBoxes().size()
				+ " text boxes]";
	}

	/**
	 * Gets the pages of this documents look model.
	 * @return a section object of the documents look model.
	 */
	public Pages getPages() {
		return pages;
	}

	/**
	 * Gets the paragraphs of this documents look model.
	 * @return a paragraph object of the documents look model.
	 */
	public Paragraphs getParagraphs() {
		return paragraphs;
	}

	/**
	 * Gets the tables of this documents look model.
	 * @return a table object of the documents look model.
	 */
	public Tables getTables() {
		return tables;
	}

	/**
	 * Gets the images of this documents look model.
	 * @return an image object of the documents look model.
	 */
	public Images getImages() {
		return images;
	}

	/**
	 * Gets the notes of this documents look model.
	 * @return a note object of the documents look model.
	 */
	public Notes getNotes() {
		return notes;
	}

	/**
	 * Gets the comments of this documents look model.
	 * @return a comment object of the documents look model.
	 */
	public Comments getComments() {
		return comments;
	}

	/**
	 * Gets the text boxes of this documents look model.
	 * @return a text-box object of the documents look model.
	 */
	public TextBoxes getTextBoxes() {
		return textBoxes;
	}

	/**
	 * Gets the offPage objects of the documents look model.
	 * @return an off-page object of the documents look model.
	 */
	public List<OffPage> getOffPage() {
		return offPage;
	}

	/**
	 * Gets drawings of the documents.
	 * @return a drawings object.
	 */
	public Drawings getDrawings() {
		return drawings;
	}
}
