package ai.fenvavio.documents.look;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * The tables of a model: where each block's cell stands, the column widths
 * of each table, the look of the cells and which rows are header rows.
 */
public record Tables(List<BlockCell> blockCells,
					 List<Grid> grids,
					 List<CellLook> cellLooks,
					 List<HeaderRow> headerRows) {
	public Tables {
		Objects.requireNonNull(blockCells, "blockCells");
		Objects.requireNonNull(grids, "grids");
		Objects.requireNonNull(cellLooks, "cellLooks");
		Objects.requireNonNull(headerRows, "headerRows");

		// All four lists are copied, so a built table look cannot change and holds no nulls.
		blockCells = List.copyOf(blockCells);
		grids = List.copyOf(grids);
		cellLooks = List.copyOf(cellLooks);
		headerRows = List.copyOf(headerRows);
	}

	/**
	 * Where a cell sits in a table, given by the block ordinal it belongs to.
	 */
	public record BlockCell(int order, int gridIndex, CellPosition spot, int span) {
		public BlockCell {
			Objects.requireNonNull(spot, "spot");
		}

		/**
		 * Whether another cell stands in the same table - identified by
		 * its grid index - at the same row.
		 */
		public boolean isSameRow(BlockCell other) {
			// Cells of different tables can share a row number, so the grid index must match too.
			return this.gridIndex == other.gridIndex && this.spot.row() == other.spot.row();
		}
	}

	/**
	 * At which row and column a cell stands, and how many rows and columns
	 * it spans.
	 */
	public record CellPosition(int row, int column, int rowSpan, int columnSpan) {
	}

	/**
	 * The column widths of a table.
	 */
	public record Grid(int index, List<Integer> columnWidths) {
		public Grid {
			Objects.requireNonNull(columnWidths, "columnWidths");

			columnWidths = List.copyOf(columnWidths);
		}
	}

	/**
	 * A cell's appearance bound to its position: its width where it has one,
	 * the borders around it, and its fill.
	 */
	public record CellLook(int row, int column, int span, OptionalInt width, List<Border> borders,
						   Optional<Colour> fill) {
		public CellLook {
			Objects.requireNonNull(width, "width");
			Objects.requireNonNull(borders, "borders");
			Objects.requireNonNull(fill, "fill");

			// Width and fill stay optional; only the border list needs copying.
			borders = List.copyOf(borders);
		}

		@Override
		public String toString() {
			return "CellLook[" + row + ", " + column + ", " + span + "]";
		}
	}

	/**
	 * A row of a table that is a header row.
	 */
	public record HeaderRow(int gridIndex, int rowIndex) {
	}
}
