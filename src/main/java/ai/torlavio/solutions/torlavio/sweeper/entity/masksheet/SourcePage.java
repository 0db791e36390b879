package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;

/**
 * The shape of the page a mask sheet was drawn on.
 *
 * <p>{@code aspect} is height over width. When both pixel figures are known and no aspect is given it
 * is taken from them; without them only the aspect is known, and sometimes not even that.
 */
public record SourcePage(double aspect, int widthPx, int heightPx) {

    /**
     * A page of which nothing is known.
     */
    public static final SourcePage UNKNOWN = new SourcePage(0.0, 0, 0);

    /**
     * A size with either side not positive is cleared to 0 by 0, so hasSize never sees half a
     * size.
     */
    public SourcePage {
        boolean sized = widthPx > 0 && heightPx > 0;
        if (!sized) {
            widthPx = 0;
            heightPx = 0;
        }
        // An aspect given outright wins over the pixels; 0 or less is taken from them, such as
        // 1500 over 1000 giving 1.5, or stays 0 when unsized.
        if (aspect <= 0.0) aspect = sized ? (double) heightPx / widthPx : 0.0;
    }

    public static SourcePage of(PageCanvas canvas) {
        return canvas == null ? UNKNOWN : ofPixels(canvas.widthPx(), canvas.heightPx());
    }

    public static SourcePage ofPixels(int widthPx, int heightPx) {
        return new SourcePage(0.0, widthPx, heightPx);
    }

    /**
     * Whether the shape of the page is known at all.
     */
    public boolean isKnown() {
        return aspect > 0.0;
    }

    /**
     * Whether this sheet knows the size of the page it was drawn on, rather than the shape alone.
     */
    public boolean hasSize() {
        return widthPx > 0 && heightPx > 0;
    }

    /**
     * Whether the canvas is this shape to within two per cent.
     */
    public boolean fits(PageCanvas canvas) {
        // Relative to this aspect, so the two per cent scales with the page: 1.5 allows canvases
        // from 1.47 to 1.53.
        return comparableWith(canvas) && Math.abs(canvas.aspect() - aspect) / aspect <= 0.02;
    }

    /**
     * Whether the canvas lies the other way round from this shape, portrait against landscape.
     *
     * <p>Square or unknown shapes never do: there is no way round for them to be wrong.
     */
    public boolean liesTheOtherWay(PageCanvas canvas, boolean turnedSideways) {
        if (!comparableWith(canvas)) return false;

        double effectiveAspect = turnedSideways ? 1.0 / aspect : aspect;
        // Aspect above 1 is portrait; the two differ in way only when neither is within two per
        // cent of square.
        return !square(effectiveAspect) && !square(canvas.aspect()) && effectiveAspect > 1 != canvas.aspect() > 1;
    }

    private boolean comparableWith(PageCanvas canvas) {
        // A canvas without area has no aspect to compare with.
        return isKnown() && canvas != null && canvas.widthPx() > 0 && canvas.heightPx() > 0;
    }

    private static boolean square(double aspect) {
        return Math.abs(aspect - 1.0) <= 0.02;
    }

    /**
     * The aspect to turn this sheet against, or 1 when the shape is unknown.
     */
    public double turningAspect() {
        // 1 stands for a square, so turning an unknown shape changes no proportions.
        return isKnown() ? aspect : 1.0;
    }
}
