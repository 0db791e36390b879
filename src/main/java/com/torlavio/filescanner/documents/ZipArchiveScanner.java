/*
 * Unpacks a ZIP archive entry by entry into temporary files and scans each one with a fresh
 * FileSystemScanner, combining all entry results into one archive result. doScanFile opens the
 * file and delegates to doScanStream, which reads entries sequentially from a ZipInputStream. Each
 * extracted file is scanned, merged into the archive's totals, kept as a child in the group of
 * results, and then deleted before the next entry is read. A failure on any entry stops the loop,
 * but results merged before it stay in the returned result.
 */
package com.torlavio.filescanner.documents;

import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;
import ai.torlavio.solutions.file.scanner.result.report.ScanResultMerger;
import com.torlavio.cerbers.scanner.AbstractScanner;
import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.filescanner.filescan.AbstractFileScanner;
import com.torlavio.filescanner.filescan.FileSystemScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.tika.io.TikaInputStream;

@Slf4j
public class ZipArchiveScanner extends AbstractFileScanner {
	
	@Override
	protected FileScanResult doScanFile(ScanHandler<ScanResult, ScannerMarker> scanHandler, String fileName, ScanProgressListener progressListener, ScanSettings settings) {
		try (final InputStream is = TikaInputStream.get(Paths.get(fileName))) {
			return doScanStream(scanHandler, fileName, is, progressListener, settings);
		}
		catch (final AccessDeniedException ade) {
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
		// This single result represents the whole archive; per-entry results are merged into it
		// and also listed in its group of results.
		FileScanResult fileResult = new FileScanResult(fileName, scanHandler.getDictionary().getSerialNumber());
		setFileDates(fileName, fileResult, is);
		
		// The ZipInputStream decodes entry names with the charset that detectCharset returns for
		// the same pushback stream, and closing it closes the wrapped streams too.
		try (final PushbackInputStream pushbackStream = new PushbackInputStream(is, 4096);
				final ZipInputStream zis = new ZipInputStream(pushbackStream, detectCharset(pushbackStream))) {
			ZipEntry entry = zis.getNextEntry();
			final byte[] buffer = new byte[1024];
			
			while (entry != null) {
				final String entryFileName = entry.getName();
				// Only the extension of the entry's base name is kept, so an entry
				// "docs/report.pdf" becomes a temp file like "zipentry<random>.pdf" and the
				// archive's folder layout is not reproduced on disk.
				final File newEntry = File.createTempFile("zipentry", "." + AbstractScanner.getFileExtension(new File(entryFileName).getName()));
				// Registered for removal at JVM exit as well, covering temp files left behind when
				// an exception skips the explicit delete below.
				newEntry.deleteOnExit();
				
				if (entry.isDirectory()) {
					// For directory entries the temp file just created is deleted and a directory
					// of the same name made in its place; failure throws, which ends the whole
					// archive scan.
					if (!newEntry.isDirectory() && (!newEntry.delete() || !newEntry.mkdirs())) {
						throw new IOException("Failed to create directory " + newEntry);
					}
				}
				else {
					final File parent = newEntry.getParentFile();
					if (!parent.isDirectory() && !parent.mkdirs()) {
						throw new IOException("Failed to create directory " + parent);
					}
					
					// write file content
					try (FileOutputStream fos = new FileOutputStream(newEntry)) {
						int len;
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// loop copies exactly one entry's bytes.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
				}
				
				// scan the entry
				final FileSystemScanner scanner = new FileSystemScanner(scanHandler, progressListener, getTemplateLibrary());
				final FileScanResult fileScanResult = scanner.scanFileWithSettings(newEntry.getAbsolutePath(), settings);
				// Merging adds the entry's findings to the archive totals, while the group list
				// keeps the entry's own result for per-file reporting.
				ScanResultMerger.mergeScanResults(fileResult, fileScanResult);
				fileResult.getGroupOfResults().add(fileScanResult);
				// Deleting right after the scan keeps at most one extracted entry on disk; for a
				// directory entry this removes the empty directory.
				newEntry.delete();
				
				// Moving to the next entry also closes the current one, so unread bytes of an
				// entry are skipped.
				entry = zis.getNextEntry();
			}
		}
		catch (final OutOfMemoryError oome) {
			// Unlike the text scanner, none of these catches sets a status; entries merged before
			// the failure remain in the result.
			log.error("OutOfMemoryError: " + oome);
			fileResult.recordError(oome);
		}
		catch (final AccessDeniedException ade) {
			log.error("AccessDeniedException: " + fileName);
			fileResult.recordException(ade);
		}
		catch (final Exception ex) {
			log.error("Couldn't scan file: " + fileName, ex);
			fileResult.recordException(ex);
		}
		
		return fileResult;
	}
	
	
	/**
	 * Archive entries are scanned separately
	 */
	@Override
	public boolean hasImages(final InputStream is, final ScanSettings settings) {
		return true;
	}
	
}
