package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Moves the settings footer's status text above the footer when the area gets too narrow to hold it beside
 * the buttons, and back into the footer when there is room again.
 */
final class FooterStatusPlacement {

    /** Below this width the status moves up; above it, it lives among its own buttons again. */
    private static final double ROOM_BESIDE_BUTTONS = 600;

    private static final String STACKED = "settings-footer-stacked";

    private final VBox area;
    private final HBox footer;
    private final Label status;

    /** True while the status sits above the footer. */
    private final BooleanProperty stacked = new SimpleBooleanProperty();

    private FooterStatusPlacement(VBox area, HBox footer, Label status) {
        this.area = area;
        this.footer = footer;
        this.status = status;
    }

    /**
     * Wire {@code status}'s placement to {@code area}'s width.
     */
    static void follow(VBox area, HBox footer, Label status) {
        var placement = new FooterStatusPlacement(area, footer, status);
        // While stacked, an empty status takes no room.
        status.managedProperty().bind(placement.stacked.not().or(status.textProperty().isNotEmpty()));
        // Runs only when the width changes, so placement is first set by the first width the area
        // gets. Exactly 600 counts as room beside the buttons.
        area.widthProperty().addListener((obs, was, width) -> placement.place(width.doubleValue() < ROOM_BESIDE_BUTTONS));
    }

    private void place(boolean above) {
        // Skips the move when nothing changes, so the status is never added twice or moved
        // needlessly on each width tick.
        if (above == stacked.get()) {
            return;
        }
        stacked.set(above);
        if (above) {
            // Moving up: out of the footer, then to the top of the area.
            footer.getChildren().remove(status);
            // It is taken out before it is added, since a node can have only one parent.
            area.getChildren().add(0, status);
            area.getStyleClass().add(STACKED);
        } else {
            // Moving back down: out of the area, then to the front of the footer.
            area.getChildren().remove(status);
            footer.getChildren().add(0, status);
            area.getStyleClass().remove(STACKED);
        }
    }
}
