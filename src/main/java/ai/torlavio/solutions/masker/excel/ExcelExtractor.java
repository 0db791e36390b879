/*
 * Reads an .xlsx workbook and turns each sheet into a table block of cell texts, paired with cell
 * spans for the given positions. The sheet data from ExcelCells.readSheets feeds both the span
 * mapping and the table building, so blocks and spans come from one read. The input stream and
 * workbook share one try-with-resources and are closed once the preview is built.
 */
package ai.torlavio.solutions.masker.excel;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.masker.PreviewStrategy;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Generates table preview blocks per sheet together with the matching cell spans.
 */
public final class ExcelExtractor implements PreviewStrategy {

    @Override
    public MaskPreview preview(Path source, List<TextPosition> positions, MaskOptions options) throws Exception {
        try (InputStream in = Files.newInputStream(source);
             Workbook wb = new XSSFWorkbook(in)) {
            List<ExcelCells.SheetData> sheets = ExcelCells.readSheets(wb);
            // When positions is null the spans are empty, but every sheet is still rendered as a
            // table.
            List<CellSpan> spans = positions == null ? List.of() : ExcelCells.toSpans(sheets, positions);
            List<MaskPreview.PreviewBlock> blocks = toSheets(sheets);
            return new MaskPreview(blocks, spans);
        }
    }

    private static List<MaskPreview.PreviewBlock> toSheets(List<ExcelCells.SheetData> sheets) {
        List<MaskPreview.PreviewBlock> out = new ArrayList<>();
        for (ExcelCells.SheetData sheet : sheets) {
            List<List<String>> matrix = new ArrayList<>();
            // Every row is padded to the sheet's widest extent, e.g. maxColumn 3 gives four
            // strings per row, with absent cells as empty strings.
            int columnsCount = sheet.maxColumn() + 1;
            // Rows run from 0 to maxRow inclusive, so a row missing from the rows map still
            // appears as a row of empty strings.
            for (int r = 0; r <= sheet.maxRow(); r++) {
                Map<Integer, ExcelCells.CellValue> row = sheet.rows().get(r);
                // Math.max keeps the initial capacity from going negative, which ArrayList would
                // reject.
                List<String> values = new ArrayList<>(Math.max(0, columnsCount));
                for (int c = 0; c < columnsCount; c++) {
                    ExcelCells.CellValue v = row == null ? null : row.get(c);
                    values.add(v == null ? "" : v.text());
                }
                matrix.add(values);
            }
            out.add(new MaskPreview.TableBlock(sheet.name(), matrix));
        }
        return out;
    }

}
