package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * The drawing surface of the document view: a primary-button drag, tracked by
 * {@link RectangleDrag}, draws a rectangle that is previewed while the drag lasts and handed on
 * when it is released.
 * <p>
 * It catches the mouse only while it is active. While a drag runs, the preview follows the pointer
 * when the layer moves under it.
 */
final class DrawLayer extends Pane {

    private final Rectangle preview = new Rectangle();
    private final RectangleDrag drag = new RectangleDrag();
    private final Consumer<ScreenRect> onDrawn;
    /**
     * Fires when the layer moves under a still pointer, e.g. on scroll or zoom, and redraws the
     * preview from the last pointer position.
     */
    private final InvalidationListener followPage = observed -> {
        rearmFollowing();
        showPreviewAtPointer();
    };

    private boolean following;
    private double pointerSceneX;
    private double pointerSceneY;

    DrawLayer(final Consumer<ScreenRect> onDrawn) {
        this.onDrawn = onDrawn;
        setCursor(Cursor.CROSSHAIR);
        setOnMousePressed(this::startDrag);
        setOnMouseDragged(this::continueDrag);
        setOnMouseReleased(this::finishDrag);

        preview.getStyleClass().add("box-drawing-preview");
        getChildren().add(preview);
        setActive(false);
    }

    void setPageSize(final double width, final double height) {
        drag.setPageSize(width, height);
        showPreviewAtPointer();
    }

    /**
     * Switches between letting the mouse through and catching the drag. Leaving the mode while one
     * is running discards the half-drawn rectangle.
     */
    void setActive(final boolean active) {
        setMouseTransparent(!active);
        if (!active)
            cancel();
    }

    boolean dragging() {
        return drag.active();
    }

    /**
     * Drops the drag, both its state and its preview.
     */
    void cancel() {
        drag.cancel();
        stopFollowing();
    }

    /**
     * Starts a drag on a primary press and begins following the layer's scene transform, so the
     * preview keeps up when the layer moves under the pointer.
     */
    private void startDrag(final MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY)
            return;
        // Cancelling first drops any drag left over, such as one whose release never arrived, and
        // removes its listener before adding a new one.
        cancel();
        drag.press(event.getX(), event.getY());
        rememberPointer(event);
        // Added only while a drag runs and removed in stopFollowing; the following flag prevents a
        // double removal.
        localToSceneTransformProperty().addListener(followPage);
        following = true;
        rearmFollowing();
    }

    private void continueDrag(final MouseEvent event) {
        // Consumed regardless of the state, so no other handler acts on the drag.
        event.consume();
        if (!drag.active())
            return;
        rememberPointer(event);
        show(drag.dragTo(event.getX(), event.getY()));
    }

    private void finishDrag(final MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY || !drag.active())
            return;
        final var rectangle = drag.release(event.getX(), event.getY());
        stopFollowing();
        // The drag may yield nothing, e.g. for a press without movement, and then no rectangle is
        // handed on.
        rectangle.ifPresent(onDrawn);
    }

    /**
     * Reads the transform so its property is valid again; an invalidation listener only hears the
     * first change after each read.
     */
    private void rearmFollowing() {
        getLocalToSceneTransform();
    }

    private void stopFollowing() {
        if (following) {
            localToSceneTransformProperty().removeListener(followPage);
            following = false;
        }
        preview.setVisible(false);
    }

    private void showPreviewAtPointer() {
        if (!drag.moved())
            return; // no rectangle to show before the drag has moved
        final var local = sceneToLocal(pointerSceneX, pointerSceneY);
        // sceneToLocal can return null when the transform cannot be inverted, e.g. at zero scale;
        // the preview then stays where it was.
        if (local != null)
            show(drag.rectangle(local.getX(), local.getY()));
    }

    private void rememberPointer(final MouseEvent event) {
        pointerSceneX = event.getSceneX();
        pointerSceneY = event.getSceneY();
    }

    private void show(final ScreenRect rectangle) {
        preview.setX(rectangle.x());
        preview.setY(rectangle.y());
        preview.setWidth(rectangle.width());
        preview.setHeight(rectangle.height());
        preview.setVisible(true);
    }
}
