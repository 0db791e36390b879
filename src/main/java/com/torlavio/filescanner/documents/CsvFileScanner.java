package com.torlavio.filescanner.documents;

import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;
import ai.torlavio.solutions.masker.csv.CsvFormat;
import ai.torlavio.solutions.masker.csv.CsvTables;

import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.filescanner.filescan.AbstractFileScanner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Scans {@code .csv} files cell by cell, reading them as the CSV masker reads them
 * ({@link CsvFormat} and {@link CsvTables}), so each hit's position names the cell the masker
 * finds: sheet 0, 1-based row and column, offsets inside the cell's text.
 *
 * @see XlsxScanner
 */
@Slf4j
public class CsvFileScanner extends AbstractFileScanner {

	@Override
	protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath,
			ScanProgressListener listener, ScanSettings settings) {
		// A path is read in place, with no temporary copy.
		return scanCsv(fileHandler, filePath, Path.of(filePath), listener, settings);
	}

	/** The format is detected from the whole file, so the stream is read into a temporary copy first. */
	@Override
	protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath,
			InputStream stream, ScanProgressListener listener, ScanSettings settings) {
		Path copy = null;
		try {
			// The copy is deleted in finally whatever the outcome. A failed delete is only logged.
			copy = Files.createTempFile("scan", ".csv");
			Files.copy(stream, copy, StandardCopyOption.REPLACE_EXISTING);
			return scanCsv(fileHandler, filePath, copy, listener, settings);
		} catch (Exception e) {
			// This catch mostly sees failures while copying, because scanCsv catches its own. The
			// result records the exception.
			FileScanResult scanResult = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
			log.error("Couldn't scan file: {}", filePath, e);
			scanResult.recordException(e);
			return scanResult;
		} finally {
			try {
				if (copy != null) Files.deleteIfExists(copy);
			} catch (Exception e) {
				log.warn("Couldn't delete temporary copy: {}", copy);
			}
		}
	}

	private FileScanResult scanCsv(ScanHandler<ScanResult, ScannerMarker> fileHandler, String filePath, Path source,
			ScanProgressListener listener, ScanSettings settings) {
		FileScanResult scanResult = new FileScanResult(filePath, fileHandler.getDictionary().getSerialNumber());
		// Dates are read for filePath, which for a stream is the given name, not the temporary
		// copy.
		setFileDates(filePath, scanResult);
		try {
			// The whole file is read into rows before any cell is scanned, so a very large file
			// can end in ERROR_OUT_OF_MEMORY.
			List<String[]> rows = CsvTables.readRows(source, CsvFormat.read(source));
			for (int row = 0; row < rows.size(); row++) {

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

				String[] cells = rows.get(row);
				for (int column = 0; column < cells.length; column++) {
					// Null and blank cells are skipped, but their columns still count, so later
					// cells keep the positions the masker uses.
					if (cells[column] != null && !cells[column].isBlank()) {
						// The CSV masker counts rows and columns from 1; CSV has only sheet 0.
						scanResult = addText(fileHandler, scanResult, cells[column], listener, TextType.TABLE_CELL, 0,
								row + 1, column + 1);
					}
				}
			}
			// Reached only after the last row. Both early returns above skip it.
			scanResult = flushParagraphs(fileHandler, scanResult, listener);
		} catch (OutOfMemoryError e) {
			log.error("OutOfMemoryError during CSV scan", e);
			scanResult.recordError(e);
			scanResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
		} catch (Exception e) {
			log.error("Couldn't scan file: {}", filePath, e);
			scanResult.recordException(e);
		}
		return scanResult;
	}

	@Override
	public boolean hasImages(InputStream inputStream, ScanSettings settings) {
		// A CSV file holds no images.
		return false;
	}
}
