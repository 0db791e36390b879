/*
 * A small progress bar with a caption beside it. Hiding it also takes it out of layout, and show()
 * brings it back. The fill's width follows the track width times the fraction, so setting the
 * fraction alone redraws the bar.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.progress;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class InlineProgress extends HBox {

    private final DoubleProperty fraction = new SimpleDoubleProperty();
    private final Label caption = new Label();

    public InlineProgress(double trackWidth) {
        super(8);
        Region fill = new Region();
        HBox track = new HBox(fill);
        fill.getStyleClass().add("row-scan-fill");
        track.getStyleClass().add("row-scan-track");
        track.setPrefWidth(trackWidth);
        track.setMinWidth(trackWidth);
        fill.setMinWidth(0);
        // Binding both the preferred and the max width holds the fill at exactly track width times
        // fraction: a 200-wide track at 0.25 gives a fill 50 wide.
        fill.prefWidthProperty().bind(track.widthProperty().multiply(fraction));
        fill.maxWidthProperty().bind(track.widthProperty().multiply(fraction));
        caption.getStyleClass().add("row-scan-pages");
        setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(track, caption);
        hide();
    }

    public void show(String text, double progress) {
        setVisible(true);
        setManaged(true);
        caption.setText(text);
        fraction.set(progress);
    }

    public void hide() {
        setVisible(false);
        setManaged(false);
        caption.setText("");
        fraction.set(0);
    }
}
