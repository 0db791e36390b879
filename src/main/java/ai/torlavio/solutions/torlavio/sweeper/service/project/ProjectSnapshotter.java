/*
 * Builds a snapshot of a project's files and index inside one call to the index's getExclusive. It
 * lists the input files, reconciles the index's input names with them using the in-flight markers,
 * lists the other folders, and finally passes the index through the same markers' rollBack.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;

import java.nio.file.Path;
import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ProjectSnapshotter {
    public record Snapshot(List<Path> files, List<Path> outputs,
                           List<Path> archived, List<Path> pending,
                           List<ProjectFileRecord> records) {
    }

    private final ProjectStorage holds;
    private final ProjectFileIndex fileIndex;

    /** Lists the project's files and reconciles the index with the input names, all in one exclusive section. */
    public Snapshot snapshot(ProjectEntity project) {
        return fileIndex.getExclusive(() -> {
            List<Path> files = holds.listInputFiles(project);
            // Bare file names, used both for the reconcile and for the rollback below.
            List<String> names = files.stream().map(p -> p.getFileName().toString()).toList();
            // Markers are loaded once, so the reconcile and the rollBack work from the same set.
            InFlightMarkers markers = InFlightMarkers.load(holds, project);
            fileIndex.reconcileInputNamesWith(project, names, markers);
            // The index is read after the reconcile, so the records reflect it, and they pass
            // through markers.rollBack before being stored.
            return new Snapshot(files, holds.listReviewFiles(project), holds.listOutputFiles(project),
                    holds.listErrorFiles(project), markers.rollBack(fileIndex.readIndex(project), names));
        });
    }
}
