package ai.torlavio.solutions.torlavio.sweeper.ui.table;

import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;

import lombok.AccessLevel;
import lombok.Getter;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The row-number cell of a {@link RowDrag reorderable} table: a centred number with a drag handle
 * that shows when the row is hovered or selected and may be moved.
 *
 * @param <T> the row type, for the movability test
 * @param <V> the cell value (the running number)
 */
final class NumberCell<T, V> extends TableCell<T, V> {

    static final String HANDLE = "row-drag-handle";

    /** Tooltip of the drag handle. */
    private static final String HANDLE_TIP = "Przeciągnij, aby zmienić kolejność";

    private static final double HANDLE_WIDTH = 14;
    private static final double HANDLE_HEIGHT = 20;
    /** Offset of the handle from the cell's left edge. */
    private static final double HANDLE_LEFT = 8;

    private final Function<V, ?> shown;
    private final Predicate<T> movable;
    private final Label number = new Label();
    @Getter(AccessLevel.PACKAGE)
    private final Label handle = new Label();
    private final StackPane content = new StackPane(number, handle);
    /** Refreshes the handle when the row's hover or selection changes. */
    private final InvalidationListener rowChanged = observable -> refreshHandle();

    NumberCell(Function<V, ?> shown, Predicate<T> movable) {
        this.shown = shown;
        this.movable = movable;
        getStyleClass().addAll("cell-centred", "row-number");
        number.getStyleClass().add("row-number-text");
        // The label mirrors the cell text, while the cell itself shows only its graphic.
        number.textProperty().bind(textProperty());
        dressHandle();
        // The content fills the cell inside its insets, so the number stays centred over the whole cell.
        content.prefWidthProperty().bind(
                Bindings.createDoubleBinding(() -> getWidth() - snappedLeftInset() - snappedRightInset(),
                        widthProperty(), insetsProperty()));
        // Only the stack shows, so the number and the handle share one layer and the cell text is
        // never drawn twice.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        // A cell is reused down the list, so hover and selection are watched on the row it is on right now.
        tableRowProperty().addListener((p, was, now) -> {
            // Listeners are taken off the previous row, or a reused cell would keep reacting to
            // rows it no longer shows.
            if (was != null) {
                was.hoverProperty().removeListener(rowChanged);
                was.selectedProperty().removeListener(rowChanged);
            }
            if (now != null) {
                now.hoverProperty().addListener(rowChanged);
                now.selectedProperty().addListener(rowChanged);
            }
            refreshHandle();
        });
    }

    private void dressHandle() {
        FontIcon grip = new FontIcon("fas-grip-vertical");
        grip.getStyleClass().add("row-drag-handle-icon");
        handle.setGraphic(grip);
        handle.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        handle.setAlignment(Pos.CENTER);
        handle.getStyleClass().add(HANDLE);
        handle.setMinSize(HANDLE_WIDTH, HANDLE_HEIGHT);
        handle.setPrefSize(HANDLE_WIDTH, HANDLE_HEIGHT);
        handle.setMaxSize(HANDLE_WIDTH, HANDLE_HEIGHT);
        handle.setCursor(Cursor.OPEN_HAND);
        handle.setTooltip(new Tooltip(HANDLE_TIP));
        // Hidden until refreshHandle finds a hovered or selected movable row.
        handle.setVisible(false);
        StackPane.setAlignment(handle, Pos.CENTER_LEFT);
        StackPane.setMargin(handle, new Insets(0, 0, 0, HANDLE_LEFT));
    }

    @Override
    protected void updateItem(V item, boolean empty) {
        super.updateItem(item, empty);
        // The shown value is derived from the item; an empty cell or a null item gives no text.
        Object value = empty || item == null ? null : shown.apply(item);
        setText(value == null ? null : String.valueOf(value));
        // An empty cell drops the graphic, so neither number nor handle shows below the last row.
        setGraphic(empty ? null : content);
        refreshHandle();
    }

    /** Shows the handle only on a non-empty, movable row that is hovered or selected. */
    void refreshHandle() {
        TableRow<?> row = getTableRow();
        Object item = row == null || isEmpty() ? null : row.getItem();
        // The unchecked cast relies on the cell's row type being T.
        handle.setVisible(item != null && (row.isHover() || row.isSelected()) && movable.test((T) item));
    }
}
