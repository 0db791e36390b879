package ai.torlavio.solutions.torlavio.sweeper.app.project;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectRow;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Which projects are being emptied right now, together with the rows that
 * currently show them, so that the mark on those rows rests in only one place.
 * </p>
 */
public final class ProjectsBeingEmptied {

    private final Map<String, ProjectRow> rowsOnShow = new HashMap<>();

    /** Marks the row's project as being emptied. */
    public void start(ProjectRow row) {
        // Keyed by project: starting a project again replaces the remembered row with the given
        // one.
        rowsOnShow.put(row.getKey(), row);
        row.setReviewed(true);
    }

    /** Clears the mark of the project, if it was set. */
    public void end(String projectId) {
        // Only the row remembered last is cleared. Rows replaced earlier keep their mark.
        ProjectRow removed = rowsOnShow.remove(projectId);
        if (removed != null) {
            removed.setReviewed(false);
        }
    }

    /**
     * A row shown again gets the mark of its project. The new row takes the
     * place of the old one here as well, or the next ending would signal nothing.
     */
    public void shown(ProjectRow row) {
        // A row whose project is not being emptied gets its mark cleared, so a reused row never
        // shows an old mark.
        boolean contains = contains(row.getKey());
        row.setReviewed(contains);
        if (contains) {
            rowsOnShow.put(row.getKey(), row);
        }
    }

    public boolean contains(String projectId) {
        return rowsOnShow.containsKey(projectId);
    }

}
