/*
 * Drives FileMasker over text, CSV, DOCX and XLSX files written into a temp folder, each time
 * masking one or two TextPosition spans and reading the output back to check that only those spans
 * changed. Positions follow each format's own counting: a line or paragraph number for text and
 * DOCX, 1-based row and column for CSV, 0-based sheet, row and column for XLSX, and an encoded key
 * for DOCX tables. The last test runs FilePreviewer on the same kind of positions and checks the
 * table view and cell spans it builds, with positions outside every cell dropped.
 */
package ai.torlavio.solutions.masker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.masker.docx.DocxPositions;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileMaskerTest {

    private static final String PESEL = "44051401359";
    /**
     * MASK is the default mask character repeated eleven times, the PESEL's length, which is what
     * an eleven-character span turns into.
     */
    private static final String MASK = String.valueOf(MaskOptions.ofMask().getMaskChar()).repeat(PESEL.length());

    @TempDir
    Path dir;

    @Test
    void masksOnlyTheGivenLineSpanInText() throws Exception {
        // Non-ASCII letters on both lines check that the output is still UTF-8 and that the first
        // line stays as it was.
        Path source = write("a.txt", "Pan Łukasz Żółkiewski\nPESEL 44051401359 numer\n");
        Path target = dir.resolve("masked.txt");

        FileMasker.mask(source, target, List.of(position(TextType.LINE, 2, 0, 0, 6, 17)));

        assertEquals("Pan Łukasz Żółkiewski\nPESEL " + MASK + " numer\n", Files.readString(target, StandardCharsets.UTF_8));
    }

    @Test
    void masksOnlyTheGivenCellInCsv() throws Exception {
        Path source = write("a.csv", "imię;pesel\nŁukasz;44051401359\nAnna;85031512345\n");
        Path target = dir.resolve("masked.csv");

        // rows and columns are 1-based for CSV
        FileMasker.mask(source, target, List.of(position(TextType.TABLE_CELL, 0, 2, 2, 0, 11)));

        // Row 2, column 2 is the second field of the second line, and offsets 0 to 11 cover the
        // whole value; the header and the third line keep their text.
        assertEquals("imię;pesel\nŁukasz;" + MASK + "\nAnna;85031512345\n", Files.readString(target, StandardCharsets.UTF_8));
    }

    @Test
    void masksOnlyTheGivenParagraphSpanInDocx() throws Exception {
        Path source = dir.resolve("a.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(source)) {
            doc.createParagraph().createRun().setText("Łukasz Żółkiewski");
            doc.createParagraph().createRun().setText("PESEL 44051401359 numer");
            doc.write(out);
        }
        Path target = dir.resolve("masked.docx");

        // body paragraphs are 1-based
        FileMasker.mask(source, target, List.of(position(TextType.PARA, 2, 0, 0, 6, 17)));

        // Only the second paragraph changes, and the first keeps its non-ASCII text.
        try (InputStream in = Files.newInputStream(target); XWPFDocument doc = new XWPFDocument(in)) {
            List<String> texts = doc.getParagraphs().stream().map(XWPFParagraph::getText).toList();
            assertEquals(List.of("Łukasz Żółkiewski", "PESEL " + MASK + " numer"), texts);
        }
    }

    @Test
    void masksOnlyTheGivenTableCellAfterATableOfOverAThousandCells() throws Exception {
        Path source = dir.resolve("tables.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(source)) {
            // The first table has 1001 one-cell rows, putting over a thousand cells before the
            // target, so the test shows the encoded key still picks the second table's first cell
            // and no cell of the first table.
            doc.createTable(1001, 1).getRow(1000).getCell(0).setText("Łukasz Żółkiewski");
            doc.createParagraph();
            doc.createTable(1, 1).getRow(0).getCell(0).setText("PESEL " + PESEL);
            doc.write(out);
        }
        Path target = dir.resolve("masked-tables.docx");

        // the first cell of the second table
        FileMasker.mask(source, target, List.of(position(TextType.TABLE_CELL, DocxPositions.encodeKey(2, 1, 1), 0, 0, 6, 17)));

        try (InputStream in = Files.newInputStream(target); XWPFDocument doc = new XWPFDocument(in)) {
            // The last row of the first table keeps its text, and in the second table offsets 6 to
            // 17 cover the number after "PESEL ".
            assertEquals("Łukasz Żółkiewski", doc.getTables().get(0).getRow(1000).getCell(0).getText());
            assertEquals("PESEL " + MASK, doc.getTables().get(1).getRow(0).getCell(0).getText());
        }
    }

    @Test
    void hyperlinkBetweenPlainRunsKeepsItsPlaceAndIsMaskedWhole() throws Exception {
        Path source = dir.resolve("link.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(source)) {
            XWPFParagraph para = doc.createParagraph();
            para.createRun().setText("PESEL ");
            // The link holds the number split by a tab into six and five digits, and sits between
            // two plain runs.
            XWPFHyperlinkRun link = para.createHyperlinkRun("https://example.com");
            link.setText(PESEL.substring(0, 6));
            link.addTab();
            link.setText(PESEL.substring(6));
            para.createRun().setText(" numer");
            doc.write(out);
        }
        Path target = dir.resolve("masked-link.docx");

        // The span ends at 18 rather than 17 because the tab inside the link counts as one
        // character: 6 for "PESEL ", 6 digits, 1 tab, 5 digits.
        FileMasker.mask(source, target, List.of(position(TextType.PARA, 1, 0, 0, 6, 18)));

        try (InputStream in = Files.newInputStream(target); XWPFDocument doc = new XWPFDocument(in)) {
            // The tab keeps its place with masked digits on both sides, and " numer" still
            // follows, so the link stayed between the plain runs.
            assertEquals("PESEL " + MASK.substring(0, 6) + "\t" + MASK.substring(6) + " numer",
                    doc.getParagraphs().getFirst().getText());
        }
    }

    @Test
    void masksOnlyTheGivenCellInXlsxWithScannerOffsets() throws Exception {
        Path source = writeWorkbook();
        // The first position is the whole number cell in row 1, column 1; the second masks only
        // the first four characters of the name in row 2, column 0.
        Path target = dir.resolve("masked.xlsx");

        // sheet, row and column are 0-based, as the xlsx scanner writes them
        FileMasker.mask(source, target, List.of(
                position(TextType.TABLE_CELL, 0, 1, 1, 0, 11),
                position(TextType.TABLE_CELL, 0, 2, 0, 0, 4)));

        // Row 1 column 0 is untouched, and the numeric cell beside the partly masked name still
        // reads as the number 0.12, since getNumericCellValue requires a numeric cell.
        try (InputStream in = Files.newInputStream(target); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("Łukasz", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(MASK, sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals(MASK.substring(0, 4) + " Nowak", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(0.12, sheet.getRow(2).getCell(1).getNumericCellValue());
        }
    }

    @Test
    void maskedFormulaCellStaysMaskedWhenRecalculated() throws Exception {
        Path source = dir.resolve("formula.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(source)) {
            // The formula joins two string literals, and evaluateAll stores its cached result in
            // the file, so both the formula and the cached value hold the word to be masked.
            wb.createSheet("Dane").createRow(0).createCell(0).setCellFormula("\"Jan \"&\"Kowalski\"");
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
            wb.write(out);
        }
        Path target = dir.resolve("masked-formula.xlsx");

        // the scanner reads a formula cell as its formula text, "Kowalski" at 8..16
        FileMasker.mask(source, target, List.of(position(TextType.TABLE_CELL, 0, 0, 0, 8, 16)));

        try (InputStream in = Files.newInputStream(target); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            // a spreadsheet program recalculates formulas on open
            Cell cell = wb.getSheetAt(0).getRow(0).getCell(0);
            // Passing an evaluator makes DataFormatter compute the formula again instead of
            // showing the cached value, so the word must be gone from the formula itself, not only
            // from the cached result.
            String shown = new DataFormatter().formatCellValue(cell, wb.getCreationHelper().createFormulaEvaluator());
            assertFalse(shown.contains("Kowalski"), shown);
        }
    }

    @Test
    void previewGivesTheSheetTableAndTheSpans() throws Exception {
        Path source = writeWorkbook();

        // Row 5, column 5 lies beyond the sheet's three rows and two columns.
        MaskPreview preview = FilePreviewer.preview(source, List.of(
                position(TextType.TABLE_CELL, 0, 1, 1, 0, 11),
                position(TextType.TABLE_CELL, 0, 5, 5, 0, 3)));

        // One TableBlock per sheet, named after the sheet, holding each row's cell texts in column
        // order.
        assertEquals(List.of(new MaskPreview.TableBlock("Dane", List.of(
                List.of("imię", "pesel"),
                List.of("Łukasz", PESEL),
                // the scanner reads a number as stored, not as shown ("12%")
                List.of("Anna Nowak", "0.12")))), preview.sections());
        // the position outside every cell gives no span
        assertEquals(List.of(new CellSpan(0, 0, 1, 1, 0, 11, PESEL, TextType.TABLE_CELL)), preview.spans());
    }

    /**
     * Writes one sheet of three rows: a header, a row with a name and the number stored as text,
     * and a row whose second cell is 0.12 styled as a percentage, so its shown and stored forms
     * differ.
     */
    private Path writeWorkbook() throws Exception {
        Path source = dir.resolve("a.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(source)) {
            Sheet sheet = wb.createSheet("Dane");
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("imię");
            header.createCell(1).setCellValue("pesel");
            Row first = sheet.createRow(1);
            first.createCell(0).setCellValue("Łukasz");
            first.createCell(1).setCellValue(PESEL);
            Row second = sheet.createRow(2);
            second.createCell(0).setCellValue("Anna Nowak");
            Cell share = second.createCell(1);
            share.setCellValue(0.12);
            CellStyle percent = wb.createCellStyle();
            percent.setDataFormat(wb.createDataFormat().getFormat("0%"));
            share.setCellStyle(percent);
            wb.write(out);
        }
        return source;
    }

    private Path write(String name, String content) throws Exception {
        // Writes as UTF-8 explicitly, the same charset the tests read results with.
        return Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8);
    }

    private static TextPosition position(TextType type, int container, int row, int column, int start, int end) {
        // The last TextPosition field is always null here; the second argument is the line,
        // paragraph, sheet or encoded DOCX table key, depending on the type and format.
        return new TextPosition(type, container, row, column, start, end, null);
    }
}
