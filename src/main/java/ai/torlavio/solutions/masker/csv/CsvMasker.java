/*
 * Writes a masked copy of a CSV file. It detects the charset, separator and line ending, parses
 * the rows through CsvTables, and maps the positions onto cell spans. It then overwrites each span
 * inside the parsed cells and re-serializes every row in the detected format.
 */
package ai.torlavio.solutions.masker.csv;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.CharsetDetector;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskingStrategy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class CsvMasker implements MaskingStrategy {

    @Override
    public void mask(Path source, Path output, List<TextPosition> positions, MaskOptions options) throws Exception {
        var format = CsvFormat.read(source);
        var rows = CsvTables.readRows(source, format);
        var spans = positions == null ? List.<CellSpan>of() : CsvTables.toSpans(rows, positions);
        var maskChar = CharsetDetector.safeMaskChar(options.getMaskChar(), format.charset());

        // Groups spans by 1-based row, then by column, so the loops below look up i + 1 and j + 1.
        // Several spans in the same cell stay together in one list.
        var spanByRowAndCol = spans.stream().collect(Collectors.groupingBy(CellSpan::row, Collectors.groupingBy(CellSpan::column)));
        for (int i = 0; i < rows.size(); i++) {
            var row = spanByRowAndCol.get(i + 1);
            if (row == null) continue;
            var cells = rows.get(i);
            for (int j = 0; j < cells.length; j++) {
                var cellSpans = row.get(j + 1);
                if (cellSpans == null || cells[j] == null) continue;
                // Replaces the cell inside the row array itself, so serialize later writes the
                // masked value.
                cells[j] = maskRanges(cells[j], cellSpans, maskChar);
            }
        }
        // Builds the whole output in memory and encodes it with the detected charset; safeMaskChar
        // above picked a mask character that charset can encode.
        Files.write(output, serialize(rows, format).getBytes(format.charset()));
    }

    private static String serialize(List<String[]> rows, CsvFormat format) {
        var out = new StringBuilder();
        for (var row : rows) {
            for (int i = 0; i < row.length; i++) {
                if (i > 0) out.append(format.separator());
                out.append(quoteField(row[i], format.separator()));
            }
            out.append(format.newline());
        }
        return out.toString();
    }

    /**
     * A null or empty field is written as nothing. A quoted field has its inner quotes doubled, so
     * a"b becomes "a""b".
     */
    private static String quoteField(String value, char separator) {
        if (value == null || value.isEmpty()) return "";
        var needsQuotes = value.indexOf(separator) >= 0
            || value.indexOf('"') >= 0
            || value.indexOf('\n') >= 0
            || value.indexOf('\r') >= 0;
        if (!needsQuotes) return value;
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static String maskRanges(String value, List<CellSpan> spans, char mask) {
        var chars = value.toCharArray();
        for (var span : spans) {
            for (int i = span.startOffset(); i < span.endOffset(); i++) {
                // Whitespace inside a span is kept. For example, "John Doe" with span 0..8 and
                // mask '#' becomes "#### ###". toSpans already clamped the offsets to the cell
                // length.
                if (!Character.isWhitespace(chars[i])) chars[i] = mask;
            }
        }
        return new String(chars);
    }
}
