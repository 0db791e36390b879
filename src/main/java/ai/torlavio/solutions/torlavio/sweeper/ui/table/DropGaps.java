package ai.torlavio.solutions.torlavio.sweeper.ui.table;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Decides, for one drag of one row, where it may be left: whether a gap takes a drop line for the row
 * under the cursor, whether any gap does at all, and what a drop in a gap means in terms of
 * {@link RowDrag.Drop}.
 *
 * <p>Every test excludes a gap <em>flanking the row being dragged</em>, because dropping a row there
 * leaves it exactly where it was. The exclusion compares the gap with the row's own index instead of
 * counting the placed rows around the cursor.
 */
@Slf4j
final class DropGaps<T, K> {

    private final List<T> items;
    private final RowDrag.Rules<T, K> rules;
    /** Key of the dragged row; may be {@code null}. */
    private final K dragged;
    /** Index of the dragged row, {@code -1} when it is no longer in the list. */
    private final int from;
    /** Whether the dragged row is in the list and may move at all; if not, no gap takes a line. */
    private final boolean movable;

    DropGaps(List<T> items, RowDrag.Rules<T, K> rules, K dragged) {
        this.items = items;
        this.rules = rules;
        this.dragged = dragged;
        from = indexOf(dragged);
        movable = from >= 0 && rules.movable().test(items.get(from));
    }

    /**
     * Whether the cursor may sit on {@code under} while showing gap {@code gap}: the row under the
     * cursor must be a placed row, a gap at either edge of the dragged row outlines nothing (it would
     * put the row back where it already is), and a gap next to a fixed row is not a place the row can be.
     */
    boolean takesLine(int under, int gap) {
        if (!movable || under < 0 || under >= items.size() || !rules.placed().test(items.get(under))) {
            return false;
        }
        // Gap n lies above row n, so gaps from and from + 1 are the two edges of the dragged row.
        if (gap == from || gap == from + 1) {
            return false;
        }
        // Gap 0 has no row above and gap items.size() has none below; the bounds checks keep both
        // edges from indexing outside the list.
        boolean boundaryAbove = gap > 0 && rules.fixed().test(items.get(gap - 1));
        boolean boundaryBelow = gap < items.size() && rules.fixed().test(items.get(gap));
        return !boundaryAbove && !boundaryBelow;
    }

    /** Whether any gap above or below any row takes a line. */
    boolean anyTakesLine() {
        // Checks only the gaps right above and below each row, which together cover every gap from
        // 0 to items.size().
        for (int cursor = 0; cursor < items.size(); cursor++) {
            if (takesLine(cursor, cursor) || takesLine(cursor, cursor + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The move the dragged row makes for a drop in gap {@code gap}, or empty when it stays where
     * it is. The distance is counted in placed rows only, so fixed rows in between never shift the count.
     */
    Optional<RowDrag.Drop<T>> dropAt(int gap) {
        if (from < 0) {
            log.info("Row {} was dropped but is no longer in the list; nothing moves.", dragged);
            return Optional.empty();
        }
        // Counted in placed rows, since the move is expressed in numbered positions only.
        int placedBefore = placedBefore(from);
        int placedBeforeGap = placedBefore(gap);
        // With two placed rows above the dragged one and none above the gap, the row moves UP by
        // 2.
        if (placedBeforeGap < placedBefore) {
            return Optional.of(new RowDrag.Drop<>(items.get(from), ListMove.UP, placedBefore - placedBeforeGap));
        }
        // The gap just below the dragged row counts it as well, hence the + 1: one placed row more
        // means no move, three more means DOWN by 2.
        if (placedBeforeGap > placedBefore + 1) {
            return Optional.of(new RowDrag.Drop<>(items.get(from), ListMove.DOWN, placedBeforeGap - placedBefore - 1));
        }
        log.info("Row {} was dropped in gap {}, still its own place among the numbered rows; nothing moves.", dragged, gap);
        return Optional.empty();
    }

    /** The number of placed rows among the first {@code end} entries. */
    private int placedBefore(int end) {
        int count = 0;
        for (int i = 0; i < end && i < items.size(); i++) {
            if (rules.placed().test(items.get(i))) {
                count++;
            }
        }
        return count;
    }

    private int indexOf(K key) {
        // A null key matches nothing, so a null dragged key leaves the row unmovable.
        for (int i = 0; key != null && i < items.size(); i++) {
            if (key.equals(rules.key().apply(items.get(i)))) {
                return i;
            }
        }
        return -1;
    }
}
