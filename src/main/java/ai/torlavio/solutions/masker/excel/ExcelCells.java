package ai.torlavio.solutions.masker.excel;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;
import com.torlavio.filescanner.documents.XlsxScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.experimental.UtilityClass;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reading and span mapping for an Excel (.xlsx) workbook. Shared by {@link ExcelFileMasker} and
 * {@link ExcelExtractor}. Cell text follows the rules the xlsx scanner reads cells with, so the
 * offsets of its positions line up with the text here; sheet, row and column are 0-based, as the
 * scanner writes them.
 */
@UtilityClass
public final class ExcelCells {

    private static final DataFormatter formatter = new DataFormatter();

    /** The text of one cell, as the scanner read it. */
    public record CellValue(String text) {
    }

    /** One sheet: its cells with text by row and column, and the highest row and column holding one (-1 when none). */
    public record SheetData(String name, Map<Integer, Map<Integer, CellValue>> rows, int maxRow, int maxColumn) {
    }

    /** Reads every sheet in workbook order; cells without text are left out. */
    public static List<SheetData> readSheets(Workbook wb) {
        List<SheetData> sheets = new ArrayList<>();
        for (Sheet sheet : wb) {
            // Tree maps keep rows and columns in ascending order when iterated.
            Map<Integer, Map<Integer, CellValue>> rows = new TreeMap<>();
            int maxRow = -1;
            int maxColumn = -1;
            for (Row row : sheet) {
                for (Cell cell : row) {
                    // Uses textOf, not rawTextOf, so the stored text is the one the scanner's
                    // offsets count in.
                    String text = textOf(cell);
                    // Cells without text are left out of both the map and the maxima, so a sheet
                    // without text keeps -1.
                    if (text == null || text.isEmpty()) {
                        continue;
                    }
                    rows.computeIfAbsent(row.getRowNum(), r -> new TreeMap<>()).put(cell.getColumnIndex(), new CellValue(text));
                    maxRow = Math.max(maxRow, row.getRowNum());
                    maxColumn = Math.max(maxColumn, cell.getColumnIndex());
                }
            }
            sheets.add(new SheetData(sheet.getSheetName(), rows, maxRow, maxColumn));
        }
        return sheets;
    }

    /** Maps the positions onto cell spans, skipping positions that do not point at a cell with text. */
    public static List<CellSpan> toSpans(List<SheetData> sheets, List<TextPosition> positions) {
        List<CellSpan> spans = new ArrayList<>();
        // The span keeps the position's index i, so it still traces back to its position when
        // others are skipped.
        for (int i = 0; i < positions.size(); i++) {
            TextPosition position = positions.get(i);
            int sheetIndex = position.getContainerIdx();
            // A sheet index out of range is skipped rather than failing the whole mapping.
            if (sheetIndex < 0 || sheetIndex >= sheets.size()) continue;
            Map<Integer, CellValue> row = sheets.get(sheetIndex).rows().get(position.getRowIdx());
            CellValue cell = row == null ? null : row.get(position.getColumnIdx());
            if (cell == null) continue;
            String text = cell.text();
            // Offsets are clamped to the cell text; an empty or inverted range is skipped.
            int start = Math.max(0, position.getStartOffset());
            int end = Math.min(text.length(), position.getEndOffset());
            if (start >= end) continue;
            spans.add(new CellSpan(i, sheetIndex, position.getRowIdx(), position.getColumnIdx(), start, end,
                    text.substring(start, end), position.getTextType()));
        }
        return spans;
    }

    /** "sheet-row-column" with 0-based indexes, the key ExcelFileMasker looks cells up by. */
    public static String key(CellSpan span) {
        // For example, the first sheet, row 5, column C gives "0-4-2".
        return span.sheetIndex() + "-" + span.row() + "-" + span.column();
    }

    /** The cell text the scanner reads, by the xlsx scanner's own rules; "" for a missing or unreadable cell. */
    public static String textOf(Cell cell) {
        // Deferring to the scanner keeps the offsets of its positions valid against this text.
        return XlsxScanner.cellText(cell);
    }

    /** The text the cell shows, e.g. a date in its display format. */
    public static String rawTextOf(Cell cell) {
        // A null cell gives "".
        return cell == null ? "" : formatter.formatCellValue(cell);
    }
}
