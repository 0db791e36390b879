package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.scene.control.TableCell;

/**
 * Remembers the key of the row under a table cell at the moment {@link #remember()} is called, so
 * later actions work on that row even if the cell has since moved to another one.
 */
final class OpenedRow<T, K> {

    private final TableCell<T, ?> cell;
    private final Function<T, K> keyOf;
    private K key;

    OpenedRow(TableCell<T, ?> cell, Function<T, K> keyOf) {
        this.cell = cell;
        this.keyOf = keyOf;
    }

    /**
     * Call when the row's action starts; the key is read now, because a reused cell may later show
     * another row.
     */
    void remember() {
        T row = rowUnder(cell);
        // Null when the cell shows no row, which key() reports as empty.
        key = row == null ? null : keyOf.apply(row);
    }

    Optional<K> key() {
        return Optional.ofNullable(key);
    }

    /** The row under the cell, or null when the cell shows no row. */
    @SuppressWarnings("unchecked")
    static <T> T rowUnder(TableCell<T, ?> cell) {
        if (cell.getTableView() == null) return null;
        int index = cell.getIndex();
        List<?> rows = cell.getTableView().getItems();
        // Empty and filler cells carry indexes outside the item list, such as -1.
        if (index < 0 || index >= rows.size()) return null;
        return (T) rows.get(index);
    }
}
