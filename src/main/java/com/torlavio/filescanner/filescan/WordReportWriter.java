/*
 * Writes the words from a WordCollector to an Excel workbook, one row per word, showing its offset
 * span and its best category details. The constructor takes the word list, and write builds a
 * sheet named Words and saves it to the given path.
 */
package com.torlavio.filescanner.filescan;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

@Slf4j
public class WordReportWriter {

    private final List<WordToken> words;

    private final XSSFWorkbook workbook;

    public WordReportWriter(WordCollector collector) {
        Objects.requireNonNull(collector, "Word collector is null");
        this.words = collector.getWords();
        Objects.requireNonNull(words, "List of words is null");
        this.workbook = new XSSFWorkbook();
    }

    /**
     * Errors are logged with their message only and are not rethrown, so a failure shows only in
     * the log; call this once per instance, because a second call tries to add another sheet named
     * Words.
     */
    public void write(String filePath) {
        try {
            populateSheet();
            try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
                workbook.write(outputStream);
            }
        } catch (Exception e) {
            log.error("Failed to write report to " + filePath + ": " + e.getMessage());
        }
    }

    private void populateSheet() {
        XSSFSheet sheet = workbook.createSheet("Words");
        int rowIndex = 0;

        int columnIndex = 0;
        for (WordToken token : words) {
            Row row = sheet.createRow(rowIndex++);
            int columnIndex2 = 0;
            // rowIndex was already incremented, so the number in the first column starts at 1.
            row.createCell(columnIndex2++).setCellValue(rowIndex);
            row.createCell(columnIndex2++).setCellValue(token.getText());
            // The span runs from the first position's start to the last position's end, with -1
            // for both when there are no positions; the category, label and score cells are empty
            // without a profile or best category.
            row.createCell(columnIndex2++).setCellValue(token.getPositions().isEmpty() ? -1 : token.getPositions().get(0).getStartOffset());
            row.createCell(columnIndex2++).setCellValue(token.getPositions().isEmpty() ? -1 : token.getPositions().get(token.getPositions().size() - 1).getEndOffset());
            row.createCell(columnIndex2++).setCellValue(token.getProfile() != null && token.getProfile().getBestCategory() != null ? token.getProfile().getBestCategory().name() : "");
            row.createCell(columnIndex2++).setCellValue(token.getProfile() != null && token.getProfile().getLabel() != null ? token.getProfile().getLabel() : "");
            row.createCell(columnIndex2++).setCellValue(token.getProfile() != null && token.getProfile().getBestCategory() != null ? String.valueOf(token.getProfile().getScore(token.getProfile().getBestCategory())) : "");
            columnIndex = Math.max(columnIndex, columnIndex2);
        }
        // Fit columns to their content, capped at a fixed maximum width
        for (int i = 0; i < columnIndex; i++) {
            // POI widths are in 1/256 of a character, so the cap of 5000 is about 19.5 characters;
            // with no words, columnIndex stays 0 and no column is sized.
            sheet.autoSizeColumn(i);
            if (sheet.getColumnWidth(i) > 5000) {
                sheet.setColumnWidth(i, 5000);
            }
        }
    }

}
