package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.service.box.CoordinateMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.box.PageViewport;
import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;

import javafx.geometry.Point2D;

/**
 * The geometry of one page: unrotated size, zoom and rotation together form everything
 * a mapping of screen pixels needs.
 */
record PageGeometry(DocumentLayout.PageSize size, double zoom, int rotation) {

    private static final CoordinateMapper COORDINATES = new CoordinateMapper();

    /**
     * The viewport that maps this page onto its screen pixels as the view draws it.
     */
    PageViewport toScreen() {
        final var scaleAt = size.scaleAt(zoom);
        // The width and height are scaled to screen pixels here, while the scale itself goes in
        // separately.
        return new PageViewport(0, 0, scaleAt, size.width() * scaleAt, size.height() * scaleAt, rotation);
    }

    /**
     * Maps a box given in this page's screen pixels back onto the page's image.
     *
     * @param onPage the box in the page's screen pixels, e.g. the finished drawing
     */
    ScreenRect imageBoxOf(final ScreenRect onPage) {
        // Unlike toScreen, the width and height stay in image pixels, which is the frame the
        // mapping back onto the image uses.
        final var viewport = new PageViewport(0, 0, size.scaleAt(zoom), size.width(), size.height(), rotation);
        return COORDINATES.toPdfBox(new Point2D(onPage.x(), onPage.y()),
                new Point2D(onPage.x() + onPage.width(), onPage.y() + onPage.height()), viewport);
    }
}
