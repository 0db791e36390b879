package ai.torlavio.solutions.torlavio.sweeper.config;

import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;

import java.util.Locale;

/**
 * Immutable PDF export quality. The record clamps every incoming value into the supported range rather than
 * rejecting it.
 */
@Persisted
public record PdfQuality(int dpi, float jpegQuality) {

    public static final int MIN_DPI = 72;
    public static final int MAX_DPI = 300;
    public static final float MIN_QUALITY = 0.3f;
    public static final float MAX_QUALITY = 1.0f;
    public static final int DEFAULT_DPI = 200;
    public static final float DEFAULT_QUALITY = 0.8f;

    /**
     * The compact constructor clamps values instead of rejecting them. For example, dpi 600
     * becomes 300 and quality 0.1 becomes 0.3, so every instance holds values within range.
     */
    public PdfQuality {
        dpi = withinDpiRange(dpi);
        // The clamp works on doubles, so the result is cast back to the float component.
        jpegQuality = (float) withinQualityRange(jpegQuality);
    }

    /** Clamps a DPI value into the supported range. */
    public static int withinDpiRange(int dpi) {
        return Math.clamp(dpi, MIN_DPI, MAX_DPI);
    }

    /** Clamps a quality value into the supported range. */
    public static double withinQualityRange(double jpegQuality) {
        // The float bounds widen to double here, so 0.3f is compared as about 0.30000001 and not
        // as exactly 0.3.
        return Math.clamp(jpegQuality, MIN_QUALITY, MAX_QUALITY);
    }

    public static PdfQuality defaults() {
        return new PdfQuality(DEFAULT_DPI, DEFAULT_QUALITY);
    }

    /**
     * Whether two quality values are shown the same way. Compares the displayed strings from {@link #shown},
     * not the doubles.
     */
    public static boolean sameAsShown(double quality, double other) {
        // Values that round to the same two decimals count as equal. For example, 0.801 and 0.799
        // both show as "0.80". Locale.ROOT keeps the decimal separator fixed whatever the caller's
        // locale is.
        return shown(quality, Locale.ROOT).equals(shown(other, Locale.ROOT));
    }

    public static String shown(double quality, Locale locale) {
        return String.format(locale, "%.2f", quality);
    }
}
