/*
 * Moves one project within the registry's list by applying a ListMove inside the registry's update
 * callback, and reports whether the move produced a new list.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class ProjectListMover {

    private final ProjectRegistry store;

    /**
     * Moves the project with the given id in the project list; returns whether anything moved.
     */
    public boolean moveEntity(final String id, final ListMove move, final int increment) {
        // The flag carries the answer out of the callback, because the value returned from
        // updateProjects is not used.
        final AtomicBoolean moved = new AtomicBoolean();
        // An unknown id or an empty result from move.apply hands back the list unchanged, and the
        // flag stays false; the e -> true filter lets every project count as a neighbour.
        store.updateProjects(projects -> projects.stream()
                .filter(p -> p.id().equals(id))
                .findFirst()
                .flatMap(p -> move.apply(projects, p, e -> true, increment))
                .map(updated -> {
                    moved.set(true);
                    return updated;
                })
                .orElse(projects));
        return moved.get();
    }
}
