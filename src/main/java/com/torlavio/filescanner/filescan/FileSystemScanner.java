/*
 * Finds files under one folder or a list of folders, scans each with a scanner chosen by its
 * extension, and returns the outcomes with the elapsed time, a status and a timestamp. With
 * incremental scanning for a SCAN job, earlier outcomes are kept in a per-resource DiscStorage
 * keyed by file path and then by a settings hash, reused when the file is judged unchanged, and
 * otherwise replaced by a fresh scan. Callers can also scan one path, a stream or a list of OCR
 * words. A shared template library starts as a default, can be injected, or can be loaded once,
 * and is handed to each scanner created.
 */
package com.torlavio.filescanner.filescan;

import ai.torlavio.solutions.commons.file.storage.FileProcessingOutcome;
import ai.torlavio.solutions.commons.job.JobType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.settings.filesystem.FileSystemScanSettings;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;
import ai.torlavio.solutions.file.scanner.result.report.LabelledFileHitReportBuilder;
import ai.torlavio.solutions.file.scanner.result.report.ScanResultFilter;
import ai.torlavio.solutions.file.scanner.storage.ComputerStorage;
import ai.torlavio.solutions.file.scanner.storage.DiscStorage;

import com.torlavio.cerbers.exceptions.CancelException;
import ai.torlavio.solutions.file.scanner.result.exception.ExtensionException;
import com.torlavio.cerbers.exceptions.FileScanningFailedException;
import com.torlavio.cerbers.scanner.AbstractScanner;
import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.cerbers.scanner.Settings;
import com.torlavio.filescanner.DocumentScanner;
import com.torlavio.filescanner.walker.FileCollector;
import com.torlavio.filescanner.documents.OcrDocumentScanner;
import com.torlavio.filescanner.ocr.DocumentTemplateLibrary;
import com.torlavio.filescanner.ocr.ModelLoadResult;
import com.torlavio.filescanner.ocr.OcrDocument;
import com.torlavio.filescanner.ocr.OcrPageScale;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-instance state is the two Lombok-exposed stores and the template library with its loaded
 * flag. Everything else, including the delegate, listener and status reporting used below, comes
 * from AbstractScanner.
 */
@Slf4j
public class FileSystemScanner extends AbstractScanner {
  /**
   * POI compares compressed to uncompressed size for each zip entry and rejects entries whose
   * ratio falls below this value. For example, a 10 MB entry stored in 5 KB has a ratio of about
   * 0.0005 and would be refused.
   */
  private static final double minInflateRatio = 0.001;

  static {
    // Runs once at class load, so the limit is in place before any instance opens an Office
    // document. ZipSecureFile holds the limit statically, so it applies to all POI zip reading in
    // the JVM.
    configureZipSecurity();
  }

  protected static final String scanningForMessage;
  protected static final String cancelledMessage;
  protected static final String failedMessage;
  protected static final String scanningFileMessage;
  protected static final String ofMessage;
  protected static final String scanEndedMessage;

  static {
    // Status texts are read once from the language properties at class load. A later change to the
    // language settings is not reflected in these constants.
    cancelledMessage = Settings.INSTANCE.getLangProperties().getProperty("scan.information.file.status.info.cancelled");
    failedMessage = Settings.INSTANCE.getLangProperties().getProperty("scan.information.file.status.info.failed");
    ofMessage = Settings.INSTANCE.getLangProperties().getProperty("scan.information.file.status.info.of");
    scanningFileMessage = Settings.INSTANCE.getLangProperties().getProperty("scan.information.file.status.info.scanning.file");
    scanningForMessage = Settings.INSTANCE.getLangProperties().getProperty("scan.information.file.status.info.scanning.for");
    scanEndedMessage = Settings.INSTANCE.getLangProperties().getProperty("scan.scan.ended");
  }



  /**
   * Kept separate so the static initializer above only calls it.
   */
  private static void configureZipSecurity() {
    ZipSecureFile.setMinInflateRatio(minInflateRatio);
  }

  /**
   * Created in the constructor and replaceable through the Lombok setter. Nothing else in this
   * class reads it.
   */
  @Getter
  @Setter
  protected ScanResultFilter hitStore;

  /**
   * Used by scanFiles to decide whether a cached outcome still matches the file on disk and to
   * turn each FileScanResult into the hit item stored in an outcome.
   */
  @Getter
  @Setter
  protected LabelledFileHitReportBuilder outcomeStore;

  /**
   * Volatile because loadTemplates replaces it under the instance lock, while createScanner and
   * the OCR methods read it without that lock. The volatile write makes the new library visible to
   * those readers.
   */
  private volatile DocumentTemplateLibrary templateLibrary = DocumentTemplateLibrary.createDefault();
  /**
   * Once true, loadTemplates never replaces the library again. The three-argument constructor sets
   * it, so an injected library is never overwritten by a later load.
   */
  private boolean templatesLoaded;

  /**
   * Builds fresh result and report stores and leaves the default template library in place.
   */
  public FileSystemScanner(final ScanHandler<ScanResult, ScannerMarker> handler,
                           final ScanProgressListener progressListener) {
    super( handler, progressListener);
    hitStore = new ScanResultFilter();
    outcomeStore = new LabelledFileHitReportBuilder();
  }

  /**
   * Rejects a null library with NullPointerException before any scan can see it.
   */
  public FileSystemScanner(final ScanHandler<ScanResult, ScannerMarker> handler,
                           final ScanProgressListener progressListener,
                           final DocumentTemplateLibrary documentTemplateLibrary) {
    this(handler, progressListener);
    this.templateLibrary = Objects.requireNonNull(documentTemplateLibrary, "Template library is null");
    this.templatesLoaded = true;
  }

  /**
   * folderToScan wins over folders; when both are null, nothing is walked and the matches of an
   * untouched collector are returned. A CancelException is only logged, so the matches gathered so
   * far are kept, and in the folders branch the remaining folders are still walked. Any other
   * exception aborts the whole collection as FileScanningFailedException.
   */
  protected List<String> collectFiles(final FileSystemScanSettings fileScanSettings)
      throws FileScanningFailedException {
    final var filesCollector = new FileCollector(listener);

    if (fileScanSettings.getFolderToScan() != null) {
      final var fileScanDirectory = Paths.get(fileScanSettings.getFolderToScan());
      filesCollector.addExtensions(fileScanSettings.getExtensions());
      try {
        Files.walkFileTree(fileScanDirectory, filesCollector);
      } catch (final CancelException e) {
        log.error("File visitor cancelled");
      } catch (final Exception e) {
        log.error("File visitor failed: ", e);
        throw new FileScanningFailedException("File visitor failed: ", e);
      }
    } else if (fileScanSettings.getFolders() != null) {
      for (final var it : fileScanSettings.getFolders()) {
        final var fileScanDirectory = Paths.get(it);
        filesCollector.addExtensions(fileScanSettings.getExtensions());
        try {
          Files.walkFileTree(fileScanDirectory, filesCollector);
        } catch (final CancelException e) {
          log.error("File visitor cancelled");
        } catch (final Exception e) {
          log.error("File visitor failed: ", e);
          throw new FileScanningFailedException("File visitor failed: ", e);
        }
      }
    }
    return filesCollector.getMatches();
  }

  /**
   * Uses a freshly constructed ScanSettings, so whether caching applies depends on that object's
   * defaults.
   */
  public FileOutcomesResult scan(final FileSystemScanSettings fileScanSettings) {
    return scanFiles(fileScanSettings, new ScanSettings());
  }

  /**
   * Each return path builds its own FileOutcomesResult. A collection failure gives ERROR with no
   * outcomes, a cancellation gives CANCEL with the outcomes gathered so far, and completion gives
   * OK. The incremental SCAN path makes two passes: the first sorts files into reusable outcomes
   * and paths to scan, the second scans those paths and writes to storage. Any other job runs the
   * final loop and never reads or writes storage.
   */
  public FileOutcomesResult scanFiles(final FileSystemScanSettings fileScanSettings, final ScanSettings scanSettings) {
    setStatus(scanningForMessage);
     final long scanStartTimestamp = System.currentTimeMillis();
    final List<String> filePaths;
    try {
      filePaths = collectFiles(fileScanSettings);
    } catch (final FileScanningFailedException e) {
      setStatus(failedMessage);
      log.info("Scanning file failed: " + fileScanSettings.getFolderToScan(), e);
       final long totalTimeInMillis = System.currentTimeMillis() - scanStartTimestamp;
      // The elapsed time includes the time spent walking the folders.
      return new FileOutcomesResult(Collections.emptyList(), totalTimeInMillis, Status.ERROR, ZonedDateTime.now(ZoneId.systemDefault()));
    }
    log.info("Identified files " + filePaths.size() + " to scan.");
    List<FileProcessingOutcome> documentOutcomes = new ArrayList<>();
    List<String> filePathsToScan = new ArrayList<>();
    // First pass. It only collects outcomes that can be reused; nothing is scanned or saved here.
    if (scanSettings.isIncrementalScan() && scanSettings.getJobType() == JobType.SCAN) {
      // The in-memory map may not hold this resource yet. resolveDiscStorage then loads or creates
      // one and registers it, so the lookup in the second pass returns the same instance.
      final var fileScanStorage = ComputerStorage.INSTANCE.getDiskStorages().get(fileScanSettings.getUniqueResourceName());
      final var storage = resolveDiscStorage(fileScanSettings, fileScanStorage);
      log.info("Use {} disc storage with {} files", storage.getResource(), storage.getResults().size());
      for (final String filePath : filePaths) {
        // Cancellation is checked before every file, so a cancelled run returns only the outcomes
        // collected up to that file.
        if (listener != null && listener.isCancelled()) {
          setStatus(cancelledMessage);
          final long totalTimeInMillis = System.currentTimeMillis() - scanStartTimestamp;
          return new FileOutcomesResult(documentOutcomes, totalTimeInMillis, Status.CANCEL, ZonedDateTime.now(ZoneId.systemDefault()));
        }
        Map<Integer, FileProcessingOutcome> cachedOutcomes = storage.getResults().get(filePath);
        if (cachedOutcomes != null) {
          FileProcessingOutcome cachedResult;
          // Binary formats are keyed by the full settings hash. Other formats use the hash of a
          // copy with image scanning off, so toggling scanImages still finds the same cached entry
          // for, say, a .txt file. An extension outside both lists in isBinaryFormat makes this
          // call throw out of scanFiles.
          final var isBinary = isBinaryFormat(filePath);
          if (isBinary) {
            cachedResult = cachedOutcomes.get(scanSettings.hashCode());
          } else {
            final var localScanSettings = new ScanSettings(scanSettings);
            localScanSettings.setScanImages(false);
            cachedResult = cachedOutcomes.get(localScanSettings.hashCode());
          }

          // Whether a report for this file is already cached.
          final var isReportCached = outcomeStore.isFileUnchanged(Path.of(filePath), cachedResult);
          // Do a bypass if force rescan is set
          final var shouldRescan = scanSettings.isForceRescan();
          // If cached file and file has different dates then we know that we are need to rescan
          final var isFileCocheCurrent = scanSettings.isCompareDates() && isOutcomeCurrent(filePath, cachedResult);

          // Reuse needs all three conditions. Example: with compareDates on, a file whose
          // modification time moved since the cached scan fails isOutcomeCurrent, so it is queued
          // for rescanning even if the report store calls it unchanged.
          if (isReportCached && !shouldRescan && (!scanSettings.isCompareDates() || isFileCocheCurrent)) {
            documentOutcomes.add(cachedResult);
          } else {
            filePathsToScan.add(filePath);
          }
        } else {
          filePathsToScan.add(filePath);
        }
      }
    }

    // Counts the outcomes reused in the first pass; this is zero when the incremental path is not
    // taken.
    final var cachedFiles = documentOutcomes.size();
    log.info("Found {} results in disc storage", cachedFiles);
    log.info("Left {} to scan", filePathsToScan.size());
    // Progress numbering continues from the number of results taken from disc storage.
    var scanIndex = cachedFiles;
    // Second pass. It scans the queued paths and records the new outcomes in storage.
    if (scanSettings.isIncrementalScan() && scanSettings.getJobType() == JobType.SCAN) {
      final var fileScanStorage = ComputerStorage.INSTANCE.getDiskStorages().get(fileScanSettings.getUniqueResourceName());
      final var storage = resolveDiscStorage(fileScanSettings, fileScanStorage);
      for (final var filePath : filePathsToScan) {
        if (listener != null && listener.isCancelled()) {
          setStatus(cancelledMessage);
          final long totalTimeInMillis = System.currentTimeMillis() - scanStartTimestamp;
          return new FileOutcomesResult(documentOutcomes, totalTimeInMillis, Status.CANCEL, ZonedDateTime.now(ZoneId.systemDefault()));
        }

        // A new map is only stored back when the file is actually scanned below.
        Map<Integer, FileProcessingOutcome> cachedOutcomes = storage.getResults().get(filePath);
        if (cachedOutcomes == null) {
          cachedOutcomes = new HashMap<>();
        }

        final var isBinary = isBinaryFormat(filePath);
        FileProcessingOutcome cachedResult;
        if (isBinary) {
          cachedResult = cachedOutcomes.get(scanSettings.hashCode());
        } else {
          final var localScanSettings = new ScanSettings(scanSettings);
          localScanSettings.setScanImages(false);
          cachedResult = cachedOutcomes.get(localScanSettings.hashCode());
        }

        // Whether a report for this file is already cached.
        final var isReportCached = outcomeStore.isFileUnchanged(Path.of(filePath), cachedResult);
        // Do a bypass if force rescan is set
        final var shouldRescan = scanSettings.isForceRescan();
        // If cached file and file has different dates then we know that we are need to rescan
        final var isFileCocheCurrent = scanSettings.isCompareDates() && isOutcomeCurrent(filePath, cachedResult);

        // This is the negation of the first pass's reuse test, checked again per file. If the file
        // now passes as current, for example because it changed between the passes, its cached
        // outcome is added instead of rescanning.
        if (!isReportCached || shouldRescan || (scanSettings.isCompareDates() && !isFileCocheCurrent)) {
          final var isCloudFile = isOfflineFile(filePath);
          // isOfflineFile starts an external process, so each scanned file costs one process
          // launch.
          final var result = scanFileWithProgress(filePath, isCloudFile, scanIndex, filePaths.size(), scanSettings);
          final var hit = this.outcomeStore.toHitReportItem(result, scanSettings.getJobType(), ResourceType.FILE_SYSTEM);
          // The outcome records the full settings hash, even when it is filed below under the
          // image-less hash for a non-binary format.
          final var outcome = new FileProcessingOutcome(hit, ZonedDateTime.now(), result.getDictionaryVersion(), scanSettings.hashCode());
          documentOutcomes.add(outcome);
          if (!isBinary) {
            final var localScanSettings = new ScanSettings(scanSettings);
            localScanSettings.setScanImages(false);
            cachedOutcomes.put(localScanSettings.hashCode(), outcome);
            // The entry is keyed by result.getFileName(), while lookups use the walked path, so
            // later reuse relies on the two strings being equal.
            storage.getResults().put(result.getFileName(), cachedOutcomes);
          } else {
            cachedOutcomes.put(scanSettings.hashCode(), outcome);
            storage.getResults().put(result.getFileName(), cachedOutcomes);
          }
          // Counts outcomes added to this storage during the run.
          storage.setAmountToSave(storage.getAmountToSave() + 1);
        } else {
          documentOutcomes.add(cachedResult);
        }
        // Reported after each file, whether it was scanned or reused, so the count runs from
        // cachedFiles up to the total.
        reportProgress(scanIndex, filePaths.size());
        scanIndex ++;

        // A cancelled run returns without the forceSave below, so these per-file save calls are
        // the only writes made on that path.
        ComputerStorage.INSTANCE.save(storage);
      }
      setStatus(scanEndedMessage);
      final long totalTimeInMillis = System.currentTimeMillis() - scanStartTimestamp;
      ComputerStorage.INSTANCE.forceSave(storage);

      // When every file was reused, this loop body never runs and the run still force-saves and
      // returns OK.
      return new FileOutcomesResult(documentOutcomes, totalTimeInMillis, Status.OK, ZonedDateTime.now(ZoneId.systemDefault()));
    }

    // Non-incremental path: every collected file is scanned with no cache lookups, and the
    // progress index starts at zero.
    for (final var filePath : filePaths) {
      if (listener != null && listener.isCancelled()) {
        setStatus(cancelledMessage);
        final long totalTimeInMillis = System.currentTimeMillis() - scanStartTimestamp;
        return new FileOutcomesResult(documentOutcomes, totalTimeInMillis, Status.CANCEL, ZonedDateTime.now(ZoneId.systemDefault()));
      }
      val isCloudFile = isOfflineFile(filePath);
      val result = scanFileWithProgress(filePath, isCloudFile, scanIndex, filePaths.size(), scanSettings);
      val hit = this.outcomeStore.toHitReportItem(result, scanSettings.getJobType(), ResourceType.FILE_SYSTEM);
      // The outcome keeps the settings hash even though nothing is stored here.
      documentOutcomes.add(new FileProcessingOutcome(hit, ZonedDateTime.now(), result.getDictionaryVersion(), scanSettings.hashCode()));
      reportProgress(scanIndex, filePaths.size());
      scanIndex ++;
    }

    setStatus(scanEndedMessage);
    final long totalTimeInMillis = System.currentTimeMillis() - scanStartTimestamp;

    return new FileOutcomesResult(documentOutcomes, totalTimeInMillis, Status.OK, ZonedDateTime.now(ZoneId.systemDefault()));
  }

  /**
   * The file name is lower-cased before its extension is taken, so "Report.PDF" lands in the true
   * group. In this class the result only chooses which settings hash keys the cache; any extension
   * missing from both lists throws IllegalStateException.
   */
  public boolean isBinaryFormat(final String filePath) {
    val fileName = Path.of(filePath).getFileName().toString().toLowerCase();
    final String extension = getFileExtension(fileName);

    switch (extension) {
      case "pdf":
      case "doc":
      case "docx":
      case "pptx":
      case "ppt":
      case "zip":
      case "png":
      case "jpg":
      case "jpeg":
      case "tif":
      case "tiff":
        return true;

      case "csv":
      case "xlsx":
      case "xls":
      case "xml":
      case "rtf":
      case "html":
      case "txt":
      case "md":
      case "markdown":
      case "odt":
      case "ods":
      case "odp":
        return false;
    }

    throw new IllegalStateException("Unexpected value: " + extension);
  }

  /**
   * A storage passed in is returned unchanged. When it is null, a persisted storage for the
   * resource's unique name is loaded, or a new empty one is created for the current organization
   * handle and user id. Either way it is put into the shared map so the next lookup finds it.
   */
  @Nullable
  protected static DiscStorage resolveDiscStorage(final FileSystemScanSettings fileScanSettings, DiscStorage storage) {
    if (storage == null) {
      final var optionalStorage = ComputerStorage.INSTANCE.load(fileScanSettings.getUniqueResourceName(), Settings.INSTANCE.getUserSettings());
      if (optionalStorage.isPresent()) {
        storage = optionalStorage.get();
        ComputerStorage.INSTANCE.getDiskStorages().put(fileScanSettings.getUniqueResourceName(), storage);
      } else {
        storage = new DiscStorage(
                fileScanSettings.getUniqueResourceName(),
                Settings.INSTANCE.getUserSettings().getOrganization().getHandle(),
                Settings.INSTANCE.getUserSettings().getUser().getId()
        );
        ComputerStorage.INSTANCE.getDiskStorages().put(fileScanSettings.getUniqueResourceName(), storage);
      }
    }
    return storage;
  }

  /**
   * A file flagged as offline is not read. Its result carries only the dictionary serial number,
   * the file dates and NOT_AVAILABLE_CLOUD, and its scan time covers just the attribute read. Any
   * other file goes through scanFileWithSettings, which reports failures inside the result instead
   * of throwing.
   */
  @NotNull
  protected FileScanResult scanFileWithProgress(final String filePath, final boolean isCloudFile, final int index, final int fileCount,
                                                final ScanSettings scanSettings) {
    final var fileName = Path.of(filePath).getFileName().toString();

    FileScanResult result;
    if (isCloudFile) {
      log.info("File not available locally" + filePath + " " + index + "/" + fileCount);
      setStatus(scanningFileMessage + " " + fileName + " (" + index + " " + ofMessage + " " + fileCount + ")");
      final var startScanTimestamp = System.currentTimeMillis();
      result = new FileScanResult(filePath, this.delegate.getDictionary().getSerialNumber());
      applyFileDates(filePath, result);
      result.setStatus(Status.NOT_AVAILABLE_CLOUD);
      result.setScanTime(System.currentTimeMillis() - startScanTimestamp);
    } else {
      log.info("Scanning " + filePath + " " + index + "/" + fileCount);
      setStatus(scanningFileMessage + " " + fileName + " (" + index + " " + ofMessage + " " + fileCount + ")");
      final var startScanTimestamp = System.currentTimeMillis();
      result = scanFileWithSettings(filePath, scanSettings);
      result.setScanTime(System.currentTimeMillis() - startScanTimestamp);
    }
    return result;
  }

  /**
   * Both dates are in UTC and cut to whole seconds, the same form isOutcomeCurrent compares
   * against. On an IOException the dates stay unset and only an error is logged.
   */
  protected void applyFileDates(final String filePath, final FileScanResult result) {
    try {
      final BasicFileAttributes attr = Files.readAttributes(Path.of(filePath), BasicFileAttributes.class);
      final var fileCreationTs = ZonedDateTime.ofInstant(attr.creationTime().toInstant(), ZoneOffset.UTC).withNano(0);
      result.setDateOfCreation(fileCreationTs);
      final var lastModifiedTs = ZonedDateTime.ofInstant(attr.lastModifiedTime().toInstant(), ZoneOffset.UTC).withNano(0);
      result.setDateOfModification(lastModifiedTs);
    } catch (final IOException e) {
      log.error("Read attributes failed, set date failed");
    }
  }

  /**
   * Reads the Windows attrib output for the path and reports true when the attribute letters
   * contain "O". Where attrib cannot be started, exec throws IOException, the error is logged and
   * the result is false. The error stream is never read, and all three process streams are closed
   * in finally.
   */
  protected boolean isOfflineFile(final String filePath) {
    Process process = null;
    try {
      // attrib is run directly so that the path is not interpreted by a shell.
      final String[] command = new String[]{"attrib", filePath};
      process = Runtime.getRuntime().exec(command);
      final BufferedReader reader =
          new BufferedReader(new InputStreamReader(process.getInputStream()));

      // The output line ends with the path, so this pattern removes it: the first two characters
      // literally, then any length-2 characters. Example: "C:\a.txt" gives "C:.{6}", and "A    O
      // C:\a.txt" shrinks to "A    O    ".
      final String regex = filePath.substring(0, 2) + ".{" + (filePath.length() - 2) + "}";
      final StringBuilder builder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
      // Splitting on the empty string yields single characters, so "O" is matched as one attribute
      // letter, not as part of a word.
      final String[] attributes = builder.toString().replaceAll(regex, "").split("");
      for (final String attribute : attributes) {
        if (attribute.equals("O")) {
          // Waits for the process to end before returning; the finally block still closes its
          // streams.
          process.waitFor();
          return true;
        }
      }

      // Log a failing attrib call.
      if (process.waitFor() != 0) {
        log.error("Error occurred while checking file attributes. " + filePath);
      }
    } catch (final IOException | InterruptedException e) {
      log.error("Error: " + e.getMessage());
    } finally {
      if (process != null) {
        closeProcessStreams(process);
      }
    }
    return false;
  }

  /**
   * Each stream is closed in its own try, so a failure closing one does not leave the others open.
   */
  private static void closeProcessStreams(final Process process) {
    for (final Closeable stream : List.<Closeable>of(process.getInputStream(), process.getErrorStream(), process.getOutputStream())) {
      try {
        stream.close();
      } catch (final IOException e) {
        log.error("Error: " + e.getMessage());
      }
    }
  }

  /**
   * Default settings, with the same error handling as scanFileWithSettings.
   */
  public FileScanResult scanFile(final String path) {
    final var scanSettings = new ScanSettings();
    return scanFileWithSettings(path, scanSettings);
  }

  /**
   * A new extension-specific scanner is built per call from the lower-cased file name. An
   * unsupported extension yields a result carrying the ExtensionException without a log entry. Any
   * other failure is logged and also returned inside the result, so callers get a FileScanResult
   * rather than an exception.
   */
  public FileScanResult scanFileWithSettings(final String path, final ScanSettings scanSettings) {
    try {
      final String extension = getFileExtension(
          Path.of(path).getFileName().toString().toLowerCase());
      final var scanner = createScanner(extension);
      return scanner.scanPath(delegate, path, listener, scanSettings);
    } catch (final ExtensionException e) {
      return new FileScanResult(path, this.delegate.getDictionary().getSerialNumber(), e);
    } catch (final Exception e) {
      log.error("Filed to scan file: " + path + " " + e.getMessage(), e);
      return new FileScanResult(path, this.delegate.getDictionary().getSerialNumber(), e);
    }
  }

  /**
   * Default settings, with the same error handling as scanStreamWithSettings.
   */
  public FileScanResult scanStream(final String filename, final InputStream inputStream) {
    final var scanSettings = new ScanSettings();
    return scanStreamWithSettings(filename, inputStream, scanSettings);
  }

  public FileScanResult scanStreamWithSettings(final String filename, final InputStream inputStream,
                                               final ScanSettings scanSettings) {
    // The name is passed as given, without the lower-casing done in the path-based method.
    final String extension = getFileExtension(filename);
    try {
      final DocumentScanner scanner = createScanner(extension);
      return scanner.scanStream(delegate, filename, inputStream, listener, scanSettings);
    } catch (final ExtensionException e) {
      return new FileScanResult(filename, this.delegate.getDictionary().getSerialNumber(), e);
    } catch (final Exception e) {
      log.error("Couldn't scan: " + filename + " " + e.getMessage(), e);
      return new FileScanResult(filename, this.delegate.getDictionary().getSerialNumber(), e);
    }
  }

  /**
   * The library reference is copied into the scanner when it is created, so a later loadTemplates
   * does not affect a scanner already handed out.
   */
  private DocumentScanner createScanner(final String extension) throws ExtensionException {
    final var factory = new ScannerFactory();
    final DocumentScanner scanner = factory.createScanner(extension);
    scanner.setTemplateLibrary(this.templateLibrary);
    return scanner;
  }

  /**
   * Returns the format scanner's hasImages answer for the stream, and gets no template library.
   * Any exception, including an unsupported extension, yields true.
   */
  public boolean canScan(final String fileName, final InputStream inputStream, final ScanSettings scanSettings) {
    try {
      String extension = getFileExtension(fileName);
      final var factory = new ScannerFactory();
      final DocumentScanner scanner = factory.createScanner(extension);
      return scanner.hasImages(inputStream, scanSettings);
    } catch (final Exception ignored) {
      return true;
    }
  }

  /**
   * True only when the file exists and its creation and modification times, in UTC and cut to
   * whole seconds, equal the dates on the cached hit item. isEqual compares instants, so cached
   * dates in another zone still match. Example: a file modified at 10:15:30.700Z is cut to
   * 10:15:30Z and equals a cached 10:15:30Z. A missing path, a null outcome, a null cached date, a
   * mismatch or unreadable attributes all give false.
   */
  protected boolean isOutcomeCurrent(final String filePath, final FileProcessingOutcome cachedOutcome) {
    try {
      final var path = Path.of(filePath);
      if (!Files.exists(path)) {
        log.info("Skipping date check: path '{}' does not exist or may be a stream/virtual file.", filePath);
        return false;
      }
      final BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
      final var fileCreationTs = ZonedDateTime.ofInstant(attr.creationTime().toInstant(), ZoneOffset.UTC).withNano(0);
      final var lastModifiedTs = ZonedDateTime.ofInstant(attr.lastModifiedTime().toInstant(), ZoneOffset.UTC).withNano(0);

      if (cachedOutcome == null) {
        return false;
      }

      final var cachedCreationTs = cachedOutcome.getHitItem().getCreatedAt();
      final var cachedModifiedTs = cachedOutcome.getHitItem().getModifiedAt();

      if (cachedCreationTs == null || cachedModifiedTs == null) {
        log.debug("FileProcessingOutcome has null date(s) for '{}'.", filePath);
        return false;
      }

      final boolean isCreationDateTimeSame = fileCreationTs.isEqual(cachedCreationTs);
      final boolean isModifiedDateTimeSame = lastModifiedTs.isEqual(cachedModifiedTs);

      if (isCreationDateTimeSame && isModifiedDateTimeSame) {
        return true;
      } else {
        log.debug("Date mismatch for '{}': expected (created={}, modified={}), actual (created={}, modified={})",
                filePath, cachedCreationTs, cachedModifiedTs, fileCreationTs, lastModifiedTs);
        return false;
      }
    } catch (final IOException e) {
      log.warn("Read attributes failed for '{}', set date failed: {}", filePath, e.toString());
      return false;
    }
  }

  /**
   * Uses default settings and no template page scales.
   */
  public FileScanResult scanOcrWords(final String documentId, final List<OcrWord> words) {
    return scanOcrWordsWithSettings(documentId, words, new ScanSettings());
  }

  public FileScanResult scanOcrWordsWithSettings(final String documentId, final List<OcrWord> words, final ScanSettings scanSettings) {
    return scanOcrWordsWithTemplates(documentId, words, java.util.Map.of(), scanSettings);
  }

  /**
   * A null word list throws NullPointerException before the try, so it is not turned into a
   * result. Other failures are logged and returned inside a FileScanResult carrying the document
   * id.
   */
  public FileScanResult scanOcrWordsWithTemplates(final String documentId, final List<OcrWord> words,
                                                  final java.util.Map<Integer, OcrPageScale> templateScales,
                                                  final ScanSettings scanSettings) {
    Objects.requireNonNull(words, "OCR words are null");
    try {
      final OcrDocumentScanner scanner = new OcrDocumentScanner();
      scanner.setTemplateLibrary(this.templateLibrary);
      // A new OCR scanner is built per call and given the library current at that moment.
      return scanner.scanDocument(delegate, new OcrDocument(documentId, words, templateScales), listener, scanSettings);
    } catch (final Exception e) {
      log.error("Filed to scan file: " + documentId + " " + e.getMessage(), e);
      return new FileScanResult(documentId, this.delegate.getDictionary().getSerialNumber(), e);
    }
  }

  /**
   * Synchronized so concurrent callers cannot both load. Only the first call on an instance
   * without an injected library reads the model paths. Every later call, and any call after the
   * three-argument constructor, logs and returns the existing library's load result. A null list
   * is rejected even when loading would be skipped.
   */
  public synchronized ModelLoadResult loadTemplates(final List<String> modelPaths) {
    Objects.requireNonNull(modelPaths, "Template model paths are null");
    if (this.templatesLoaded) {
      log.warn("The template models were already loaded this run, so {} are not read", modelPaths);
      return this.templateLibrary.getLoadResult();
    }
    this.templateLibrary = DocumentTemplateLibrary.load(modelPaths);
    this.templatesLoaded = true;
    return this.templateLibrary.getLoadResult();
  }

}
