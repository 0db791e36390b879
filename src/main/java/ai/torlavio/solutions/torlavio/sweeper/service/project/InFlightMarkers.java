package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;

import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The in-flight markers of a project: for each marked input file, the stamp and the record id a
 * run was working on, matched against a list of records.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class InFlightMarkers {

    /** No markers at all. */
    public static final InFlightMarkers EMPTY = new InFlightMarkers(Map.of(), name -> null);

    /** What a marker recorded for an input file. */
    private record Marker(String stamp, String id) {
    }

    private final Map<String, Marker> markers;
    /** The current stamp of an input file, by its name. */
    private final Function<String, String> currentStamp;

    /** Reads the project's markers; when they cannot be listed there are none. */
    public static InFlightMarkers load(ProjectStorage storage, ProjectEntity project) {
        List<String> names;
        try {
            names = storage.listInFlightMarkers(project);
        } catch (UncheckedIOException e) {
            // Returning EMPTY means no file is rolled back and every input file counts as waiting.
            log.warn("Could not list the in-flight markers of project {}; every file in input/ is taken as waiting.",
                    project.id(), e);
            return EMPTY;
        }
        Map<String, Marker> read = new HashMap<>();
        names.forEach(name -> read.put(name,
                new Marker(storage.readMarkerStamp(project, name).orElse(null),
                        storage.readMarkerFileId(project, name).orElse(null))));
        return new InFlightMarkers(read,
                name -> storage.readInputStamp(project, name).orElse(null));
    }

    /**
     * The record the marker of an input file points at. Nothing for an unmarked file, or when the
     * marker's stamp and the file's current stamp tell them apart.
     */
    public Optional<ProjectFileRecord> recordFor(String name, Collection<ProjectFileRecord> records) {
        Marker marker = markers.get(name);
        if (marker == null) {
            return Optional.empty();
        }
        String stamp = currentStamp.apply(name);
        // A changed stamp means the input file was replaced since the marker was written, so the
        // marker no longer applies.
        if (InputFileStamp.isAnotherFile(marker.stamp(), stamp)) {
            return Optional.empty();
        }
        // The marker's own stamp is preferred; the file's current stamp stands in only when the
        // marker has none.
        return findRecord(marker.id(), marker.stamp() != null ? marker.stamp() : stamp, records);
    }

    /**
     * A record past input: the one with the id when an id is given, else the most recently taken
     * one whose input stamp matches.
     */
    public static Optional<ProjectFileRecord> findRecord(String id, String stamp,
            Collection<ProjectFileRecord> records) {
        // With an id, a record still at input is never matched, even if its id is right.
        if (id != null) {
            return records.stream().filter(record -> record.id().equals(id))
                    .filter(InFlightMarkers::isPastInput).findFirst();
        }
        if (stamp == null) {
            return Optional.empty();
        }
        return records.stream().filter(InFlightMarkers::isPastInput)
                .filter(record -> InputFileStamp.isSameFile(stamp, record.inputStamp()))
                .max(Comparator.comparing(ProjectFileRecord::rowTakenAt,
                        Comparator.nullsFirst(Comparator.naturalOrder())));
    }

    /** The records, with the record of each marked name among {@code names} rolled back to input. */
    public List<ProjectFileRecord> rollBack(List<ProjectFileRecord> records, Collection<String> names) {
        Map<String, ProjectFileRecord> rolledBack = new HashMap<>();
        // Unmarked names are skipped here, which avoids reading stamps for them.
        names.stream().filter(markers::containsKey)
                .forEach(name -> recordFor(name, records)
                        .ifPresent(record -> rolledBack.put(record.id(), record.rolledBackToInput(name))));
        if (rolledBack.isEmpty()) {
            // With nothing rolled back, the same list is returned unchanged.
            return records;
        }
        return records.stream().map(record -> rolledBack.getOrDefault(record.id(), record)).toList();
    }

    private static boolean isPastInput(ProjectFileRecord record) {
        return record.stage() == ProjectFileRecord.Stage.REVIEW || record.stage() == ProjectFileRecord.Stage.OUTPUT
                || record.stage() == ProjectFileRecord.Stage.ERROR;
    }
}
