/*
 * Bundles the callbacks a project list hands to its views: creating a project from a string and a
 * review rule, opening, renaming with a new string, deleting, clearing a set of cleanup scopes,
 * sizing those scopes, moving, starting and stopping the scheduler, and checking by project key
 * whether its settings file changed outside. clearSizes returns a supplier per row, so the scope
 * sizes are only computed when that supplier is called.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectCleanupService;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectRow;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public record ProjectListActions(BiConsumer<String, ReviewRule> onNew, Consumer<ProjectRow> onOpen,
                                   BiConsumer<ProjectRow, String> onRename, Consumer<ProjectRow> onDelete,
                                   BiConsumer<ProjectRow, Set<ProjectCleanupService.CleanupScope>> onClear,
                                   Function<ProjectRow, Supplier<Map<ProjectCleanupService.CleanupScope, String>>> clearSizes,
                                   ProjectMove onMove, Runnable onStartScheduler, Runnable onStopScheduler,
                                   Predicate<String> changedOutside) {

    /** Moves a project in the list; the result tells whether it was moved. */
    @FunctionalInterface
    public interface ProjectMove {
        /**
         * Receives the row, the kind of move and an index; returns true only when the project was
         * actually moved.
         */
        boolean move(ProjectRow project, ListMove move, int index);
    }
}
