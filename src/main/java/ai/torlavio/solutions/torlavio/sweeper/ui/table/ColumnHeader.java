package ai.torlavio.solutions.torlavio.sweeper.ui.table;

import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;

import lombok.experimental.UtilityClass;

/**
 * Centres a column's header caption between its borders, together with the sort arrow
 * JavaFX draws beside it.
 *
 * <p>The plain-text header is replaced with a label whose preferred width follows the
 * column's width less {@link #HEADER_PADDING}. Its {@code minWidth} is set to
 * {@link Double#NEGATIVE_INFINITY} (use the preferred size), so the label's minimum
 * follows that width as the column shrinks.
 */
@UtilityClass
public class ColumnHeader {

    /** Width kept free beside the caption, including room for the sort arrow. */
    private static final double HEADER_PADDING = 36;

    /** Gives {@code column} a centred caption, reusing the text set on it in FXML. */
    public static void centre(TableColumn<?, ?> column) {
        // The caption is read before the column's text is cleared, so the label carries the text
        // set in FXML.
        Label caption = new Label(column.getText());
        caption.getStyleClass().add("column-header-caption");
        caption.setMinWidth(Double.NEGATIVE_INFINITY);
        // Cleared so the header shows only the label, not the text twice.
        column.setText(null);
        // A column 120 wide gives a caption 84 wide, the rest left for the sort arrow.
        caption.prefWidthProperty().bind(column.widthProperty().subtract(HEADER_PADDING));
        column.setGraphic(caption);
    }
}
