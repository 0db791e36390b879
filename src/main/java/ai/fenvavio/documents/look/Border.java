package ai.fenvavio.documents.look;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * A rule drawn on a side: which side, the line it is drawn in, its width and its colour.
 *
 * @param side  the block's edge or line the rule lies on
 * @param style the line the rule is drawn in
 * @param width the rule's width, absent when the format gives none
 * @param color the rule's colour, absent when the format gives none
 */
public record Border(Side side, Style style, OptionalInt width, Optional<Colour> color) {

    /**
     * Refuses the null parts.
     */
    public Border {
        Objects.requireNonNull(side, "side");
        Objects.requireNonNull(style, "style");
        Objects.requireNonNull(width, "width");
        Objects.requireNonNull(color, "color");
    }

    /**
     * Names the side, style and width, leaving out the colour.
     */
    @Override
    public String toString() {
        // The colour is left out of the text form.
        return "Border[" + side + ", " + style + ", " + width + "]";
    }

    /**
     * Which side of the block the rule lies on.
     */
    public enum Side {
        /**
         * The block's top edge.
         */
        TOP,
        /**
         * The block's bottom edge.
         */
        BOTTOM,
        /**
         * The block's left edge.
         */
        LEFT,
        /**
         * The block's right edge.
         */
        RIGHT,
        /**
         * The rule drawn between one block and the next.
         */
        BETWEEN,
        /**
         * A bar drawn beside the block.
         */
        BAR,
        /**
         * The horizontal rules inside a cell range.
         */
        INSIDE_HORIZONTAL,
        /**
         * The vertical rules inside a cell range.
         */
        INSIDE_VERTICAL,
        /**
         * A diagonal line running down across a cell.
         */
        DIAGONAL_DOWN,
        /**
         * A diagonal line running up across a cell.
         */
        DIAGONAL_UP
    }

    /**
     * The line a rule is drawn in.
     */
    public enum Style {
        /**
         * No rule at all.
         */
        NONE,
        /**
         * A single unbroken line.
         */
        SOLID,
        /**
         * Two parallel lines.
         */
        DOUBLE,
        /**
         * A line of dots.
         */
        DOTTED,
        /**
         * A line of dashes.
         */
        DASHED,
        /**
         * A grooved border.
         */
        GROOVE,
        /**
         * A ridged border.
         */
        RIDGE,
        /**
         * An inset border.
         */
        INSET,
        /**
         * An outset border.
         */
        OUTSET,
        /**
         * A wavy line.
         */
        WAVE,
        /**
         * Any other line.
         */
        OTHER
    }
}
