package ai.torlavio.solutions.masker.csv;

import static lombok.AccessLevel.PRIVATE;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReaderBuilder;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;

/** Reading and span mapping for a CSV document. Shared by {@link CsvMasker} and {@link CsvPreviewer}. */
@NoArgsConstructor(access = PRIVATE)
public final class CsvTables {

    /** Reads the document into raw rows with the detected format. */
    public static List<String[]> readRows(Path path, CsvFormat format) throws Exception {
        // The default opencsv parser handles quoting and multi-line quoted fields, so a row index
        // counts logical records, not physical lines.
        try (var reader = new CSVReaderBuilder(new InputStreamReader(Files.newInputStream(path), format.charset()))
            .withCSVParser(new CSVParserBuilder().withSeparator(format.separator()).build()).build()) {
            var rows = new ArrayList<String[]>();
            String[] row;
            while ((row = reader.readNext()) != null) rows.add(row);
            return rows;
        }
    }

    /** Maps the positions onto cell spans, skipping positions that do not point at an existing cell. */
    public static List<CellSpan> toSpans(List<String[]> rows, List<TextPosition> positions) {
        var spans = new ArrayList<CellSpan>();
        for (int i = 0; i < positions.size(); i++) {
            var position = positions.get(i);
            int row = position.getRowIdx();
            int col = position.getColumnIdx();
            if (row - 1 < 0 || row - 1 >= rows.size()) continue;
            var cells = rows.get(row - 1);
            if (cells == null || col - 1 < 0 || col - 1 >= cells.length || cells[col - 1] == null) continue;
            var cell = cells[col - 1];
            // Offsets are clamped to the cell, e.g. start -3 and end 99 on "abc" give the span
            // 0..3; an empty or inverted range is skipped.
            int start = Math.max(0, position.getStartOffset());
            int end = Math.min(cell.length(), position.getEndOffset());
            if (start >= end) continue;
            // listIndex records the position's index in the input list; sheetIndex is always 0 for
            // CSV.
            spans.add(new CellSpan(i, 0, row, col, start, end, cell.substring(start, end), position.getTextType()));
        }
        return spans;
    }
}
