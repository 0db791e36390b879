package com.torlavio.filescanner.documents;

import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.filescanner.filescan.AbstractFileScanner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Scans modern Microsoft Excel {@code .xlsx} files (Office Open XML / ZIP format
 * via Apache POI XSSF).
 *
 * <p>The file is opened as an {@link XSSFWorkbook} from the supplied
 * {@link InputStream}. All sheets are iterated, row-by-row, cell-by-cell, and
 * the text of each non-blank cell is forwarded to {@link #addText}. Cell text
 * is extracted by {@link #cellText}, which dispatches to a type-specific helper:</p>
 * <ul>
 *   <li>{@link CellType#STRING} — returned as-is via {@link Cell#getStringCellValue()}.</li>
 *   <li>{@link CellType#BOOLEAN} — output is {@code "true"} or {@code "false"}.</li>
 *   <li>{@link CellType#NUMERIC} — date-formatted cells are formatted by
 *       {@link #formatter}; for {@link XSSFCell}s a non-blank raw value is
 *       used in place of the display-formatted value.</li>
 *   <li>{@link CellType#FORMULA} — if the cached result is numeric the numeric
 *       rules above apply; otherwise the raw formula string is returned via
 *       {@link #formatter}.</li>
 *   <li>All other types (ERROR, BLANK, …) are passed to
 *       {@link #formatter}, which yields an empty string for blank cells.</li>
 * </ul>
 *
 * <p>Any exception thrown while reading an individual cell is caught, logged at
 * warning level, and replaced with an empty string so that a single corrupt cell
 * does not abort the entire scan.</p>
 *
 * @see XlsScanner
 * @see AbstractFileScanner
 */
@Slf4j
public class XlsxScanner extends AbstractFileScanner {

    /** Shared POI {@link DataFormatter} for cell value stringification. */
    private static final DataFormatter formatter = new DataFormatter();

	@Override
	protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath,
			ScanProgressListener listener, ScanSettings settings) {
		try (InputStream inputStream = new FileInputStream(filePath);) {
			return doScanStream(fileHandler, filePath, inputStream, listener, settings);
		} catch (AccessDeniedException ade) {
			FileScanResult result = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
			setFileDates(filePath, result);
			log.error("AccessDeniedException: {}", filePath);
			result.recordException(ade);
			return result;
		} catch (Exception e) {
			FileScanResult result = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
			setFileDates(filePath, result);
			log.error("Couldn't scan file: {}", filePath, e);
			result.recordException(e);
			return result;
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>Wraps the entire scan in a {@link XSSFWorkbook} try-with-resources so
	 * the POI workbook handle is always closed. {@link AccessDeniedException}
	 * and other exceptions are recorded on the result, and
	 * {@link OutOfMemoryError} is caught explicitly to handle large spreadsheets
	 * that exhaust available heap.</p>
	 */
	@Override
	protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath,
			InputStream stream, ScanProgressListener listener, ScanSettings settings) {
		FileScanResult scanResult = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
		setFileDates(filePath, scanResult, stream);

		// XSSF loads the whole package into memory, so large files can end in the OutOfMemoryError
		// branch below.
		try (Workbook workbook = new XSSFWorkbook(stream)) {
			for (Sheet sheet : workbook) {

				int sheetIndex = workbook.getSheetIndex(sheet);

				for (Row row : sheet) {

					// CHECK CANCELLATION
					if (listener != null && listener.isCancelled()) {
						listener.reportCurrentFile("Scan cancelled");
						log.info("Scan cancelled");
						scanResult.setStatus(Status.CANCEL);
						return scanResult;
					}

					// MAX ITERATION CHECK
					if (settings.getMaxIterationToStop() != -1 && batchCount > settings.getMaxIterationToStop()) {
						log.info("Too many iterations, scan stopped");
						scanResult.setStatus(Status.PARTIAL_SCAN);
						return scanResult;
					}

					for (Cell cell : row) {

						String text = cellText(cell);

						// Blank text, including the formatter's "" for blank cells, is never sent
						// to the pipeline.
						if (text != null && !text.isBlank()) {
							scanResult = addText(fileHandler, scanResult, text, listener, TextType.TABLE_CELL, sheetIndex,
									cell.getRowIndex(), cell.getColumnIndex());
						}
					}
				}

				// One sheet = one paragraph boundary
				scanResult = flushParagraphs(fileHandler, scanResult, listener);
			}

		} catch (java.nio.file.AccessDeniedException ade) {

			setFileDates(filePath, scanResult);
			log.error("Access denied: {}", filePath);
			scanResult.recordException(ade);

		} catch (OutOfMemoryError e) {

			log.error("OutOfMemoryError during XLSX scan", e);
			scanResult.recordError(e);
			scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
	
		} catch (Exception e) {

			setFileDates(filePath, scanResult);
			log.error("Couldn't scan file: {}", filePath, e);
			scanResult.recordException(e);
		}

		return scanResult;
	}

	/**
	 * Converts a POI {@link Cell} to a human-readable string, or an empty string
	 * for null/blank cells.
	 *
	 * <p>Per-cell exceptions are caught and logged; {@code null}-safe throughout.</p>
	 *
	 * @param cell the cell to extract text from; may be {@code null}
	 * @return text content, or {@code ""} for null/blank cells
	 */
	public static String cellText(Cell cell) {
		// For a null cell the result is "", which the caller's blank check then skips.
		if (cell == null) {
			return "";
		}

		try {
			return switch (cell.getCellType()) {
				case STRING -> cell.getStringCellValue();

				case BOOLEAN -> Boolean.toString(cell.getBooleanCellValue());

				case NUMERIC -> numericCellText(cell);

				case FORMULA -> formulaCellText(cell);

				// ERROR, BLANK and any other types go through the formatter, which renders error
				// cells as their display text and blank cells as "".
				default -> formatter.formatCellValue(cell);
			};
		} catch (Exception e) {
			log.warn("Error reading cell at row={}, col={}", cell.getRowIndex(), cell.getColumnIndex(), e);
			return "";
		}
	}

	/**
	 * Stringifies a NUMERIC (or date-formatted numeric) {@link Cell}.
	 *
	 * <p>Date-formatted cells are rendered by {@link #formatter}. Plain numeric
	 * cells use the raw XML value from {@link XSSFCell#getRawValue()} when
	 * available; otherwise the {@link DataFormatter} display string is used as
	 * a fallback.</p>
	 *
	 * @param cell a cell of type {@link CellType#NUMERIC} (or {@link CellType#FORMULA}
	 *             with a numeric cached result)
	 * @return string representation of the numeric value
	 */
	private static String numericCellText(Cell cell) {
		// The type check makes only true NUMERIC cells use date formatting; a formula whose cached
		// number is date-formatted falls through to its raw value.
		if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
			return formatter.formatCellValue(cell);
		}

		// The raw value is the number as stored in the file, not its display form: a cell shown as
		// "12%" is returned as the stored "0.12".
		if (cell instanceof XSSFCell xssfCell) {
			String raw = xssfCell.getRawValue();
			if (raw != null && !raw.isBlank()) {
				return raw;
			}
		}

		// Used when the cell is not an XSSFCell or its raw value is missing or blank.
		return formatter.formatCellValue(cell);
	}

	/**
	 * Stringifies a FORMULA {@link Cell}.
	 *
	 * <p>If the formula's cached result is numeric the cell is treated as a
	 * NUMERIC cell (delegating to {@link #numericCellText}); otherwise the cell
	 * is rendered by {@link #formatter}.</p>
	 *
	 * @param cell a cell of type {@link CellType#FORMULA}
	 * @return string representation of the cached result or the formula expression
	 */
	private static String formulaCellText(Cell cell) {
		// A numeric cached result is rendered like a numeric cell; any other result is left to the
		// formatter.
		if (cell.getCachedFormulaResultType() == CellType.NUMERIC) {
			return numericCellText(cell);
		}

		return formatter.formatCellValue(cell);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>Always returns {@code false}. XSSF image extraction is not implemented
	 * in this scanner.</p>
	 */
	@Override
	public boolean hasImages(InputStream inputStream, ScanSettings settings) {
		return false;
	}

}
