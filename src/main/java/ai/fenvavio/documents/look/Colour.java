package ai.fenvavio.documents.look;

import ai.fenvavio.documents.exception.MaskingException;

/**
 * An RGB colour, each channel 0 to 255.
 */
public record Colour(int red, int green, int blue) {

    /**
     * The greatest value each channel carries.
     */
    private static final int MAX_CHANNEL = 255;

    /**
     * Refuses any channel outside 0 to 255.
     */
    public Colour {
        // All three channels are checked together, so a single value out of range refuses the
        // colour.
        if (isChannelOutOfRange(red) || isChannelOutOfRange(green)
            || isChannelOutOfRange(blue)) {
            throw new MaskingException(
                "A colour's red, green and blue are each 0 to 255");
        }
    }

    /**
     * Whether a channel lies outside the 0 to 255 range a colour holds.
     */
    private static boolean isChannelOutOfRange(int value) {
        return value < 0 || value > MAX_CHANNEL;
    }
}
