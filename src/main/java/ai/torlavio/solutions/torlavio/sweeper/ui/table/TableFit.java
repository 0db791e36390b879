package ai.torlavio.solutions.torlavio.sweeper.ui.table;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.Region;

import lombok.experimental.UtilityClass;

/**
 * Sizes a table to its content instead of leaving blank space below its last row.
 *
 * <ul>
 *   <li>{@link #toContent} binds {@code prefHeight} to header + frame + rows and sets
 *       {@code maxHeight} to {@link Double#NEGATIVE_INFINITY} (use the preferred size);</li>
 *   <li>{@link #markLast} keeps a style class on the last row, for the theme to style it.</li>
 * </ul>
 */
@UtilityClass
public class TableFit {

    /** The header height assumed until the skin lays out the real one. */
    private static final double ASSUMED_HEADER_HEIGHT = 42;

    /** One extra pixel of height against rounding. */
    private static final double SLACK = 1;

    /** The row height used when {@code fixedCellSize} is unset. */
    private static final double FALLBACK_ROW_HEIGHT = 48;

    /** The style class of the table's last row. */
    private static final String LAST_ROW_CLASS = "row-last";

    public static void toContent(TableView<?> table) {
        table.setMaxHeight(Double.NEGATIVE_INFINITY);
        var header = new SimpleDoubleProperty(ASSUMED_HEADER_HEIGHT);
        // Deferred so the header region exists once the skin has built it.
        table.skinProperty().addListener((o, was, skin) -> Platform.runLater(() -> {
            // Once the skin is in place, follow the real header height.
            if (table.lookup(".column-header-background") instanceof Region band) {
                header.bind(band.heightProperty());
            }
        }));
        // With a 42 header, no insets and three rows of 48, this gives 42 + 144 + 1 = 187.
        table.prefHeightProperty().bind(Bindings.createDoubleBinding(() ->
                        header.get() + frame(table) + rowsShown(table) * rowHeight(table) + SLACK,
                table.getItems(), table.fixedCellSizeProperty(), header));
    }

    /** Keeps the {@code row-last} class on the row only while it shows the table's last item. */
    public static void markLast(TableRow<?> row, TableView<?> table) {
        var refresh = (InvalidationListener) o -> {
            row.getStyleClass().remove(LAST_ROW_CLASS);
            // An unused row has index -1, and an empty list makes size() - 1 equal -1 as well; the
            // index check keeps such rows unmarked.
            if (row.getIndex() >= 0 && row.getIndex() == table.getItems().size() - 1) {
                row.getStyleClass().add(LAST_ROW_CLASS);
            }
        };
        row.indexProperty().addListener(refresh);
        table.getItems().addListener(refresh);
        // Run once right away, so a row starts with the right class before anything changes.
        refresh.invalidated(null);
    }

    private static double frame(TableView<?> table) {
        return table.snappedTopInset() + table.snappedBottomInset();
    }

    /** An empty table still reserves the height of one row. */
    private static double rowsShown(TableView<?> table) {
        return Math.max(1, table.getItems().size());
    }

    private static double rowHeight(TableView<?> table) {
        double fixed = table.getFixedCellSize();
        return fixed > 0 ? fixed : FALLBACK_ROW_HEIGHT;
    }
}
