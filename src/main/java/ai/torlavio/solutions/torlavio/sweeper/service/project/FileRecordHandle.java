package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ExportResult;

import java.util.function.BooleanSupplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Holds the id of the file-index record of a file in {@code review/}, so each
 * step writes to that record rather than one looked up by name again.
 */
@Slf4j
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class FileRecordHandle {

    private final ProjectFileIndex fileIndex;
    private final ProjectEntity entity;
    private final String inputName;
    private final BooleanSupplier reviewCheck;
    /** The record's id; {@code null} while there is none. */
    private String storedName;

    /** Opens a handle on the record id the index holds for the file's review name, if any. */
    public static FileRecordHandle open(ProjectFileIndex fileIndex, ProjectEntity entity, String inputName,
                                        BooleanSupplier reviewCheck) {
        // The id may be null here; ensureRecorded creates one later if the file is still in
        // review/.
        String recordId = fileIndex.findIdByReviewName(entity, inputName).orElse(null);
        return new FileRecordHandle(fileIndex, entity, inputName, reviewCheck, recordId);
    }

    /**
     * Makes sure the handle has a record id, asking the index for one while
     * the file is still in {@code review/}. Returns whether there is one.
     */
    public synchronized boolean ensureRecorded() {
        if (storedName == null) {
            // Checked only when there is no id yet, so a record is never created for a file that
            // has left review/.
            if (!reviewCheck.getAsBoolean()) {
                log.warn("{} in project {} had no record when opened and is no longer in review/; " +
                                "nothing is written to the index.", inputName, entity.id());
                return false;
            }
            storedName = fileIndex.ensureReviewRecordId(entity, inputName);
        }
        // ensureReviewRecordId may give null, in which case the next call tries again.
        return storedName != null;
    }

    /** The record's id, or {@code null} while it has none. */
    public synchronized String recordedName() {
        return storedName;
    }

    /** Applies the step to the record. */
    public boolean applyStep(ExportResult step) {
        // Calls the synchronized updateRecord, so steps on one handle apply one at a time.
        return updateRecord(step::applyTo);
    }

    /** The record as the file index holds it now. */
    public synchronized java.util.Optional<ProjectFileRecord> currentRecord() {
        return storedName == null
                ? java.util.Optional.empty()
                : fileIndex.findById(entity, storedName);
    }

    /**
     * Applies the update to the record, making sure there is one first.
     * Returns whether the record took the update.
     */
    public synchronized boolean updateRecord(java.util.function.UnaryOperator<ProjectFileRecord> update) {
        // Short-circuits: without a record id no update is tried and false is returned.
        return ensureRecorded() && fileIndex.transitionRecord(entity, storedName, update);
    }
}
