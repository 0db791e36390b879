package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.IntStream;

/** A step of a reorder control: one position up, one down, the ends. The
 *  four-argument {@link #apply(List, Object, Predicate, int)} repeats a step
 *  several times in a row. */
public enum ListMove {

    UP, DOWN, TO_TOP, TO_BOTTOM;

    /** The reorder, or empty — a request that cannot move (an end, or an element
     *  that is filtered out and has no shown position) does not touch the list, so
     *  the caller distinguishes an edit from a request that did nothing by it. */
    public <T> Optional<List<T>> apply(List<T> items, int item, Predicate<? super T> shown) {
        // Indices outside the list, or a hidden element, give empty rather than an exception.
        if (item < 0 || item >= items.size() || !shown.test(items.get(item)))
            return Optional.empty();
        // Positions count only shown elements; hidden ones keep their relative place but are
        // jumped over.
        var visible = IntStream.range(0, items.size()).filter(i -> shown.test(items.get(i))).boxed().toList();
        var position = visible.indexOf(item);
        var to = switch (this) {
            case UP -> position - 1;
            case DOWN -> position + 1;
            case TO_TOP -> 0;
            case TO_BOTTOM -> visible.size() - 1;
        };
        // TO_TOP on the first shown element gives to == position, so it counts as no move.
        if (to < 0 || to >= visible.size() || to == position)
            return Optional.empty();
        var others = new ArrayList<>(items);
        // Removes the element first, then inserts it at the target's original index; e.g. shown
        // positions [0,2,4] moving index 4 UP inserts at 2.
        others.add(visible.get(to), others.remove(item));
        return Optional.of(others);
    }

    /** Up to {@code distance} moves of {@code item}, stopping at the first one
     *  that cannot be made; the element is looked up again before each move,
     *  so hidden elements do not disturb the counting. Empty when no move
     *  was made at all. */
    public <T> Optional<List<T>> apply(
            List<T> items, T item, Predicate<? super T> shown, int distance
    ) {
        var others = items;
        for (int step = 0; step < distance; step++) {
            // indexOf finds the first equal element, so with duplicates equal by equals the first
            // copy moves.
            var moved = apply(others, others.indexOf(item), shown);
            if (moved.isEmpty())
                break;
            others = moved.get();
        }
        // Reference check: the list is replaced only when a move succeeded, so zero or negative
        // distance gives empty.
        return others == items ? Optional.empty() : Optional.of(others);
    }

}
