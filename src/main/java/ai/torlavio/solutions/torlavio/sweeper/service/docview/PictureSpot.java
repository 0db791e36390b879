package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import java.util.Objects;

/**
 * A rectangle on a picture part, given as fractions of the picture's size, so
 * it lies within the picture and has a size.
 */
public record PictureSpot(
    String part, double left, double top,
    double width, double height
) {

    public PictureSpot {
        Objects.requireNonNull(part, "part");

        // Every fraction must lie within 0 to 1, and width and height must be above zero. For
        // example, a left of 0.5 with a width of 0.6 is rejected.
        boolean inside =
            left >= 0 && top >= 0 && width > 0 && height > 0 &&
                left + width <= 1 && top + height <= 1;
        if (!inside) {
            throw new IllegalArgumentException(
                "A spot lies within its picture and has a size"
            );
        }
    }

    @Override
    public String toString() {
        // The part name is left out of the text.
        return "PictureSpot[" + left + ", " + top + ", " + width +
            ", " + height + "]";
    }
}
