package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.EditKeptByName;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.FileDate;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileTimeline;

import java.time.ZoneId;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * Which project date a file's table row shows, and how those dates render.
 */
@RequiredArgsConstructor
public final class FileDateResolver {

    private final ZoneId zone;

    /** The date shown for a record in the given state. */
    public FileDate dateFor(BatchState batchState, ProjectFileRecord record, FileTimeline timeline) {
        // A missing record yields no date rather than an error.
        if (record == null) return null;
        return switch (batchState) {
            // Before review, the row shows whichever is later of the add and return dates.
            case PENDING, SCANNING ->
                    FileDate.later(parseDate(record.addedAt()), parseDate(record.returnedAt()));
            // In review, a later edit outranks the review date.
            case AWAITING_REVIEW ->
                    FileDate.later(parseDate(record.reviewedAt()), editDate(record, timeline));
            case DONE -> parseDate(record.doneAt());
            case ERROR -> parseDate(record.errorAt());
        };
    }

    /** The date of the record's last edit, or null when it has none. */
    public FileDate editDate(ProjectFileRecord record, FileTimeline timeline) {
        if (record == null) return null;
        // Absent edits map to null, matching the null-for-none contract of this method.
        return record.lastEdit(editKeptBy(timeline), zone).orElse(null);
    }

    private EditKeptByName editKeptBy(FileTimeline timeline) {
        // A null timeline is allowed and simply supplies no edit date.
        return () -> Optional.ofNullable(timeline).flatMap(t -> t.edit(zone));
    }

    /** The record's scan date. */
    public FileDate scanDate(ProjectFileRecord record) {
        return record == null ? null : parseDate(record.scannedAt());
    }

    public String formatDate(FileDate date) {
        return FileDate.shown(date, zone);
    }

    public FileDate parseDate(String iso) {
        return FileDate.read(iso, zone);
    }
}
