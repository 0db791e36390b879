/*
 * Builds the review preview of a CSV file. It holds one table block titled with the file name,
 * containing the parsed rows as they are, plus the cell spans that the given positions map to.
 */
package ai.torlavio.solutions.masker.csv;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.masker.MaskPreview.PreviewBlock;
import ai.torlavio.solutions.masker.MaskPreview.TableBlock;
import ai.torlavio.solutions.masker.PreviewStrategy;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class CsvPreviewer implements PreviewStrategy {

    @Override
    public MaskPreview preview(Path source, List<TextPosition> positions, MaskOptions options) throws Exception {
        var rows = CsvTables.readRows(source, CsvFormat.read(source));
        // Null positions give an empty span list instead of failing.
        var spans = positions == null ? List.<CellSpan>of() : CsvTables.toSpans(rows, positions);
        // Rows that are null become empty lists, so the table has one entry per parsed row.
        var cells = rows.stream().map(row -> row == null ? List.<String>of() : Arrays.asList(row)).collect(Collectors.toList());
        var blocks = List.<PreviewBlock>of(new TableBlock(source.getFileName().toString(), cells));
        return new MaskPreview(blocks, spans);
    }
}
