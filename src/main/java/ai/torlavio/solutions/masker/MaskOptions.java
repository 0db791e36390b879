package ai.torlavio.solutions.masker;

/**
 * How masking is applied to every format.
 *
 * <p>{@link RenderMode#MASK} overwrites a hit with a repeated character (e.g. blackbar). {@link RenderMode#HIGHLIGHT}
 * keeps the text but paints a background color behind the hit.
 */
public record MaskOptions(char maskChar, String highlightColor, RenderMode mode) {

    public static MaskOptions ofMask() {
        // The full-block glyph is not representable in many single-byte charsets; text-based
        // maskers pass it through CharsetDetector.safeMaskChar to get a fallback.
        return new MaskOptions('\u2588', null, RenderMode.MASK); // U+2588 FULL BLOCK
    }

    public static MaskOptions ofHighlight() {
        // A mask char of '\0' is a placeholder here, since getMaskChar() only has meaning in MASK
        // mode.
        return new MaskOptions('\0', "yellow", RenderMode.HIGHLIGHT);
    }

    public static MaskOptions ofColor(String color) {
        // The color string is passed on as given; no check is made that it is a name or value a
        // format can render.
        return new MaskOptions('\0', color, RenderMode.HIGHLIGHT);
    }

    public boolean isMask() {
        return mode == RenderMode.MASK;
    }

    public boolean isHighlight() {
        return mode == RenderMode.HIGHLIGHT;
    }

    /** The character painted over masked hits - only meaningful in {@link RenderMode#MASK}. */
    public char getMaskChar() {
        return maskChar;
    }

    /** The background color painted behind highlighted hits - only meaningful in {@link RenderMode#HIGHLIGHT}. */
    public String getHighlightColor() {
        return highlightColor;
    }

    /** The rendering mode this options instance applies. */
    public RenderMode getMode() {
        return mode;
    }

    public enum RenderMode {
        /** Overwrite the hit text with repeated {@link MaskOptions#getMaskChar()} characters. */
        MASK,
        /** Keep the hit text, painting its background with {@link MaskOptions#getHighlightColor()}. */
        HIGHLIGHT
    }
}
