package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.service.box.PageViewport;
import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;

import javafx.animation.PauseTransition;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One page in a continuous scroll: its rendered image under the layers for boxes and gestures.
 *
 * <p>Rotation turns the image about its centre rather than laying the page out again.
 *
 * <p>The layers, bottom to top:
 *
 * <ul>
 *   <li><b>sheet</b> - the page background.
 *   <li><b>image</b> - the rendered page.
 *   <li><b>box layer</b> - the boxes.
 *   <li><b>draw layer</b> - a rectangle being drawn.
 *   <li><b>sheet layer</b> - gestures on the mask sheet.
 *   <li><b>spinner</b> - shown while the image is late.
 * </ul>
 */
public final class PageView extends Pane {

    private static final Logger log = LoggerFactory.getLogger(PageView.class);

    /** Shown only when a render outlives a blink, so fast pages never flash one. */
    private static final Duration SPINNER_DELAY = Duration.millis(400);

    private static final double SPINNER_SIZE = 32;

    private static final String IMAGE_GONE = "its image is gone";
    private final Region sheet = new Region();
    private final ImageView image = new ImageView();
    private final Rotate turn = new Rotate();
    private final Pane boxLayer = new Pane();
    private final DrawLayer drawLayer;
    private final SheetLayer sheetLayer;
    private final ProgressIndicator spinner = new ProgressIndicator();
    private final PauseTransition spinnerDelay = new PauseTransition(SPINNER_DELAY);

    /**
     * The document-level page, or {@code -1} while parked.
     */
    private int page = -1;

    /**
     * Set in {@link #place}.
     */
    private PageViewport transform;

    /**
     * Whether drawing rectangles is switched on.
     */
    private boolean drawing;

    /** Whether the page is on screen, so that a missing image shows a spinner. */
    private boolean onScreen;

    /** The last render of the page failed, which is not a busy page. */
    private boolean renderFailed;

    /**
     * Where gestures on the mask sheet go, or {@code null} while the sheet takes none.
     */
    private ContinuousViewport.SheetGestures sheetGestures;

    /**
     * @param onDrawn told of each rectangle drawn on this page
     */
    PageView(DrawnOnPage onDrawn) {
        // page is read when the rectangle is drawn, not when the view is built, so a reused view
        // reports its current page.
        drawLayer = new DrawLayer(onPage -> onDrawn.drawn(page, onPage));
        // These handlers use sheetGestures without a null check; updateLayers switches the sheet
        // layer off while it is null.
        sheetLayer = new SheetLayer(
                sharePoint -> sheetGestures.pressed(
                        new PointOnPage(page, sharePoint.getX(), sharePoint.getY())),
                sharePoint -> sheetGestures.dragged(
                        new PointOnPage(page, sharePoint.getX(), sharePoint.getY())),
                sharePoint -> sheetGestures.released(
                        new PointOnPage(page, sharePoint.getX(), sharePoint.getY())));
        sheet.getStyleClass().add("page-sheet");
        sheet.setMouseTransparent(true); // the boxes take the clicks, the page none of them
        image.setManaged(false); // placed by place(), not by the layout
        image.setMouseTransparent(true);
        image.getTransforms().add(turn);
        boxLayer.setPickOnBounds(false); // only the boxes themselves take clicks
        spinner.setMouseTransparent(true);
        spinner.setVisible(false); // shown only after SPINNER_DELAY
        spinnerDelay.setOnFinished(event -> spinner.setVisible(true));
        getChildren().addAll(sheet, image, boxLayer, drawLayer, sheetLayer, spinner);
    }

    /** The page this node currently shows, or {@code -1} while it is held in the spare pool. */
    public int page() {
        return page;
    }

    /** The layer the boxes live on. */
    public Pane boxLayer() {
        return boxLayer;
    }

    /** The layer for gestures on the mask sheet. */
    public Pane sheetLayer() {
        return sheetLayer;
    }

    /**
     * The transform this page is drawn through, or {@code null} while parked.
     */
    public PageViewport transform() {
        return transform;
    }

    /** Whether an image is shown. */
    public boolean hasImage() {
        return image.getImage() != null;
    }

    /**
     * Lays the page out in its slot, with the image centred in it.
     */
    void place(int index, DocumentLayout.Area area, PageViewport pageTransform) {
        page = index;
        transform = pageTransform;
        relocate(Math.round(area.x()), Math.round(area.y()));
        setMinSize(area.width(), area.height());
        setPrefSize(area.width(), area.height());
        setMaxSize(area.width(), area.height());
        var pageWidth = pageTransform.pageWidth();
        var pageHeight = pageTransform.pageHeight();
        image.setFitWidth(pageWidth);
        image.setFitHeight(pageHeight);
        turn.setAngle(pageTransform.rotationDegrees());
        // The turn pivots on the image's centre.
        turn.setPivotX(pageWidth / 2.0);
        turn.setPivotY(pageHeight / 2.0);
        // Centred in the slot, which may be larger than the page, for example when a turned page
        // needs a wider area.
        image.relocate(
                Math.round((area.width() - pageWidth) / 2.0),
                Math.round((area.height() - pageHeight) / 2.0));
        sheetLayer.setPageSize(area.width(), area.height());
        drawLayer.setPageSize(area.width(), area.height());
    }

    /** Whether the page is on screen; a page on screen without an image shows the spinner
     * after the delay, unless its render failed. */
    void setOnScreen(boolean onScreen) {
        // Restarting the delay on a repeated true would push the spinner back each time, so
        // repeated calls do nothing.
        if (this.onScreen == onScreen) {
            return;
        }
        this.onScreen = onScreen;
        if (!onScreen) {
            spinnerDelay.stop();
            spinner.setVisible(false);
        } else if (!hasImage() && !renderFailed) {
            spinnerDelay.playFromStart();
        }
    }

    /** Whether the boxes take mouse input. */
    void setBoxesInteractive(boolean interactive) {
        boxLayer.setMouseTransparent(!interactive);
    }

    /** The draw layer is active only while drawing is on and an image is shown. */
    void setDrawing(boolean enabled) {
        drawing = enabled;
        updateLayers();
    }

    /** The sheet gestures to report, or {@code null} for none: clearing them also lets go of
     * a held press. */
    void setSheetGestures(ContinuousViewport.SheetGestures gestures) {
        sheetGestures = gestures;
        updateLayers();
    }

    /** @param rendered the page's rendered image */
    void showImage(Image rendered) {
        // The failure flag is cleared before the image is replaced, so the next awaitImage or
        // setOnScreen can show the spinner again.
        renderFailed = false;
        replaceImage(rendered);
    }

    /** Clears the image; if the page is on screen, the spinner comes up after the delay. */
    void awaitImage() {
        renderFailed = false;
        replaceImage(null);
        if (onScreen) {
            spinnerDelay.playFromStart();
        }
    }

    /** The render failed: the image is cleared and no spinner is shown. */
    void showRenderFailed() {
        renderFailed = true;
        replaceImage(null);
    }

    /** Empties the view for the spare pool, dropping any drag or press in progress. */
    void release() {
        // The presses are dropped before sheetGestures is cleared, so pressDropped still reaches
        // the owner of the press.
        dropDrag("the page left the view");
        dropSheetPress("the page left the view");
        sheetGestures = null;
        onScreen = false;
        renderFailed = false;
        replaceImage(null);
        boxLayer.getChildren().clear();
        sheetLayer.getChildren().clear();
        // page is cleared last, so the log lines written while dropping still name the real page.
        page = -1;
        transform = null;
    }

    /** Stops the spinner, shows {@code shown} and updates the layers. */
    private void replaceImage(Image shown) {
        spinnerDelay.stop();
        spinner.setVisible(false);
        image.setImage(shown);
        updateLayers();
    }

    private void updateLayers() {
        var drawable = drawing && hasImage();
        if (!drawable) {
            // The reason tells apart losing the image while drawing is on from drawing being
            // switched off.
            dropDrag(drawing ? IMAGE_GONE : "drawing was switched off");
        }
        drawLayer.setActive(drawable);
        var sheetActive = sheetGestures != null && hasImage();
        if (!sheetActive) {
            dropSheetPress(sheetGestures != null ? IMAGE_GONE : "the sheet is no longer aimed");
        }
        sheetLayer.setActive(sheetActive);
    }

    /**
     * Cancels a rectangle being drawn, logging why.
     */
    private void dropDrag(String reason) {
        if (drawLayer.dragging()) {
            log.info("A rectangle being drawn on page {} was dropped: {}.", page + 1, reason);
            drawLayer.cancel();
        }
    }

    /**
     * Cancels a press on the mask sheet, logging why, and tells the sheet gestures.
     */
    private void dropSheetPress(String reason) {
        if (sheetLayer.pressing()) {
            log.info(
                    "A press on the mask sheet on page {} was dropped: {}.", page + 1, reason);
            sheetLayer.cancel();
            if (sheetGestures != null) {
                sheetGestures.pressDropped();
            }
        }
    }

    @Override
    protected void layoutChildren() {
        var width = getWidth();
        var height = getHeight();
        sheet.resizeRelocate(0, 0, width, height);
        boxLayer.resizeRelocate(0, 0, width, height);
        drawLayer.resizeRelocate(0, 0, width, height);
        sheetLayer.resizeRelocate(0, 0, width, height);
        spinner.resizeRelocate(
                (width - SPINNER_SIZE) / 2, (height - SPINNER_SIZE) / 2,
                SPINNER_SIZE, SPINNER_SIZE);
    }

    /** Told of a rectangle drawn on a page. */
    @FunctionalInterface
    interface DrawnOnPage {
        void drawn(int page, ScreenRect onPage);
    }
}
