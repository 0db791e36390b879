package ai.torlavio.solutions.torlavio.sweeper.entity;

/**
 * A page's size in pixels.
 */
public record PageCanvas(int page, int widthPx, int heightPx) {

    /** A page's height against its width. */
    public double aspect() {
        // Height over width, so a 1000 by 1500 page gives 1.5.
        return (double) heightPx / widthPx;
    }
}
