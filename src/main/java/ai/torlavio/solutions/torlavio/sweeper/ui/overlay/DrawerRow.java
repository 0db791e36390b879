package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * One piece of information in the detail panel — a caption and its value.
 *
 * <p>Two shapes: {@link #beside beside} puts the value next to its caption, {@link #stacked stacked}
 * puts it below, at full width.
 */
public final class DrawerRow {

    public static HBox beside(String caption, String value) {
        // The trailing underscores keep these locals apart from the parameter names.
        var label_ = new Label(caption);
        label_.getStyleClass().add("drawer-meta-label");
        var value_ = new Label(value);
        value_.getStyleClass().add("pii-label");
        value_.setWrapText(true); // long values wrap
        // The value takes the spare width, so the caption keeps its size and wrapping happens in
        // the value.
        HBox.setHgrow(value_, Priority.ALWAYS);
        var row = new HBox(10, label_, value_);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    public static VBox stacked(String caption, String value) {
        var label_ = new Label(caption);
        label_.getStyleClass().add("drawer-meta-label");
        var value_ = new Label(value);
        value_.getStyleClass().add("pii-label");
        value_.setWrapText(true);
        // The max width lets the value fill the full width of the block, so it wraps at the
        // panel's width.
        value_.setMaxWidth(Double.MAX_VALUE);
        var block = new VBox(2, label_, value_);
        block.setMaxWidth(Double.MAX_VALUE);
        return block;
    }

    private DrawerRow() {}
}
