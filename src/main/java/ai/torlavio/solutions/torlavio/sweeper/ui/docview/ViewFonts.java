package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.fenvavio.documents.look.RunStyle;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import lombok.extern.slf4j.Slf4j;

/**
 * The view's fonts: a run's own formatting where it has one, a default family and size where it has none.
 */
@Slf4j
final class ViewFonts {

    /** A TXT's font: Consolas at ten points. */
    static final String TXT_FAMILY = "Consolas";
    static final double TXT_POINTS = 10d;

    /** A document's default font: Calibri at eleven points, used where a run names none. */
    static final String DOCUMENT_FAMILY = "Calibri";
    static final double DOCUMENT_POINTS = 11d;

    /** Pixels per point: 96 pixels and 72 points to the inch. */
    static final double PIXELS_PER_POINT = 96d / 72d;

    /** A run's size is given in thousandths of a point. */
    private static final double MILLIPOINTS_PER_POINT = 1_000d;

    /** Whether a run whose size is not above zero has been logged already; it is logged once only. */
    private static final AtomicBoolean NO_SIZE_LOGGED = new AtomicBoolean();

    private ViewFonts() {
    }

    /** The font a run is drawn in: the TXT font for fixed-width lines, else the run's own, scaled by the zoom. */
    static Font of(RunStyle style, boolean fixedWidthLines, double zoom) {
        if (fixedWidthLines) {
            // Fixed-width lines ignore the run's style entirely: one family, one size, no bold or
            // italic.
            return Font.font(TXT_FAMILY, TXT_POINTS * PIXELS_PER_POINT * zoom);
        }
        return Font.font(
                style.font().orElse(DOCUMENT_FAMILY),
                style.isBold() ? FontWeight.BOLD : FontWeight.NORMAL,
                style.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR,
                points(style) * PIXELS_PER_POINT * zoom);
    }

    /**
     * A run's size in points: the document default where the run gives none or gives zero or less,
     * else millipoints over 1000, so 10500 gives 10.5 points.
     */
    private static double points(RunStyle style) {
        if (style.size().isEmpty()) {
            return DOCUMENT_POINTS;
        }
        int millipoints = style.size().getAsInt();
        if (millipoints > 0) {
            return millipoints / MILLIPOINTS_PER_POINT;
        }
        // compareAndSet makes the message appear once per process even if several threads reach
        // it.
        if (NO_SIZE_LOGGED.compareAndSet(false, true)) {
            log.info("A run's size is not above zero, so the view draws such runs at the default size.");
        }
        return DOCUMENT_POINTS;
    }
}
