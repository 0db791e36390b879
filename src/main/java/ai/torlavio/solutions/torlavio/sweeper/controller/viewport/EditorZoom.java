package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.ui.docview.DocumentView;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableBooleanValue;

/**
 * The one "current zoom" notion of the editor: on the document view it steps the view's own zoom,
 * otherwise it hands the step to the page viewport, and its label shows whichever is in use.
 */
public final class EditorZoom {

    private final ContinuousViewport pages;
    private final DocumentView documentView;
    private final BooleanExpression onDocumentView;
    /**
     * Starts at 100 per cent to match the initial documentZoom of 1.0, before any document has
     * opened.
     */
    private final IntegerProperty documentPercent = new SimpleIntegerProperty(
            ZoomLevels.percent(1.0));
    /**
     * The step base for the document view; it is kept here so steps start from the last clamped
     * value rather than from the view.
     */
    private double documentZoom = 1.0;

    public EditorZoom(final ContinuousViewport pages, final DocumentView documentView,
                      final ObservableBooleanValue onDocumentView) {
        this.pages = pages;
        this.documentView = documentView;
        this.onDocumentView = BooleanExpression.booleanExpression(onDocumentView);
    }

    /**
     * {@code true} when the document view's zoom is the one shown and stepped.
     */
    public BooleanExpression onDocumentView() {
        return onDocumentView;
    }

    /**
     * One step up on whichever view is in use.
     */
    public void zoomIn() {
        if (onDocumentView.get())
            documentView.setZoom(documentZoom(ZoomLevels.nextAbove(documentZoom)));
        else
            pages.zoomIn();
    }

    /**
     * One step down, idem to {@link #zoomIn()}.
     */
    public void zoomOut() {
        if (onDocumentView.get())
            documentView.setZoom(documentZoom(ZoomLevels.nextBelow(documentZoom)));
        else
            pages.zoomOut();
    }

    /**
     * One step up, anchored on a scene position.
     */
    public void zoomInAt(final double sceneX, final double sceneY) {
        if (onDocumentView.get())
            documentView.setZoomAt(documentZoom(ZoomLevels.nextAbove(documentZoom)), sceneX, sceneY);
        else
            pages.zoomInAt(sceneX, sceneY);
    }

    /**
     * One step down, anchored on a scene position.
     */
    public void zoomOutAt(final double sceneX, final double sceneY) {
        if (onDocumentView.get())
            documentView.setZoomAt(documentZoom(ZoomLevels.nextBelow(documentZoom)), sceneX, sceneY);
        else
            pages.zoomOutAt(sceneX, sceneY);
    }

    /**
     * A document showed up: the document view takes its opening zoom for the given viewport width.
     */
    public void documentOpened(final double viewportWidth) {
        documentView.setZoom(documentZoom(documentView.openingZoom(viewportWidth)));
    }

    /**
     * The zoom display: the document view's percent, or the page viewport's while it has pages,
     * else empty.
     */
    public StringBinding label() {
        return Bindings.createStringBinding(() -> {
            if (onDocumentView.get())
                return documentPercent.get() + " %";
            // Lists the page count as a dependency, so the label empties when the viewport loses
            // its pages even if the zoom is unchanged.
            return pages.pageCount() > 0 ? pages.zoomProperty().get() + " %" : "";
        }, onDocumentView, documentPercent, pages.zoomProperty(), pages.pageCountProperty());
    }

    /** Clamps a zoom to the allowed range and takes it as the document view's zoom and percent. */
    private double documentZoom(final double candidate) {
        // Clamping keeps the stepped zoom inside MIN and MAX even when the next step or opening
        // zoom falls outside them.
        documentZoom = Math.max(ZoomLevels.MIN, Math.min(ZoomLevels.MAX, candidate));
        documentPercent.set(ZoomLevels.percent(documentZoom));
        return documentZoom;
    }
}
