package ai.torlavio.solutions.masker;

import ai.torlavio.solutions.commons.mapper.data.TextType;

/** An absolute span inside a single cell of a sheet (rows and columns are 1-based), carrying the cell text for preview. */
public record CellSpan(int listIndex, int sheetIndex, int row, int column, int startOffset, int endOffset, String text, TextType textType) {
}
