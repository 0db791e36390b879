package ai.fenvavio.documents.model;

import ai.fenvavio.documents.look.RunStyle;

import java.util.Objects;

/**
 * A range with its run style.
 *
 * @param range the styled range
 * @param style the run's style
 */
public record StyledRange(Range range, RunStyle style) {

    /**
     * A styled range always has both a range and a style.
     */
    public StyledRange {
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(style, "style");
    }
}
