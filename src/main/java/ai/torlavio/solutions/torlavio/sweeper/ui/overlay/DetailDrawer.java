package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import javafx.animation.TranslateTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * The detail panel — a drawer of fixed width that slides in from the right over the table.
 */
public final class DetailDrawer extends Overlay {

    /** The panel's width, in px. */
    private static final double PANEL_WIDTH = 440;

    private static final Duration SLIDE_IN = Duration.millis(190);
    private static final Duration SLIDE_OUT = Duration.millis(160);

    private final StackPane panel = new StackPane();

    private TranslateTransition slide;

    public DetailDrawer() {
        super("drawer-overlay", "drawer-backdrop");
        panel.getStyleClass().add("drawer-panel");
        panel.setMinWidth(PANEL_WIDTH);
        panel.setMaxWidth(PANEL_WIDTH);
        // The panel rides the right edge of the overlay.
        StackPane.setAlignment(panel, Pos.CENTER_RIGHT);
    }

    /** Shows the panel with the given content, sliding in from the right. */
    public void show(Node content) {
        // Stops any running slide, such as a slide-out whose teardown would otherwise remove the
        // new content once it finishes.
        stopSlide();
        panel.getChildren().setAll(content);
        reveal(backdrop, panel);
        // Set after reveal so the panel starts a full width (440 px) to the right, entirely past
        // the overlay's right edge.
        panel.setTranslateX(PANEL_WIDTH); // start off screen, then slide in
        slide = new TranslateTransition(SLIDE_IN, panel);
        slide.setToX(0);
        slide.play();
    }

    /**
     * Replaces what a showing panel holds, without a second slide. Does nothing while the panel is
     * closed.
     */
    public void replace(Node content) {
        if (isShowing()) {
            panel.getChildren().setAll(content);
        }
    }

    @Override
    public void hide() {
        // Escape is unbound even when the drawer is already hidden, so calling this twice is
        // harmless.
        unbindEscape();
        if (!isVisible()) {
            return;
        }
        stopSlide();
        slide = new TranslateTransition(SLIDE_OUT, panel);
        slide.setToX(PANEL_WIDTH);
        // Teardown waits for the slide-out to finish; a show() in the meantime stops this
        // transition, so that teardown never runs.
        slide.setOnFinished(event -> teardown());
        slide.play();
    }

    private void stopSlide() {
        if (slide != null) {
            slide.stop();
            slide = null;
        }
    }
}
