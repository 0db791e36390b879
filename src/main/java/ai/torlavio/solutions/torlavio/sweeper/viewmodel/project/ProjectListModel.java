/*
 * Holds the project rows behind a read-only view, plus the selected row and the scheduler phase.
 * setRows replaces the whole list. validateName checks against the current rows, ignoring case.
 * reorderDecision and moveTo work on a row's index in that same list, and moveTo renumbers every
 * row before moving one.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SchedulerPhase;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

public class ProjectListModel {

    /**
     * Within this class only setRows and moveTo change this list; callers get it through the
     * unmodifiable visibleRows.
     */
    private final ObservableList<ProjectRow> rows = FXCollections.observableArrayList();
    @Getter
    private final ObservableList<ProjectRow> visibleRows = FXCollections.unmodifiableObservableList(rows);
    private final ObjectProperty<ProjectRow> selected = new SimpleObjectProperty<>();
    /**
     * Starts STOPPED, and setPhase maps null to STOPPED.
     */
    private final ObjectProperty<SchedulerPhase> phase = new SimpleObjectProperty<>(SchedulerPhase.STOPPED);

    public void setRows(List<ProjectRow> newRows) {
        rows.setAll(Objects.requireNonNull(newRows, "newRows"));
    }

    public NameValidation validateName(String raw) {
        // Null becomes empty and outer spaces are dropped, so "  Alpha " is checked and returned
        // as "Alpha"; an existing row named "alpha" makes it invalid.
        var name = raw == null ? "" : raw.trim();
        if (name.isEmpty()) return new NameValidation.InvalidName("Podaj nazwę projektu.");
        if (nameExists(name)) return new NameValidation.InvalidName("Projekt o nazwie „" + name + "” już istnieje.");
        return new NameValidation.ValidName(name, ReviewRule.defaultRule());
    }

    private boolean nameExists(String name) {
        return visibleRows.stream().anyMatch(row -> row.getName().equalsIgnoreCase(name));
    }

    public ObjectProperty<ProjectRow> selectedProperty() {
        return selected;
    }

    public ProjectRow getSelected() {
        return selected.get();
    }

    public void setSelected(ProjectRow row) {
        selected.set(row);
    }

    public ObjectProperty<SchedulerPhase> phaseProperty() {
        return phase;
    }

    public SchedulerPhase getPhase() {
        return phase.get();
    }

    public void setPhase(SchedulerPhase value) {
        phase.set(value == null ? SchedulerPhase.STOPPED : value);
    }

    /** The reorder decision for dropping a project row on a target. */
    public ReorderDecision reorderDecision(ProjectRow dropped, String targetKey) {
        // The index comes from List.indexOf, so it is -1 when the dropped row is not in the list.
        return ReorderDecision.decide(ReorderDecision.Subject.PROJECTS, targetKey,
                rows.indexOf(dropped), rows.size(), dropped.isReviewed());
    }

    /**
     * Moves {@code row} as {@code direction} decides; every position is a legal target.
     */
    public boolean moveTo(ProjectRow row, ListMove direction, int offset) {
        // The predicate accepts every row as a target; an empty result leaves the list and
        // numbering untouched.
        var moved = direction.apply(rows, row, candidate -> true, offset);
        if (moved.isEmpty()) {
            return false;
        }
        var ordered = moved.get();
        var from = rows.indexOf(row);
        // Number each row by its new position, then move the row in the list.
        for (var position = 0; position < ordered.size(); position++) {
            // setTotalPages gets the 1-based new position, e.g. the third row in the new order
            // gets 3.
            ordered.get(position).setTotalPages(position + 1);
        }
        rows.remove(from);
        // The insert index comes from the new order; for the new order B, C, A, D, A is removed
        // from A, B, C, D and reinserted at index 2.
        rows.add(ordered.indexOf(row), row);
        return true;
    }
}
