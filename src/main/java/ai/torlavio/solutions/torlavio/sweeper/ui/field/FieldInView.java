package ai.torlavio.solutions.torlavio.sweeper.ui.field;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

import lombok.experimental.UtilityClass;

/**
 * Brings a field into view inside the scroll panel it sits in.
 */
@UtilityClass
public final class FieldInView {

    /**
     * Scrolls a panel so that a given field becomes visible.
     *
     * <p>The field's middle is centred in the viewport as far as the content allows.
     */
    public static void bring(ScrollPane scroll, Node field) {
        // CSS and layout run first so the bounds read below are current even for a field just
        // added.
        scroll.applyCss();
        scroll.layout();
        Node content = scroll.getContent();
        double fieldCentre = content.sceneToLocal(field.localToScene(field.getBoundsInLocal())).getMinY()
                + field.getBoundsInLocal().getHeight() / 2;
        double viewportHeight = scroll.getViewportBounds().getHeight();
        double scrollable = content.getBoundsInLocal().getHeight() - viewportHeight;
        // Content no taller than the viewport cannot scroll, and dividing by zero or less is
        // avoided.
        if (scrollable > 0) {
            // Example: centre 500, viewport 200, scrollable 800 gives (500 - 100) / 800 = 0.5.
            scroll.setVvalue(Math.clamp((fieldCentre - viewportHeight / 2) / scrollable, 0, 1));
        }
    }

}
