/*
 * Moves a file to the error location with given content and keeps the project's file index in step
 * with the move. exportFile registers the file first and marks that record errored from inside the
 * move callback. exportFileUpdating instead changes an existing record, chosen by id, under the
 * index's exclusive lock. On a RuntimeException both ask the index to put the record back,
 * conditioned on isErrorRecord, and rethrow. The rename is logged only after a successful move.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ExportWriter {

    private final ProjectStorage store;
    private final ProjectFileIndex index;
    private final BatchLogger logger;

    public String exportFile(ProjectEntity project, Path file, String fileContent) {
        var sourceName = file.getFileName().toString();
        // Registration happens before the move so the callback has a record id to mark errored
        // with the name the file had in input/.
        var record = index.registerFile(project, file, logger.fileReplacedCallback(project));

        String exportName;
        try {
            var exported = store.moveToError(project, file, fileContent, inputName ->
                    index.markErrored(project, record.id(), inputName));
            exportName = exported.getFileName().toString();
        } catch (RuntimeException e) {
            // Rolls back to the registered record with isErrorRecord as the condition, so an
            // errored mark from the callback does not outlast a failed move.
            index.replaceRecordIf(project, record, ExportWriter::isErrorRecord);
            throw e;
        }

        logger.logFileRenamed(project, sourceName, exportName);
        return exportName;
    }

    public String exportFileUpdating(ProjectEntity project, Path file, String recordId,
                                     String content, UnaryOperator<ProjectFileRecord> transformation) {
        var sourceName = file.getFileName().toString();
        // Reads from the full index. A null id, or an id not found, means the file moves without
        // any record change.
        var existing = recordId == null
                ? Optional.<ProjectFileRecord>empty()
                : index.readIndex(project).stream().filter(r -> r.id().equals(recordId)).findFirst();

        String exportName;
        try {
            // The caller's transformation runs first, then errored and withInputName. That order
            // means the transformation cannot override the stage or the input name.
            exportName = index.runExclusive(() ->
                    store.moveToError(project, file, content, inputName -> existing.ifPresent(record ->
                            index.transitionRecord(project, record.id(), current -> transformation
                                    .apply(current)
                                    .errored()
                                    .withInputName(inputName)))))
                    .getFileName()
                    .toString();
        } catch (RuntimeException e) {
            existing.ifPresent(record -> index.replaceRecordIf(project, record, ExportWriter::isErrorRecord));
            throw e;
        }

        logger.logFileRenamed(project, sourceName, exportName);
        return exportName;
    }

    private static boolean isErrorRecord(ProjectFileRecord record) {
        return record.stage() == ProjectFileRecord.Stage.ERROR;
    }
}
