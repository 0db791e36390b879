/*
 * Settles every file left with an in-flight marker after processing was cut short, one project at
 * a time. For each marker it looks for a file under that name in input/, matches an index record
 * by the marker's stored record id and copy stamp, and compares the marker's stamp with the file
 * now present. There are three cases: another file took the name, the same file is still waiting,
 * or the file is gone. Each case retires, restores or completes the record, or adopts a verified
 * export. The marker is closed only when a file is settled without an exception, and onRecovered
 * runs once per project after its markers.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.FileDate;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.project.InFlightMarkers;
import ai.torlavio.solutions.torlavio.sweeper.service.project.InputFileStamp;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CrashRecovery {

    /**
     * Content written into the error output for a file that was interrupted mid-processing but not
     * closed during processing.
     */
    static final String INTERRUPTED_MESSAGE =
            "Przetwarzanie zostało przerwane (zamknięcie procesu, brak zasilania albo awaria programu). Możesz przetworzyć plik ponownie.";

    private final ProjectStorage projectStore;
    private final ProjectFileIndex fileIndex;
    private final BatchLogger batchLogger;
    /**
     * Called after a project's markers have been walked, even when some of them failed and stayed
     * open.
     */
    private final Consumer<ProjectEntity> onRecovered;

    public CrashRecovery(
            ProjectStorage projectStore,
            ProjectFileIndex fileIndex,
            BatchLogger batchLogger,
            Consumer<ProjectEntity> onRecovered) {
        this.projectStore = projectStore;
        this.fileIndex = fileIndex;
        this.batchLogger = batchLogger;
        this.onRecovered = onRecovered;
    }

    public void recoverAll(List<ProjectEntity> projects) {
        for (var projectEntity : projects) {
            try {
                // Any exception is caught per project, including one from listing markers, which
                // also skips onRecovered for that project.
                recoverProject(projectEntity);
            } catch (Exception e) {
                log.error("Recovery: failed for project {}; continuing with the rest.",
                        projectEntity.id(), e);
            }
        }
    }

    public void recoverProject(ProjectEntity projectEntity) {
        for (var fileName : projectStore.listInFlightMarkers(projectEntity)) {
            try {
                // A failing file keeps its marker because closeInFlightMarker at the end of
                // recoverFile is never reached.
                recoverFile(projectEntity, fileName);
            } catch (RuntimeException e) {
                log.error("Recovery: {} in project {} could not be settled; its marker "
                                + "is left for the next Start.",
                        fileName, projectEntity.id(), e);
            }
        }
        onRecovered.accept(projectEntity);
    }

    private void recoverFile(ProjectEntity projectEntity, String fileName) {
        var inputPath = projectStore.findFile(projectEntity, BatchState.PENDING, fileName);
        var record = matchRecord(projectEntity, fileName, inputPath);

        // Another file now sits under the interrupted file's name in input/.
        if (inputPath.isPresent() && holdsAnotherFile(projectEntity, fileName, inputPath.get())) {
            record.ifPresentOrElse(
                    recorded -> retireUnfinished(projectEntity, recorded),
                    () -> adoptExportFromCopy(projectEntity, fileName));
            clearForeignMarker(projectEntity, fileName, inputPath.get());
        } else if (inputPath.isPresent()) {
            record.ifPresent(recorded -> restoreToInput(projectEntity, recorded, fileName));
            if (projectStore.closedDuringProcessing(projectEntity, fileName)) {
                // Closed during processing: the file stays in input/ to be processed again and
                // only a partial export is removed. Otherwise it goes to error/.
                requeueInterrupted(projectEntity, fileName);
            } else {
                moveToError(projectEntity, fileName, inputPath.get());
            }
        } else {
            record.ifPresentOrElse(
                    recorded -> retireUnfinished(projectEntity, recorded),
                    () -> adoptExport(projectEntity, fileName));
            retireWaitingRecord(projectEntity, fileName);
            log.info("Recovery: stale marker for {} in project {} (the file is gone) — clearing it.",
                    fileName, projectEntity.id());
        }

        projectStore.closeInFlightMarker(projectEntity, fileName);
    }

    private Optional<ProjectFileRecord> matchRecord(
            ProjectEntity projectEntity, String fileName, Optional<Path> inputPath) {
        // The copy stamp comes from the marker. When the marker has none, it comes from the file
        // now in input/, so a file that never left input/ can still be matched.
        var copyMarker = projectStore.readMarkerStamp(projectEntity, fileName)
                .or(() -> inputPath.map(InputFileStamp::stampOf))
                .orElse(null);
        var recordIdMarker = projectStore.readMarkerFileId(projectEntity, fileName).orElse(null);
        return InFlightMarkers.findRecord(recordIdMarker, copyMarker,
                fileIndex.readIndex(projectEntity));
    }

    private Optional<ProjectFileRecord> findRecord(
            ProjectEntity projectEntity, String recordId) {
        return fileIndex.findById(projectEntity, recordId);
    }

    private void restoreToInput(
            ProjectEntity projectEntity, ProjectFileRecord record, String fileName) {
        log.info("Recovery: {} in project {} was interrupted before it left input/; its "
                        + "record waits with it again.",
                fileName, projectEntity.id());
        if (!fileIndex.rollBackToInput(projectEntity, record.id(), fileName)) {
            log.warn("Recovery: the record of {} in project {} could not be put back to input/.",
                    fileName, projectEntity.id());
        }
    }

    private void retireUnfinished(ProjectEntity projectEntity, ProjectFileRecord record) {
        // A record that reached OUTPUT already has its result and is kept.
        if (record.stage() == ProjectFileRecord.Stage.OUTPUT) {
            return;
        }
        var place = record.stage() == ProjectFileRecord.Stage.REVIEW
                ? BatchState.AWAITING_REVIEW : BatchState.ERROR;
        // A REVIEW record is checked against the awaiting-review place and any other stage against
        // the error place. For example, a REVIEW record naming a.pdf with no a.pdf awaiting review
        // is deleted.
        if (record.rowName() == null
                || projectStore.findFile(projectEntity, place, record.rowName()).isEmpty()) {
            log.info("Recovery: the record of {} in project {} names a file that never got "
                            + "there; it is retired.",
                    record.rowName(), projectEntity.id());
            fileIndex.deleteRecord(projectEntity, record.id());
        }
    }

    private void retireWaitingRecord(ProjectEntity projectEntity, String fileName) {
        fileIndex.findRowHolder(projectEntity, ProjectFileRecord.Stage.INPUT, fileName)
                .ifPresent(record -> {
                    log.info("Recovery: {} in project {} is gone from input/; its waiting "
                                    + "record is retired.",
                            fileName, projectEntity.id());
                    fileIndex.deleteRecord(projectEntity, record.id());
                    batchLogger.logEvent(projectEntity, BatchLogger.Event.MISSING,
                            "file=" + fileName);
                });
    }

    private void adoptExportFromCopy(ProjectEntity projectEntity, String fileName) {
        // Uses the STAMP_CHANGED replacement because the name in input/ now belongs to a different
        // file.
        claimExport(projectEntity, fileName).ifPresent(exportName -> {
            batchLogger.logFileReplaced(projectEntity, fileName,
                    BatchLogger.Replacement.STAMP_CHANGED);
            batchLogger.logFileRenamed(projectEntity, fileName, exportName);
            log.info("Recovery: {} in project {} passed from its copy before another file took its name; "
                            + "its export {} is kept as its result.",
                    fileName, projectEntity.id(), exportName);
        });
    }

    private void adoptExport(ProjectEntity projectEntity, String fileName) {
        claimExport(projectEntity, fileName).ifPresent(exportName -> {
            batchLogger.logFileRenamed(projectEntity, fileName, exportName);
            log.info("Recovery: {} in project {} got its export {} before it was "
                            + "interrupted and is gone from input/ since; the export is kept as its result.",
                    fileName, projectEntity.id(), exportName);
        });
    }

    private Optional<String> claimExport(ProjectEntity projectEntity, String fileName) {
        // The export name from the marker counts only when isExportOf confirms the file in output/
        // by its stamp. That file is then looked up again to get its path.
        var exportFile = projectStore.exportNameMarker(projectEntity, fileName)
                .filter(exportName -> isExportOf(projectEntity, fileName, exportName))
                .flatMap(exportName -> projectStore.findFile(
                        projectEntity, BatchState.DONE, exportName));
        if (exportFile.isEmpty()) {
            return Optional.empty();
        }
        var exportName = exportFile.get().getFileName().toString();

        var recorded = findWaitingRecord(projectEntity, fileName);
        // With no record to complete, the export is left in output/ and nothing is logged as
        // renamed.
        if (recorded.isEmpty()) {
            log.warn("Recovery: {} in output/ of project {} is the export of interrupted {}, "
                            + "which has no record left to take it; it is kept.",
                    exportName, projectEntity.id(), fileName);
            return Optional.empty();
        }

        // The record becomes done with the export's name and its last-write date from disk.
        var writtenAt = FileDate.lastWritten(exportFile.get());
        fileIndex.transitionRecord(projectEntity, recorded.get().id(),
                record -> record.done(exportName, writtenAt));
        return Optional.of(exportName);
    }

    private Optional<ProjectFileRecord> findWaitingRecord(
            ProjectEntity projectEntity, String fileName) {
        var recordId = projectStore.readMarkerFileId(projectEntity, fileName);
        // With a record id in the marker, the record must still be at INPUT or DELETED. Without
        // one, the INPUT-stage holder of the name must match the marker's copy stamp.
        if (recordId.isPresent()) {
            return findRecord(projectEntity, recordId.get())
                    .filter(record -> record.stage() == ProjectFileRecord.Stage.INPUT
                            || record.stage() == ProjectFileRecord.Stage.DELETED);
        }
        var copyMarker = projectStore.readMarkerStamp(projectEntity, fileName).orElse(null);
        return fileIndex.findRowHolder(projectEntity, ProjectFileRecord.Stage.INPUT, fileName)
                .filter(record -> InputFileStamp.isSameFile(copyMarker, record.inputStamp()));
    }

    private void clearForeignMarker(ProjectEntity projectEntity, String fileName, Path newFile) {
        log.info("Recovery: the file under {} in project {} is not the one that was "
                        + "interrupted; it is left to wait, and the marker is cleared.",
                fileName, projectEntity.id());
        // Registering gives the newcomer its own record. The marker itself is closed back in
        // recoverFile.
        fileIndex.registerFile(projectEntity, newFile,
                batchLogger.fileReplacedCallback(projectEntity));
    }

    private void requeueInterrupted(ProjectEntity projectEntity, String fileName) {
        removeStaleOutput(projectEntity, fileName);
        log.info("Recovery: the application closed while {} was processed in project {}; it "
                        + "waits to be processed again.",
                fileName, projectEntity.id());
    }

    private void moveToError(ProjectEntity projectEntity, String fileName, Path inputFile) {
        removeStaleOutput(projectEntity, fileName);
        // A fresh ExportWriter registers the input file and moves it to error/ with
        // INTERRUPTED_MESSAGE as content. The stale output is removed first so only the error
        // result remains.
        new ExportWriter(projectStore, fileIndex, batchLogger)
                .exportFile(projectEntity, inputFile, INTERRUPTED_MESSAGE);
        // Logged with zero counts because no result was produced for the interrupted file.
        batchLogger.logFileResult(projectEntity, fileName, "ERROR", 0, 0L);
        log.warn("Recovery: {} was interrupted mid-processing in project {} → error/.",
                fileName, projectEntity.id());
    }

    private void removeStaleOutput(ProjectEntity projectEntity, String fileName) {
        projectStore.exportNameMarker(projectEntity, fileName).ifPresent(exportName -> {
            try {
                if (isExportOf(projectEntity, fileName, exportName)
                        && projectStore.deleteFile(projectEntity, BatchState.DONE, exportName)) {
                    log.info("Recovery: removed {} from output/ of project {}; its file was "
                                    + "interrupted before it was finished.",
                            exportName, projectEntity.id());
                }
            } catch (RuntimeException e) {
                log.error("Recovery: could not remove {} from output/ of project {}; it stays "
                                + "beside its file.",
                        exportName, projectEntity.id(), e);
            }
        });
    }

    private boolean isExportOf(
            ProjectEntity projectEntity, String fileName, String exportName) {
        var exportedFile = projectStore.findFile(projectEntity, BatchState.DONE, exportName);
        if (exportedFile.isEmpty()) {
            return false;
        }
        var exportMarker = projectStore.exportStampMarker(projectEntity, fileName).orElse(null);
        // The stamp recorded when the export was written must match the file now in output/.
        // Otherwise a different file under that name is kept untouched.
        if (InputFileStamp.isSameFile(exportMarker, InputFileStamp.stampOf(exportedFile.get()))) {
            return true;
        }
        log.warn("Recovery: {} in output/ of project {} is not known to be the export of "
                        + "interrupted {}; it is kept.",
                exportName, projectEntity.id(), fileName);
        return false;
    }

    private boolean holdsAnotherFile(ProjectEntity projectEntity, String fileName, Path inputFile) {
        var copyMarker = projectStore.readMarkerStamp(projectEntity, fileName).orElse(null);
        return InputFileStamp.isAnotherFile(copyMarker, InputFileStamp.stampOf(inputFile));
    }
}
