package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow;

import java.util.function.LongSupplier;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;

/**
 * The document {@link ListView}'s skin, scrolling through a {@link RowFlow}.
 */
final class RowListSkin extends ListViewSkin<ViewRow> {

    private final RowHeights heights;
    private final LongSupplier rowsDrawn;

    RowListSkin(ListView<ViewRow> rows, RowHeights heights, LongSupplier rowsDrawn) {
        /* Set before super, which creates the flow. */
        this.heights = heights;
        this.rowsDrawn = rowsDrawn;
        super(rows);
    }

    /** The flow's scroll position. */
    ReadOnlyDoubleProperty position() {
        return getVirtualFlow().positionProperty();
    }

    @Override
    protected VirtualFlow<ListCell<ViewRow>> createVirtualFlow() {
        // A new flow is created with the shared heights each time the skin makes one.
        return new RowFlow(heights, rowsDrawn);
    }
}
