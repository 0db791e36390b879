package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;

import java.nio.file.Path;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Brings a project's file index in line with its input/ folder at start-up: the rows of imports
 * the previous run did not finish are dropped, and every file waiting in input/ has a row.
 */
@RequiredArgsConstructor
public class ProjectIndexRefresher {

    private final ProjectStorage storage;
    private final ProjectFileIndex fileIndex;

    public void refreshIndex(ProjectEntity project) {
        // Runs before readIndex, so the rows it drops are not counted below.
        fileIndex.forgetPendingStamps(project);
        List<String> names = storage.listInputFiles(project).stream()
                .map(Path::getFileName).map(Path::toString).toList();
        // Only rows still at the INPUT stage whose file has left input/ are retired.
        List<String> gone = fileIndex.readIndex(project).stream()
                .filter(record -> record.stage() == ProjectFileRecord.Stage.INPUT)
                .map(ProjectFileRecord::inputName)
                .filter(name -> !names.contains(name))
                .toList();
        if (!gone.isEmpty()) {
            fileIndex.retireMissingInputs(project, gone);
        }
        // Called even when nothing was retired, so files that appeared in input/ get rows.
        fileIndex.reconcileInputNamesWith(project, names, InFlightMarkers.load(storage, project));
    }
}
