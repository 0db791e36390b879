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
import java.math.BigDecimal;
import java.nio.file.AccessDeniedException;
import java.text.SimpleDateFormat;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Scans legacy Microsoft Excel {@code .xls} files (BIFF format via Apache POI HSSF).
 *
 * <p>The file is opened as an {@link HSSFWorkbook} from the supplied
 * {@link InputStream}. Each sheet is iterated cell-by-cell and the textual
 * representation of every cell is forwarded to {@link #addText}. Cells are
 * stringified according to their native POI {@link CellType}:</p>
 * <ul>
 *   <li>{@link CellType#STRING} — the stored string value is used directly.</li>
 *   <li>{@link CellType#NUMERIC} — dates matching a date format are converted
 *       to {@code yyyy-MM-dd} via {@link #dateFormat}; other numerics are
 *       expanded to a plain decimal string to avoid scientific notation.</li>
 *   <li>{@link CellType#FORMULA} — a cached numeric result is rendered like a
 *       numeric cell; otherwise the formula expression string is used.</li>
 *   <li>{@link CellType#BOOLEAN} — output is {@code "true"} or {@code "false"}.</li>
 *   <li>{@link CellType#ERROR} — the error code is rendered as a number.</li>
 *   <li>All other types (BLANK, …) yield an empty string.</li>
 * </ul>
 *
 * <p>Any cell-level exception is caught and logged at WARN level; a single
 * unreadable cell does not abort the scan of the remainder of the workbook.</p>
 *
 * <p>Results are emitted per-sheet: {@link #flushParagraphs} is invoked at the
 * end of each sheet to ensure paragraph boundaries align with sheets.</p>
 */
@Slf4j
public class XlsScanner extends AbstractFileScanner {

    /** Date format used when converting date-formatted numeric cells to text. */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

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
	 * <p>Opens an {@link HSSFWorkbook} over the stream inside a try-with-resources
	 * block. For each sheet, iterates every row and every cell within that row,
	 * extracts the cell's text via its {@link CellType}, and appends non-blank
	 * results to the match pipeline. {@link #flushParagraphs} is called once
	 * per sheet.</p>
	 */
	@Override
	protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath,
			InputStream stream, ScanProgressListener listener, ScanSettings settings) {

		FileScanResult scanResult = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
		setFileDates(filePath, scanResult, stream);

		// The workbook is built from the whole stream and closed on every exit path, including the
		// early returns for cancel and partial scan.
		try (HSSFWorkbook workbook = new HSSFWorkbook(stream)) {
			for (Sheet sheet : workbook) {
				// The sheet index is passed with row and column so each cell's text can be traced
				// back to its position in the workbook.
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
						log.info("Too much iteration, scan stopped");
						scanResult.setStatus(Status.PARTIAL_SCAN);
						return scanResult;
					}

					for (Cell cell : row) {
						String cellText = cellText(cell);
						// Empty and blank cell text is skipped so that blank cells add nothing to
						// the pipeline.
						if (cellText != null && !cellText.isBlank()) {
							scanResult = addText(fileHandler, scanResult, cellText, listener, TextType.TABLE_CELL, sheetIndex,
									cell.getRowIndex(), cell.getColumnIndex());
						}
					}
				}
				// Flushing per sheet keeps queued text from one sheet from being joined with text
				// from the next.
				scanResult = flushParagraphs(fileHandler, scanResult, listener);
			}

		} catch (OutOfMemoryError e) {
			log.error("OutOfMemoryError during XLS read", e);
			scanResult.recordError(e);
			scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
		} catch (AccessDeniedException ade) {
			log.error("AccessDeniedException: {}", filePath);
			scanResult.recordException(ade);
			scanResult.setStatus(Status.NO_ACCESS);
		} catch (Exception e) {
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
	private String cellText(Cell cell) {
		// For a null cell the result is "", which the caller's blank check then skips.
		if (cell == null) {
			return "";
		}

		try {
			return switch (cell.getCellType()) {
				case STRING -> cell.getStringCellValue();

				case BOOLEAN -> Boolean.toString(cell.getBooleanCellValue());

				case NUMERIC -> {
					// Dates are stored as numbers, so the cell format decides whether the value
					// becomes a yyyy-MM-dd string or a plain number.
					if (DateUtil.isCellDateFormatted(cell)) {
						yield dateFormat.format(cell.getDateCellValue());
					}
					// BigDecimal.valueOf with toPlainString avoids exponent notation: 1.0E7
					// becomes "10000000" and 0.1 stays "0.1".
					yield BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString();
				}

				case FORMULA -> {
					// Only a numeric cached result is rendered as a value; any other cached type
					// yields the formula expression text, not its result.
					if (cell.getCachedFormulaResultType() == CellType.NUMERIC) {
						if (DateUtil.isCellDateFormatted(cell)) {
							yield dateFormat.format(cell.getDateCellValue());
						}

						yield BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString();
					}
					yield cell.getCellFormula();
				}

				// The raw error code byte is emitted as decimal text.
				case ERROR -> Byte.toString(cell.getErrorCellValue());

				default -> "";
			};
		} catch (Exception e) {
			log.warn("Error reading XLS cell at row={}, col={}",
					cell.getRowIndex(),
					cell.getColumnIndex(),
					e);

			return "";
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>Always returns {@code false}; no image scan is attempted for this
	 * scanner type.</p>
	 */
	@Override
	public boolean hasImages(InputStream inputStream, ScanSettings settings) {
		return false;
	}

}
