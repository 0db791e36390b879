package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageOrientation;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageSize;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;

import java.awt.image.BufferedImage;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Where one page's drawing goes on an exported page: the page size, the size
 * the drawing is placed at, and its offset on the page.
 */
record PageLayout(float width, float height,
                  float imageWidth, float imageHeight,
                  float offsetX, float offsetY) {

    /**
     * Lays out a page for the chosen page size: the source page's own size, or
     * a standard size in the chosen orientation.
     */
    static PageLayout of(ExportPageSize size, ExportPageOrientation orientation,
                         PDRectangle rectangle, int rotateBy, BufferedImage drawing) {
        // Every size is a case, so a new size fails to compile until it is laid out here.
        return switch (size) {
            case SOURCE -> forSource(rectangle, rotateBy);
            case A4 -> fit(PDRectangle.A4, drawing, orientation);
            case A3 -> fit(PDRectangle.A3, drawing, orientation);
            case LETTER -> fit(PDRectangle.LETTER, drawing, orientation);
            case LEGAL -> fit(PDRectangle.LEGAL, drawing, orientation);
        };
    }

    static int normalizeRotation(int degrees, int offset) {
        // floorMod keeps the result in 0..359 for negatives too: -90 with offset 0 gives 270, 270
        // with offset 180 gives 90.
        return Math.floorMod(degrees + offset, 360);
    }

    /** The page keeps the source page's size, its sides swapped for a quarter
     *  turn, and the drawing fills it. */
    static PageLayout forSource(PDRectangle mediaBox, int rotateBy) {
        // A quarter turn swaps width and height: a 612 by 792 page turned 90 gives a 792 by 612
        // page.
        boolean swap = PdfPageRenderer.isQuarterTurn(rotateBy);
        float width = swap ? mediaBox.getHeight() : mediaBox.getWidth();
        float height = swap ? mediaBox.getWidth() : mediaBox.getHeight();
        return new PageLayout(width, height, width, height, 0, 0);
    }

    /**
     * A standard page with the drawing scaled to fit inside and centered. AUTO
     * takes landscape for a drawing wider than tall, PORTRAIT and LANDSCAPE
     * state the orientation.
     */
    static PageLayout fit(final PDRectangle standard, final BufferedImage drawing,
                          ExportPageOrientation orientation) {
        boolean landscape = switch (orientation) {
            // A square drawing counts as portrait under AUTO.
            case AUTO -> drawing.getWidth() > drawing.getHeight();
            case LANDSCAPE -> true;
            case PORTRAIT -> false;
        };
        float width = landscape ? standard.getHeight() : standard.getWidth();
        float height = landscape ? standard.getWidth() : standard.getHeight();
        // The smaller ratio keeps the whole drawing on the page: a 1000 by 500 drawing on
        // landscape A4 (about 842 by 595) scales by 0.842, giving about 842 by 421 with a vertical
        // offset of about 87.
        float scale = Math.min(width / drawing.getWidth(), height / drawing.getHeight());
        float placedWidth = drawing.getWidth() * scale;
        float placedHeight = drawing.getHeight() * scale;
        return new PageLayout(width, height, placedWidth, placedHeight,
                (width - placedWidth) / 2, (height - placedHeight) / 2);
    }
}
