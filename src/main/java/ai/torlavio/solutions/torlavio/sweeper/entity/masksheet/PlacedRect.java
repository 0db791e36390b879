package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;

/**
 * One rectangle and where it lies on a page.
 *
 * <p>{@code wanted} holds the full bounds asked for when {@code bounds} had to be cut back, and is
 * {@code null} where the rectangle fits.
 */
public record PlacedRect(MaskRect source, BoxBounds bounds, BoxBounds wanted) {

    /**
     * Cut exactly when full bounds were recorded; the bounds themselves are not compared.
     */
    public boolean cut() {
        return wanted != null;
    }
}
