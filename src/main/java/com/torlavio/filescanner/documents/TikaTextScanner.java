/*
 * Extracts the plain text of a document with Apache Tika and feeds it line by line into the scan
 * handler, producing one FileScanResult per file. doScanFile opens the file and delegates to
 * doScanStream, which parses the whole body, splits it into lines and passes each non-blank line
 * to the inherited addText. Between lines it checks the progress listener for cancellation and the
 * settings for an iteration limit. Results accumulated so far are always flushed through
 * flushParagraphs before a normal or limited return.
 */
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

import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

@Slf4j
public class TikaTextScanner extends AbstractFileScanner {
	
	@Override
	protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> scanHandler, String fileName, ScanProgressListener progressListener, ScanSettings settings) {
		// The try-with-resources closes the stream as soon as doScanStream returns, so all reading
		// must happen inside that call.
		try (final InputStream is = TikaInputStream.get(Paths.get(fileName))) {
			return doScanStream(scanHandler, fileName, is, progressListener, settings);
		}
		catch (final AccessDeniedException ade) {
			// Failures while opening the file land here before doScanStream has built a result, so
			// a new result with file dates is built; unlike doScanStream, no NO_ACCESS status is
			// set on this path.
			final FileScanResult fileResult = new FileScanResult(fileName, scanHandler.getDictionary().getSerialNumber());
			setFileDates(fileName, fileResult);
			log.error("AccessDeniedException: " + fileName);
			fileResult.recordException(ade);
			return fileResult;
		}
		catch (final Exception ex) {
			log.error("Couldn't scan file: " + fileName, ex);
			final FileScanResult fileResult = new FileScanResult(fileName, scanHandler.getDictionary().getSerialNumber());
			setFileDates(fileName, fileResult);
			fileResult.recordException(ex);
			return fileResult;
		}
	}
	
	
	@Override
	protected FileScanResult doScanStream(ScanHandler<ScanResult, ScannerMarker> scanHandler, String fileName, InputStream is, ScanProgressListener progressListener, ScanSettings settings) {
		// addText and flushParagraphs return the result to use next, so this variable is
		// reassigned and later steps must use the returned object.
		FileScanResult fileResult = new FileScanResult(fileName, scanHandler.getDictionary().getSerialNumber());
		setFileDates(fileName, fileResult, is);
		try {
			// A limit of -1 lifts BodyContentHandler's character cap, so the whole extracted text
			// is held in memory at once; this is why OutOfMemoryError is caught below.
			final BodyContentHandler handler = new BodyContentHandler(-1); // no size limit
			final Metadata metadata = new Metadata();
			final AutoDetectParser parser = new AutoDetectParser();
			final ParseContext context = new ParseContext();
			
			parser.parse(is, handler, metadata, context);
			// String.split drops trailing empty strings, and any carriage return left from CRLF
			// text is removed by the trim below.
			final String[] lines = handler.toString().split("\\n");
			int lineIndex = 1;
			for (String line: lines) {
				line = line.trim();
				if (!line.isEmpty()) {
					fileResult = addText(scanHandler, fileResult, line, progressListener, TextType.LINE, lineIndex);
				}
				
				// Cancellation is checked after every line and returns the partial result with
				// CANCEL without flushing pending paragraphs.
				if (progressListener != null && progressListener.isCancelled()) {
					progressListener.reportCurrentFile("Scan cancelled");
					log.info("Scan cancelled");
					fileResult.setStatus(Status.CANCEL);
					return fileResult;
				}
				
				// A limit of -1 disables the check; otherwise, once the inherited batchCount
				// exceeds the limit, pending text is flushed and the result is marked
				// PARTIAL_SCAN.
				if (settings.getMaxIterationToStop() != -1 && batchCount > settings.getMaxIterationToStop()) {
					log.info("Too many iterations, scan stopped");
					fileResult = flushParagraphs(scanHandler, fileResult, progressListener, TextType.LINE, lineIndex);
					fileResult.setStatus(Status.PARTIAL_SCAN);
					return fileResult;
				}
				
				lineIndex++;
			}
			
			// last line
			lineIndex--;
			// After the loop the index is one past the last line (three lines leave it at 4), so
			// it is stepped back to 3 before the final flush is tagged with it.
			return flushParagraphs(scanHandler, fileResult, progressListener, TextType.LINE, lineIndex);
		}
		catch (final OutOfMemoryError oome) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
			// partly filled result is returned with ERROR_OUT_OF_MEMORY.
			log.error("OutOfMemoryError: ", oome);
			fileResult.recordError(oome);
			fileResult.setStatus(Status.ERROR_OUT_OF_MEMORY);
		}
		catch (final AccessDeniedException ade) {
			log.error("AccessDeniedException: " + fileName, ade);
			fileResult.recordException(ade);
			fileResult.setStatus(Status.NO_ACCESS);
		}
		catch (final Exception ex) {
			log.error("Couldn't scan file: " + fileName, ex);
			// Other failures are recorded on the result without changing its status.
			fileResult.recordException(ex);
		}
		
		return fileResult;
	}
	
	
	/**
	 * Text files don't have images
	 */
	@Override
	public boolean hasImages(final InputStream is, final ScanSettings settings) {
		return false;
	}
	
}
