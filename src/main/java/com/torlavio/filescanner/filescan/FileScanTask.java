/*
 * Runs a file-system scan task. It collects the file list from the settings, reuses stored
 * outcomes from a per-resource disc storage when an incremental scan allows it, and scans the
 * remaining files. It returns all outcomes with the elapsed time, a status and a timestamp. Stored
 * outcomes are keyed by file path and then by a settings hash code, and fresh scans are written
 * back into the same storage. A one-minute scheduler and the per-file loop both report progress,
 * and the listener is polled before each file so that cancelling returns what was gathered so far.
 */
package com.torlavio.filescanner.filescan;

import ai.torlavio.solutions.commons.file.storage.FileProcessingOutcome;
import ai.torlavio.solutions.commons.job.JobType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.report.file.FileSystemHitReportItem;
import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.settings.filesystem.FileSystemScanSettings;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.commons.task.ScanTaskInstructions;
import ai.torlavio.solutions.commons.task.TaskUpdateProgressForm;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;
import ai.torlavio.solutions.file.scanner.storage.ComputerStorage;
import ai.torlavio.solutions.file.scanner.storage.DiscStorage;
import ai.torlavio.solutions.scanner.report.service.controller.task.TaskService;

import com.torlavio.cerbers.exceptions.FileScanningFailedException;
import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.cerbers.scanner.Settings;

import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;

@Slf4j
public class FileScanTask extends FileSystemScanner {
    /**
     * Number of files handled so far, counting reused outcomes as well as fresh scans; the
     * scheduled report reads this field itself rather than a copy, so it sees the count as the
     * loops advance.
     */
    @Getter
    @Setter
    private int resultCount = 0;


    /**
     * The listener may be null; every cancellation check in scan tests for that before polling it.
     */
    public FileScanTask(ScanHandler<ScanResult, ScannerMarker> handler, ScanProgressListener listener) {
        super(handler, listener);
    }

    /**
     * Status is ERROR when the file list cannot be collected or a later step throws, CANCEL when
     * the listener is cancelled between files, and OK otherwise; CANCEL and later ERROR results
     * carry the outcomes gathered before stopping, and the elapsed time is in milliseconds since
     * the call began.
     */
    public FileOutcomesResult scan(FileSystemScanSettings settings, ScanSettings scanSettings, ScanTaskInstructions task) {
        long start = System.currentTimeMillis();
        List<String> files;
        try {
            files = collectFiles(settings);
        } catch (FileScanningFailedException e) {
            log.info("Scanning file failed: " + settings.getFolderToScan(), e);
            long end = System.currentTimeMillis() - start;
            // This path and the cancel paths stamp the result in the system default zone, while
            // the OK path and the later ERROR path use UTC.
            return new FileOutcomesResult(Collections.emptyList(), end, Status.ERROR, ZonedDateTime.now(ZoneId.systemDefault()));
        }
        log.info("Identified files " + files.size() + " to scan.");
        List<FileProcessingOutcome> filesProcessed = new ArrayList<>();

        // Files whose stored outcome is still up to date are reused; the rest are scanned.
        List<String> filesLeft = new ArrayList<>();
        // The map lookup can give null for an unknown name; resolveDiscStorage receives that
        // result, and everything below uses the storage it returns.
        DiscStorage discStorage = ComputerStorage.INSTANCE.getDiskStorages().get(settings.getUniqueResourceName());
        discStorage = resolveDiscStorage(settings, discStorage);
        log.info("Use {} disc storage with {} files", discStorage.getResource(), discStorage.getResults().size());
        // Only an incremental job of type SCAN consults stored outcomes; otherwise this pass is
        // skipped, filesLeft stays empty and every file goes through the non-incremental loop
        // below.
        if (scanSettings.isIncrementalScan() && scanSettings.getJobType() == JobType.SCAN) {
            for (String file : files) {
                // Cancelling here returns before the progress scheduler exists, so there is
                // nothing to shut down.
                if (listener != null && listener.isCancelled()) {
                    setStatus(cancelledMessage);
                    long end = System.currentTimeMillis() - start;
                    return new FileOutcomesResult(filesProcessed, end, Status.CANCEL, ZonedDateTime.now(ZoneId.systemDefault()));
                }

                // Stored outcomes map a file path to a map keyed by settings hash code, so results
                // made under different settings stay apart; a file with no entry goes straight to
                // the scan list.
                Map<Integer, FileProcessingOutcome> fileOutcomeByHashCode = discStorage.getResults().get(file);
                if (fileOutcomeByHashCode == null) {
                    filesLeft.add(file);
                    continue;
                }
                FileProcessingOutcome fileOutcome;
                // For non-binary files the key is the hash of a settings copy with image scanning
                // off, so toggling that setting does not miss stored text results; binary files
                // use the hash of the settings as given.
                if (!isBinaryFormat(file)) {
                    ScanSettings tmp = new ScanSettings(scanSettings);
                    tmp.setScanImages(false);
                    fileOutcome = fileOutcomeByHashCode.get(tmp.hashCode());
                } else {
                    fileOutcome = fileOutcomeByHashCode.get(scanSettings.hashCode());
                }
                boolean hasFileChangedSinceLastScan = !outcomeStore.isFileUnchanged(Path.of(file), fileOutcome);
                boolean forceRescan = scanSettings.isForceRescan();
                boolean isOldScan = scanSettings.isCompareDates() && isOutcomeCurrent(file, fileOutcome);
                // A stored outcome is reused only when the file is unchanged, no forced rescan is
                // asked for, and, with date comparison on, isOutcomeCurrent accepts it; with
                // compareDates on and isOutcomeCurrent false, the last operand is true and an
                // unchanged file is still rescanned.
                if (hasFileChangedSinceLastScan || forceRescan || (scanSettings.isCompareDates() && !isOldScan)) {
                    filesLeft.add(file);
                } else {
                    filesProcessed.add(fileOutcome);
                }
            }
        }
        // Reused outcomes count as done, so progress starts from them: with 80 reused out of 100
        // files, the first report shows 80 of 100.
        resultCount = filesProcessed.size();
        log.info("Found {} results in disc storage", resultCount);

        log.info("Left {} to scan", filesLeft.size());

        // One scheduler thread reports progress right away and then every minute; each return
        // below shuts it down first, which stops the repeated reports.
        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        executor.scheduleAtFixedRate(() -> reportProgress(task.getId(), resultCount, files), 0, 1, TimeUnit.MINUTES);
        try {
            if (scanSettings.isIncrementalScan() && scanSettings.getJobType() == JobType.SCAN) {
                for (String file : filesLeft) {
                    if (listener != null && listener.isCancelled()) {
                        setStatus(cancelledMessage);
                        executor.shutdown();
                        long end = System.currentTimeMillis() - start;
                        return new FileOutcomesResult(filesProcessed, end, Status.CANCEL, ZonedDateTime.now(ZoneId.systemDefault()));
                    }
                    // Incremented before the scan, so the count passed to the scan and to the
                    // progress report includes the current file.
                    resultCount++;

                    // A file with no stored entry starts with an empty map, which is filled and
                    // stored if the file gets scanned.
                    Map<Integer, FileProcessingOutcome> fileOutcomeByHashCode = discStorage.getResults().get(file);
                    if (fileOutcomeByHashCode == null) {
                        fileOutcomeByHashCode = new HashMap<>();
                    }
                    boolean isBinaryFormat = isBinaryFormat(file);
                    FileProcessingOutcome fileOutcome;
                    if (!isBinaryFormat) {
                        ScanSettings tmp = new ScanSettings(scanSettings);
                        tmp.setScanImages(false);
                        fileOutcome = fileOutcomeByHashCode.get(tmp.hashCode());
                    } else {
                        fileOutcome = fileOutcomeByHashCode.get(scanSettings.hashCode());
                    }
                    // The first pass's three tests are run again here, because files that had no
                    // stored entry also pass through this loop.
                    boolean hasFileChangedSinceLastScan = !outcomeStore.isFileUnchanged(Path.of(file), fileOutcome);
                    boolean forceRescan = scanSettings.isForceRescan();
                    boolean isOldScan = scanSettings.isCompareDates() && isOutcomeCurrent(file, fileOutcome);
                    if (hasFileChangedSinceLastScan || forceRescan || (scanSettings.isCompareDates() && !isOldScan)) {
                        FileScanResult fileScanResult = scanFileWithProgress(file, isOfflineFile(file), resultCount, files.size(), scanSettings);
                        FileSystemHitReportItem result = outcomeStore.toHitReportItem(fileScanResult, scanSettings.getJobType(), ResourceType.FILE_SYSTEM);
                        // The new outcome records the scan time, the dictionary version reported
                        // by the scan and the full settings hash.
                        fileOutcome = new FileProcessingOutcome(result, ZonedDateTime.now(), fileScanResult.getDictionaryVersion(), scanSettings.hashCode());
                        filesProcessed.add(fileOutcome);
                        // The outcome is filed under the same key form used for lookups, and the
                        // per-file map is put back under the file name the scan result reports.
                        if (!isBinaryFormat) {
                            ScanSettings tmp = new ScanSettings(scanSettings);
                            tmp.setScanImages(false);
                            fileOutcomeByHashCode.put(tmp.hashCode(), fileOutcome);
                            discStorage.getResults().put(fileScanResult.getFileName(), fileOutcomeByHashCode);
                        } else {
                            fileOutcomeByHashCode.put(scanSettings.hashCode(), fileOutcome);
                            discStorage.getResults().put(fileScanResult.getFileName(), fileOutcomeByHashCode);
                        }
                        // Only fresh scans raise this counter; reused outcomes leave it unchanged.
                        int amountToSave = discStorage.getAmountToSave() + 1;
                        discStorage.setAmountToSave(amountToSave);
                    } else {
                        filesProcessed.add(fileOutcome);
                    }
                    reportProgress(resultCount, files.size());

                    ComputerStorage.INSTANCE.save(discStorage);
                }
                // Reached only when the loop ends without cancellation; a cancelled run returns
                // before this call.
                ComputerStorage.INSTANCE.forceSave(discStorage);
            } else {
                // Every collected file is scanned here, and the disc storage is neither read nor
                // written.
                for (String file : files) {
                    if (listener != null && listener.isCancelled()) {
                        setStatus(cancelledMessage);
                        executor.shutdown();
                        long end = System.currentTimeMillis() - start;
                        return new FileOutcomesResult(filesProcessed, end, Status.CANCEL, ZonedDateTime.now(ZoneId.systemDefault()));
                    }
                    resultCount++;

                    FileScanResult fileScanResult = scanFileWithProgress(file, isOfflineFile(file), resultCount, files.size(), scanSettings);
                    FileSystemHitReportItem result = outcomeStore.toHitReportItem(fileScanResult, scanSettings.getJobType(), ResourceType.FILE_SYSTEM);
                    FileProcessingOutcome fileOutcome = new FileProcessingOutcome(result, ZonedDateTime.now(), fileScanResult.getDictionaryVersion(), scanSettings.hashCode());
                    filesProcessed.add(fileOutcome);
                    reportProgress(resultCount, files.size());
                }
            }
            executor.shutdown();
            // A last report after the scheduler stops, so the task service gets the final count
            // even if the last tick came earlier.
            reportProgress(task.getId(), resultCount, files);
            setStatus(scanEndedMessage);
            long end = System.currentTimeMillis() - start;
            return new FileOutcomesResult(filesProcessed, end, Status.OK, ZonedDateTime.now(ZoneOffset.UTC));
        } catch (Exception e) {
            log.error("Task failed", e);
            executor.shutdown();
            long end = System.currentTimeMillis() - start;
            return new FileOutcomesResult(filesProcessed, end, Status.ERROR, ZonedDateTime.now(ZoneOffset.UTC));
        }

    }

    /**
     * One TaskService per task instance, used for every progress update.
     */
    @Getter
    private final TaskService taskService = new TaskService();

    /**
     * Sends processed and total counts for the task with the current access token from the user
     * settings; the response status is only logged, so a rejected update does not stop the scan.
     */
    private void reportProgress(UUID taskId, int processed, List<String> files) {
        TaskUpdateProgressForm form = new TaskUpdateProgressForm(processed, files.size());
        String jwt = Settings.INSTANCE.getUserSettings().getTokenStorage().getAccessToken();
        ResponseEntity<?> response = taskService.updateTaskProgress(null, taskId, form, jwt);
        log.info("Update progress: " + response.getStatusCode().value());
    }

}
