package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow;

import java.util.function.IntFunction;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;

/**
 * Reads a row's height through a kept cell, laid out in a scene of its own that carries the document view's
 * stylesheets.
 */
final class RowMeasure {

    private final RowCell cell;
    private final IntFunction<ViewRow> rows;
    private final Node view;
    private final StackPane root = new StackPane();
    private final Scene scene = new Scene(root);

    RowMeasure(RowCell cell, IntFunction<ViewRow> rows, Node view, String stylesheet) {
        this.cell = cell;
        this.rows = rows;
        this.view = view;
        root.getStyleClass().add("doc-view");
        root.getStylesheets().add(stylesheet);
    }

    /** {@code index}'s row's preferred height through the kept cell, or 0 when the cell shows no graphic. */
    double heightOf(int index) {
        // The stylesheets are copied on every call so the heights match the view while it is in a
        // scene.
        if (view.getScene() != null) scene.getStylesheets().setAll(view.getScene().getStylesheets());
        cell.updateIndex(index);
        cell.updateItem(rows.apply(index), false);
        Node graphic = cell.getGraphic();
        // The height stays 0 when the cell shows no graphic.
        double height = 0;
        if (graphic != null) {
            // The graphic is moved into this scene and then removed, so it has a single parent at
            // any time.
            root.getChildren().setAll(graphic);
            root.applyCss();
            root.layout();
            height = graphic.prefHeight(-1);
            root.getChildren().clear();
        }
        // Emptying the cell afterwards lets the kept cell hold no row between calls.
        cell.updateItem(null, true);
        return height;
    }
}
