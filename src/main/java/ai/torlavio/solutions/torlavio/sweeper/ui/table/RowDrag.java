package ai.torlavio.solutions.torlavio.sweeper.ui.table;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.geometry.Point2D;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import lombok.extern.slf4j.Slf4j;

/**
 * Drag-to-reorder for a table: rows are picked up by the handle of their number cell, a line shows
 * the gap they would land in, and a drop in a gap reports the move as a {@link Drop}; the rows
 * themselves are moved by whoever receives it.
 *
 * @param <T> the row type
 * @param <K> the key a row is known by across refreshes
 */
@Slf4j
public final class RowDrag<T, K> {

    static final String LINE_ABOVE = "drop-line-above";
    static final String LINE_BELOW = "drop-line-below";

    /**
     * What may be moved and where.
     *
     * @param key     the key of a row
     * @param movable whether a row may be picked up
     * @param placed  whether a row holds a numbered place, and so counts in a move
     * @param fixed   whether a row stays where it is, so no gap next to it takes a drop
     * @param busy    true while an earlier move is still being written; no drag starts then
     */
    public record Rules<T, K>(Function<T, K> key, Predicate<T> movable, Predicate<T> placed,
                              Predicate<T> fixed, BooleanSupplier busy) {
    }

    /**
     * A row moved by a drop: up or down by {@code steps} numbered places.
     */
    public record Drop<T>(T item, ListMove move, int steps) {
    }

    /** How a drag starts. */
    public enum Start {
        /** The platform's drag and drop, with a dragboard. */
        PLATFORM,
        /** JavaFX's own press-drag-release gesture, without the platform's drag and drop. */
        FULL_PRESS_DRAG
    }

    private final TableView<T> table;
    private final Rules<T, K> rules;
    private final Consumer<Drop<T>> onDrop;
    private final Start start;
    private final List<NumberCell<T, ?>> cells = new ArrayList<>();
    private final EdgeScroll edgeScroll;

    /** The key of the row being dragged; {@code null} while no drag runs. */
    private K dragged;
    private DropGaps<T, K> gaps;
    private TableRow<T> lined;

    public RowDrag(TableView<T> table, Rules<T, K> rules, Consumer<Drop<T>> onDrop, Start start) {
        this.table = Objects.requireNonNull(table, "table");
        this.rules = Objects.requireNonNull(rules, "rules");
        this.onDrop = Objects.requireNonNull(onDrop, "onDrop");
        this.start = Objects.requireNonNull(start, "start");
        this.edgeScroll = new EdgeScroll(table, EdgeScroll.every(EdgeScroll.STEP), () -> { });
    }

    /** A number cell whose handle picks its row up. */
    public <V> TableCell<T, V> numberCell(Function<V, ?> shown) {
        NumberCell<T, V> cell = new NumberCell<>(shown, item -> !rules.busy().getAsBoolean() && rules.movable().test(item));
        cells.add(cell);
        if (start == Start.PLATFORM) {
            cell.getHandle().setOnDragDetected(event -> {
                T item = cell.getTableRow() == null ? null : cell.getTableRow().getItem();
                if (begin(item)) {
                    var board = cell.getHandle().startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent content = new ClipboardContent();
                    content.putString(String.valueOf(dragged));
                    board.setContent(content);
                }
                event.consume();
            });
            cell.getHandle().setOnDragDone(event -> end());
        } else {
            cell.getHandle().setOnDragDetected(event -> {
                T item = cell.getTableRow() == null ? null : cell.getTableRow().getItem();
                if (begin(item)) {
                    cell.getHandle().startFullDrag();
                }
                event.consume();
            });
            cell.getHandle().addEventHandler(MouseEvent.MOUSE_RELEASED, event -> end());
        }
        return cell;
    }

    /** A row that shows the drop line and takes the drop. */
    public TableRow<T> newRow() {
        TableRow<T> row = new TableRow<>();
        if (start == Start.PLATFORM) {
            row.setOnDragOver(event -> {
                if (dragged != null && over(row, event.getY(), event.getSceneX(), event.getSceneY())) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
                event.consume();
            });
            row.setOnDragExited(event -> clearLine(row));
            row.setOnDragDropped(event -> {
                event.setDropCompleted(dropOn(row, event.getY()));
                event.consume();
            });
        } else {
            row.addEventHandler(MouseDragEvent.MOUSE_DRAG_OVER,
                    event -> over(row, event.getY(), event.getSceneX(), event.getSceneY()));
            row.addEventHandler(MouseDragEvent.MOUSE_DRAG_EXITED, event -> clearLine(row));
            row.addEventHandler(MouseDragEvent.MOUSE_DRAG_RELEASED, event -> {
                dropOn(row, event.getY());
                end();
            });
        }
        return row;
    }

    /** Shows or hides each handle again, e.g. after the busy state or the rows changed. */
    public void refreshHandles() {
        cells.forEach(NumberCell::refreshHandle);
    }

    private boolean begin(T item) {
        if (item == null || rules.busy().getAsBoolean() || !rules.movable().test(item)) {
            return false;
        }
        dragged = rules.key().apply(item);
        gaps = new DropGaps<>(List.copyOf(table.getItems()), rules, dragged);
        return gaps.anyTakesLine();
    }

    /** Shows the line for the gap under the pointer; true when the gap takes the row. */
    private boolean over(TableRow<T> row, double y, double sceneX, double sceneY) {
        Point2D inTable = table.sceneToLocal(sceneX, sceneY);
        edgeScroll.follow(inTable == null ? null : inTable.getY());
        int gap = gapAt(row, y);
        boolean takes = gaps != null && !row.isEmpty() && gaps.takesLine(row.getIndex(), gap);
        showLine(takes ? row : null, gap == row.getIndex());
        return takes;
    }

    private boolean dropOn(TableRow<T> row, double y) {
        if (gaps == null || row.isEmpty()) {
            return false;
        }
        int gap = gapAt(row, y);
        if (!gaps.takesLine(row.getIndex(), gap)) {
            return false;
        }
        var drop = gaps.dropAt(gap);
        clearLine(row);
        drop.ifPresent(onDrop);
        return drop.isPresent();
    }

    /** Gap n lies above row n: the upper half of a row points at the gap above it. */
    private static int gapAt(TableRow<?> row, double y) {
        return y < row.getHeight() / 2 ? row.getIndex() : row.getIndex() + 1;
    }

    private void showLine(TableRow<T> row, boolean above) {
        if (lined != null) {
            lined.getStyleClass().removeAll(LINE_ABOVE, LINE_BELOW);
        }
        lined = row;
        if (row != null) {
            row.getStyleClass().add(above ? LINE_ABOVE : LINE_BELOW);
        }
    }

    private void clearLine(TableRow<T> row) {
        row.getStyleClass().removeAll(LINE_ABOVE, LINE_BELOW);
        if (lined == row) {
            lined = null;
        }
    }

    private void end() {
        edgeScroll.follow(null);
        showLine(null, false);
        dragged = null;
        gaps = null;
    }
}
