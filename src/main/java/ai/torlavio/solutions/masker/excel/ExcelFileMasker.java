/*
 * Writes a masked or highlighted copy of an .xlsx file. mask resolves the options, clears the
 * target and copies the file unchanged when there are no positions. Otherwise it reads the sheets
 * through ExcelCells, maps positions to cell spans and keys them by cell. In highlight mode every
 * hit cell is only coloured. Otherwise each hit cell's text is masked inside its spans, date cells
 * are masked whole, and the cell is coloured only if a colour is configured. The workbook is
 * written to the target while it is still open.
 */
package ai.torlavio.solutions.masker.excel;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskingStrategy;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Masks Excel cells by overlapping text spans.
 */
@Slf4j
public final class ExcelFileMasker implements MaskingStrategy {

    @Override
    public void mask(Path source, Path target, List<TextPosition> positions, MaskOptions options) throws Exception {
        // Null options fall back to plain masking.
        MaskOptions opts = options != null ? options : MaskOptions.ofMask();
        // The old target is removed first, so a failure while reading the workbook leaves no stale
        // output.
        Files.deleteIfExists(target);

        // With nothing to mask, the bytes are copied and the workbook is never parsed.
        if (positions == null || positions.isEmpty()) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }

        try (InputStream in = Files.newInputStream(source);
             Workbook wb = new XSSFWorkbook(in)) {
            List<ExcelCells.SheetData> sheets = ExcelCells.readSheets(wb);
            List<CellSpan> spans = ExcelCells.toSpans(sheets, positions);
            // Highlight mode only needs to know whether a cell was hit, so a set of keys is
            // enough.
            Set<String> keys = spans.stream().map(ExcelCells::key).collect(Collectors.toSet());

            // Highlight mode takes precedence and leaves cell text untouched.
            if (opts.isHighlight()) {
                maskByHits(wb, keys, opts);
            } else {
                // All spans of one cell are grouped so that several hits in the same cell are
                // masked in one pass.
                Map<String, List<CellSpan>> byCell = spans.stream().collect(Collectors.groupingBy(ExcelCells::key));
                maskByPositions(wb, byCell, opts);
            }

            // Writing happens inside the workbook's try block because the workbook must still be
            // open to be serialized.
            try (FileOutputStream out = new FileOutputStream(target.toFile())) {
                wb.write(out);
            }
        }
    }

    /**
     * Only physically present rows and cells are visited. The key built here must match the format
     * ExcelCells.key produces, or no cell is found.
     */
    private static void maskByPositions(Workbook wb, Map<String, List<CellSpan>> byCell, MaskOptions opts) {
        for (Sheet sheet : wb) {
            int sheetIdx = wb.getSheetIndex(sheet);
            for (Row row : sheet) {
                int rowIdx = row.getRowNum();
                for (Cell cell : row) {
                    int colIdx = cell.getColumnIndex();
                    List<CellSpan> spans = byCell.get(sheetIdx + "-" + rowIdx + "-" + colIdx);
                    if (spans == null || spans.isEmpty()) {
                        continue;
                    }
                    maskCell(cell, spans, opts);
                }
            }
        }
    }

    /**
     * Uses the same cell walk and key format as maskByPositions, but each matching cell is only
     * coloured.
     */
    private static void maskByHits(Workbook wb, Set<String> keys, MaskOptions opts) {
        for (Sheet sheet : wb) {
            int sheetIdx = wb.getSheetIndex(sheet);
            for (Row row : sheet) {
                int rowIdx = row.getRowNum();
                for (Cell cell : row) {
                    int colIdx = cell.getColumnIndex();
                    if (keys.contains(sheetIdx + "-" + rowIdx + "-" + colIdx)) {
                        highlight(cell, opts);
                    }
                }
            }
        }
    }

    /**
     * A cell is rewritten only when its text actually changes, so untouched cells keep their type,
     * formula and hyperlink.
     */
    private static void maskCell(Cell cell, List<CellSpan> spans, MaskOptions opts) {
        // Date-formatted numbers are masked whole, whatever spans hit them.
        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            maskDateCell(cell, opts);
            return;
        }

        String value = ExcelCells.textOf(cell);
        if (value == null || value.isEmpty()) {
            return;
        }

        String masked = maskText(value, spans, opts);
        if (!value.equals(masked)) {
            clearHyperlink(cell);
            // The formula is dropped so the cell holds only the masked string.
            if (cell.getCellType() == CellType.FORMULA) {
                cell.removeFormula();
            }
            cell.setCellValue(masked);
            // A masked cell is coloured only when a colour is set, whereas highlight mode falls
            // back to yellow.
            if (opts.getHighlightColor() != null) {
                highlight(cell, opts);
            }
        }
    }

    /**
     * Returns the source unchanged when masking is off, which makes maskCell skip the cell.
     * Offsets are clamped to the text and whitespace is kept. For example, "Jo Do" with span 0..5
     * and '*' becomes "** **", and span 3..10 on an 8-character text masks indices 3 to 7.
     * Overlapping spans simply mask the same characters again.
     */
    private static String maskText(String source, List<CellSpan> spans, MaskOptions opts) {
        if (!opts.isMask()) {
            return source;
        }
        StringBuilder sb = new StringBuilder(source);
        for (CellSpan span : spans) {
            int s = Math.max(0, span.startOffset());
            int e = Math.min(sb.length(), span.endOffset());
            for (int i = s; i < e; i++) {
                if (!Character.isWhitespace(sb.charAt(i))) {
                    sb.setCharAt(i, opts.getMaskChar());
                }
            }
        }
        return sb.toString();
    }

    /**
     * The colour name is trimmed and upper-cased, then matched against IndexedColors constants,
     * e.g. " light_green " becomes LIGHT_GREEN. An unknown name logs a warning and leaves the cell
     * style as it was.
     */
    private static void highlight(Cell cell, MaskOptions opts) {
        IndexedColors color;
        if (opts.getHighlightColor() == null) {
            color = IndexedColors.YELLOW;
        } else {
            try {
                color = IndexedColors.valueOf(opts.getHighlightColor().trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                log.warn("Unknown highlight color '{}'. Highlight skipped.", opts.getHighlightColor());
                return;
            }
        }

        // Styles are shared across cells, so editing the existing style would recolour
        // unrelated cells; a matching style is reused, or a new one is created when none exists.
        Map<String, Object> props = new HashMap<>();
        props.put(CellUtil.FILL_FOREGROUND_COLOR, color.getIndex());
        props.put(CellUtil.FILL_PATTERN, FillPatternType.SOLID_FOREGROUND);
        // Only the fill colour and pattern are changed; the cell's other style properties are
        // kept.
        CellUtil.setCellStyleProperties(cell, props);
    }

    /**
     * The mask length follows the raw text, e.g. 10 characters give ten mask characters. The
     * numeric date is replaced by a string, so date formatting no longer applies to it.
     */
    private static void maskDateCell(Cell cell, MaskOptions opts) {
        String raw = ExcelCells.rawTextOf(cell);
        if (raw == null || raw.isEmpty()) {
            return;
        }
        char mc = opts.getMaskChar();
        char[] m = new char[raw.length()];
        Arrays.fill(m, mc);
        clearHyperlink(cell);
        cell.setCellValue(new String(m));
        if (opts.getHighlightColor() != null) {
            highlight(cell, opts);
        }
    }

    private static void clearHyperlink(Cell cell) {
        if (cell.getHyperlink() != null) {
            cell.removeHyperlink();
        }
    }

}
